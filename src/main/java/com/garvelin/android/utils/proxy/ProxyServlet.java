/*
 * Abstract servlet that proxies media. It takes an id from the second path segment of each
 * request, looks up the real URL in UrlCache, fetches it with OkHttp and streams the result back
 * through ContentServer. Subclasses supply the default User-Agent, Referer and Origin values, the
 * proxy setting, and buildProxyUrl, which wraps redirect targets so clients come back through this
 * server. HLS playlists are passed through PlaylistRewriter before they are served. When a fetch
 * fails, serveUrl calls itself with a higher loop counter. Each step uses a different User-Agent,
 * and the last step swaps a key URL for keyUrl and records that swap in replacedUrls.
 */
package com.garvelin.android.utils.proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.db.UrlCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ProxyServlet extends HttpServlet {

    private static final String logTag = ProxyServlet.class.getName();

    /**
     * Extra request headers keyed by exact URL string and shared by all instances. Every read and
     * write synchronizes on this map.
     */
    private static Map<String, Map> headersByUrl = new HashMap<>();

    /**
     * Writes to the shared WebView cookie store, with the same effect as storeCookie.
     */
    public static void setCookie2(String url, String cookie) {

        getCookieManager().setCookie(url, cookie);

    }

    private static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    public static String getCookie2(String url) {
        return getCookieManager().getCookie(url);
    }

    public static void storeCookie(String url, String cookie) {
        CookieManager cookieManager = getCookieManager();
        cookieManager.setCookie(url, cookie);
    }

    /**
     * Ignores an empty map and a null or blank URL. A later call for the same URL replaces the
     * earlier map. Lookups later match the URL string exactly.
     */
    public final static void registerHeaders(String url, Map<String, String> newHeadersMap) {
        if (!newHeadersMap.isEmpty() && url != null && !"".equals(url.trim())) {
            synchronized (headersByUrl) {
                headersByUrl.put(url, newHeadersMap);
            }
        }
    }

    /**
     * Fallback URL for the last retry step. While it is null, isKeyUrl returns false for every
     * URL.
     */
    private static String keyUrl = null;


    /**
     * Per-instance record of URLs that were answered through keyUrl. It is concurrent because one
     * servlet instance serves many requests at once.
     */
    private Map<String, String> replacedUrls = new ConcurrentHashMap<>();

    /**
     * True only when keyUrl is set, differs from url, and either PlaylistRewriter recognizes
     * keyUrl or url contains a key-like fragment. For example, ".../stream/a.key" matches through
     * ".key".
     */
    public static boolean isKeyUrl(String url) {
        return keyUrl != null && !keyUrl.equals(url) && (PlaylistRewriter.isKeyUrl(keyUrl) || url.contains(".key") ||
                url.contains("securekey") || url.contains("givemethekey") ||
                url.contains("/keys/") || url.contains("/key/") ||
                url.contains("/mkeys/") || (url.contains("key") && url.contains(".file")) || url.contains("keys."));
    }


    /**
     * Used on the first attempt and again at retry steps 1, 4 and 6.
     */
    protected abstract String getUserAgent();

    /**
     * Sent as Referer on every attempt except loop 1, which retries without Referer and Origin.
     */
    protected abstract String getVideoReferrer();

    protected abstract String getVideoOrigin();

    /**
     * When true, the HTTP client ignores any system proxy.
     */
    protected abstract boolean isProxyDisabled();

    public abstract String buildProxyUrl(String location, boolean pleaseDownload, Map<String, String> menuContextUrls);


    @Override
    public String getServletInfo() {
        return "Copyright Example Media Corp";
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Paired with releaseRequest in the finally block, so the count drops again on every early
        // return and on every exception.
        ProxyServer.acquireRequest();
        try {

            if (AppConfig.isDebug()) {
                Enumeration<String> headerNames = req.getHeaderNames();
                while (headerNames.hasMoreElements()) {
                    String name = headerNames.nextElement();
                    Log.i(logTag, "Header " + name + ":" + req.getHeader(name));

                }
            }

            String id;
            boolean head = false;
            // Plain GET requests, and forwarded or included dispatches of any method, are served
            // as GET. HEAD sets head. Any other method gets 501.
            if (req.getMethod().equalsIgnoreCase("get") || req.getAttribute("javax.servlet.forward.request_uri") != null || req.getAttribute("javax.servlet.include.request_uri") != null) {
                head = false;
            } else if (req.getMethod().equalsIgnoreCase("head")) {
                head = true;
            } else {
                // HTTP Method Not Supported
                res.sendError(501);
                return;
            }

            String requestURL = req.getRequestURL().toString();

            // Reports every .srt request. It forwards to the subtitle servlet only when a subtitle
            // is set; otherwise it continues into the normal id lookup.
            if (requestURL.toLowerCase().endsWith(".srt")) {
                AppLogger.reportException(new Exception("Got srt request " + requestURL + " from  " + req.getHeader("User-Agent")));
                String subtitlePath = AppLogger.getApp().getCurrentSubtitle();

                if (!TextUtils.isEmpty(subtitlePath)) {
                    Log.w(logTag, "redirect to subtitle");
                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(AppLogger.getApp().getSubtitleServletPath(subtitlePath));
                    dispatcher.forward(req, res);
                    return;
                }
            }

            Uri uri = Uri.parse(requestURL);

            // For a path such as "/p/abc/video.mp4", the segments are [p, abc, video.mp4] and id
            // is "abc". With fewer than two segments the request gets 503.
            List<String> parts = uri.getPathSegments();

            if (parts.size() > 1) {
                id = parts.get(1);
            } else {
                AppLogger.reportException(new Throwable("Got invalid request " + requestURL + " from " + req.getHeader("User-Agent")));
                ContentServer.sendError(res, 503);
                return;
            }

            // An id with no stored URL also gets 503.
            String url = UrlCache.getUrl(id);

            if (TextUtils.isEmpty(url)) {
                AppLogger.reportException(new Throwable("Got no url for " + requestURL + " for part " + id + " from " + req.getHeader("User-Agent")));
                ContentServer.sendError(res, 503);
                return;
            }

            try {
                // The head flag is passed as serveUrl's islocal argument and reaches
                // ContentServer.serveStream unchanged.
                serveUrl(req, res, head, url, getUserAgent(), 0, null);
            } catch (IOException e) {
                Log.w(logTag, "Unable to get read file " + url, e);
                ContentServer.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } finally {
            ProxyServer.releaseRequest();
        }
    }


    /**
     * Shared by every client createHttpClient builds: at most 10 idle connections, each kept for
     * 60 seconds.
     */
    private static ConnectionPool connectionPool = new ConnectionPool(10, 60000, TimeUnit.MILLISECONDS);

    /**
     * Builds a new client for each attempt. Because the connection pool is shared, connections are
     * still reused across requests.
     */
    private OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectionPool(connectionPool);

        if (AppConfig.isDebug()) {
            builder.networkInterceptors().add(new StethoInterceptor());
        }

        if (isProxyDisabled()) {
            builder.proxy(Proxy.NO_PROXY);
        }

        // HTTP/1.1 is the only protocol listed, so HTTP/2 is never negotiated with the upstream
        // server.
        ArrayList<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        builder.protocols(protocols);

        return builder.build();
    }


    /**
     * loop counts retries: 0 on the first call, and each failed attempt recurses with loop + 1 and
     * a different User-Agent. islocal and forceXForwardedFor are carried through every retry
     * unchanged.
     */
    private void serveUrl(HttpServletRequest req, HttpServletResponse res, boolean islocal, String uri, String forceUA, int loop, final String forceXForwardedFor) throws IOException {
        Log.i(logTag, "Serving url " + uri);

        String u = null;
        boolean replaced = false;
        // A recorded replacement applies only on the first attempt, so retries use the URL as
        // given.
        if (replacedUrls.containsKey(uri) && loop == 0) {
            u = replacedUrls.get(uri);
            if (AppConfig.isDebug()) {
                Log.i(logTag, "Replacing url " + uri + " with " + u);
            }
            uri = u;
            replaced = true;
        }


        String xff = forceXForwardedFor;

        //url|X-Forwarded-For=forwarded address
        if (TextUtils.isEmpty(xff) && uri.contains("X-Forwarded-For")) {
            // For "u|X-Forwarded-For=v", xForIndex is 2 and start is 2 + 1 + 15 = 18, so xff
            // becomes "v" and uri becomes "u". If nothing follows the '=', the suffix stays in the
            // URL.
            int xForIndex = uri.indexOf("X-Forwarded-For");
            int start = xForIndex + 1 + "X-Forwarded-For".length();
            if (start < uri.length()) {
                xff = uri.substring(start).trim();
                uri = uri.substring(0, xForIndex - 1);
            }
        }

        Log.i(logTag, "X-F: " + xff);

        try {
            // Parsed only to validate. A URL the parser rejects is encoded before it is requested.
            URI uri1 = new URI(uri);
        } catch (URISyntaxException e) {
            Log.w(logTag, "Illegal url " + uri);
            uri = NetworkUtils.encodeUrl(uri);
        }

        InputStream is = null;

        boolean timeout = false;
        boolean error = false;
        Response response = null;
        Call call = null;
        try {
            String ua = req.getHeader("User-Agent");
            String requestedUrl = uri.trim();
            Log.i(logTag, "Going to request url " + requestedUrl);
            Request.Builder reqBuilder = new Request.Builder().url(requestedUrl);
            Enumeration<String> headerNames = req.getHeaderNames();
            boolean hasRange = false;
            // Only Range-related, ETag and Accept-Encoding headers are copied upstream. Once the
            // caller sets Accept-Encoding, OkHttp no longer decompresses transparently, which is
            // why playlists are un-gzipped by hand below.
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                String lower = headerName.toLowerCase();
                if (lower.contains("range") || "etag".equals(lower)) {
                    if (lower.contains("range")) {
                        hasRange = true;
                    }

                    reqBuilder.addHeader(headerName, req.getHeader(headerName));
                } else if ("accept-encoding".equals(lower)) {
                    reqBuilder.addHeader(headerName, req.getHeader(headerName));
                }


            }

            // For matching clients that sent no Range header, asks for the whole body as an open
            // range.
            if (!hasRange) {
                if (ua != null && ua.toLowerCase().contains("roku")) {
                    reqBuilder.addHeader("Range", "bytes=0-");
                }
            }

            String cookies = getCookie2(requestedUrl);

            if (cookies != null) {
                reqBuilder.addHeader("Cookie", cookies);
            }

            // HEAD goes upstream as GET so a body is available. The head flag decides later
            // whether that body is sent.
            String method = req.getMethod();
            if ("HEAD".equals(method)) {
                method = "GET";
            }

            if (TextUtils.isEmpty(method)) {
                method = "GET";
            }

            reqBuilder.method(method, null);

            // header() replaces the value, so only one User-Agent is sent.
            if (forceUA != null) {
                reqBuilder.header("User-Agent", forceUA);
            } else {
                reqBuilder.header("User-Agent", "stagefright/1.2");
            }

            CacheControl noCache = new CacheControl.Builder().noCache().build();

            reqBuilder.cacheControl(noCache);

            if (!TextUtils.isEmpty(xff)) {
                reqBuilder.header("X-Forwarded-For", xff);
            }

            String videoReferrer = getVideoReferrer();
            // Referer and Origin are skipped only on loop 1, the retry that otherwise repeats the
            // first attempt.
            if (!TextUtils.isEmpty(videoReferrer) && loop != 1) {
                reqBuilder.header("Referer", videoReferrer);
            }

            String videoOrigin = getVideoOrigin();
            if (!TextUtils.isEmpty(videoOrigin) && loop != 1) {
                reqBuilder.header("Origin", videoOrigin);
            }

            // Registered headers are applied last, so they override every header set above.
            Map<String, String> headersForUrl = getHeadersForUrl(uri);
            if (headersForUrl != null) {
                for (String headerKey : headersForUrl.keySet()) {
                    reqBuilder.header(headerKey, headersForUrl.get(headerKey));
                }
            }

            Request request = reqBuilder.build();

            OkHttpClient httpClient = createHttpClient();

            call = httpClient.newCall(request);

            error = false;
            response = null;
            boolean actuallyPlaylist = false;
            String contentType = null;

            boolean isHlsServed = false;

            String mehh = requestedUrl;

            boolean sendSize = true;

            int responseCode = -1;

            try {
                response = call.execute();
                responseCode = response.code();
                // A 3xx status with a Location header is sent back to the client as a proxied
                // redirect instead of being served.
                if (responseCode >= 300 && responseCode < 400 && responseCode >= 0 && response.header("Location") != null) {
                    String redirectUrl = response.header("Location");
                    Log.w(logTag, "Sending redirect for " + redirectUrl);
                    // The X-Forwarded-For suffix is re-appended so the redirected request through
                    // the proxy sends the same header.
                    if (!TextUtils.isEmpty(xff)) {
                        redirectUrl = redirectUrl + "|X-Forwarded-For=" + xff;
                    }
                    addCorsHeader(res);
                    if (redirectUrl.toLowerCase().startsWith("http")) {
                        // absolute location is wrapped as a proxy url by redirectTo
                    } else {
                        File file = new File(redirectUrl);

                        URL baseURL = new URL(requestedUrl);

                        int port = baseURL.getPort();

                        if (port < 0) {
                            port = baseURL.getDefaultPort();
                        } else {
                            port = baseURL.getPort();
                        }

                        String url1 = baseURL.getProtocol() + "://" + baseURL.getHost() + ":" + port;

                        if (file.isAbsolute()) {
                            url1 += redirectUrl;
                        } else {
                            //URL is just file name
                            File dir = new File(baseURL.getPath());
                            // isDirectory checks the device filesystem, so for a usual URL path
                            // the last segment is dropped and its parent is used.
                            if (!dir.isDirectory()) {
                                dir = dir.getParentFile();
                            }

                            File file1 = new File(dir, redirectUrl);

                            url1 += file1.getAbsolutePath();
                        }

                        redirectUrl = url1;
                    }

                    redirectTo(res, redirectUrl);
                    return;
                }
                contentType = response.header("content-type");
                if (!TextUtils.isEmpty(contentType)) {
                    contentType = contentType.toLowerCase();
                }
                // The URL of the final request after any redirects OkHttp followed. It is the base
                // for playlist rewriting and the key under which cookies are stored.
                mehh = response.request().url().toString();

                String path = null;

                // A body counts as a playlist when its type is an HLS MIME type or its final path
                // ends in .m3u8.
                if (!(("application/vnd.apple.mpegurl".equals(contentType)) ||
                        "application/x-mpegurl".equals(contentType))) {
                    try {
                        URI uri2 = new URI(mehh);
                        path = uri2.getPath();
                        if (path != null) {
                            String toLowerCase = path.toLowerCase();
                            if (toLowerCase.endsWith(".m3u8")) {
                                actuallyPlaylist = true;
                            }
                        }

                    } catch (URISyntaxException e) {
                        Log.w(logTag, "Error parsing url " + requestedUrl);
                    }
                } else {
                    actuallyPlaylist = true;
                }

                if (actuallyPlaylist) {
                    String contentEncoding = response.header("Content-Encoding");

                    Reader reader = null;
                    InputStream inputStream = null;
                    // The body is un-gzipped by hand because the forwarded Accept-Encoding stops
                    // OkHttp from doing it.
                    if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
                        inputStream = new GZIPInputStream(response.body().byteStream());
                    } else {
                        inputStream = response.body().byteStream();
                    }

                    // The rewritten playlist differs in length from the upstream one, so its size
                    // and ETag are not sent.
                    reader = new InputStreamReader(inputStream);

                    is = PlaylistRewriter.rewritePlaylist(this, reader, mehh, xff);
                    //serve without size and etag
                    sendSize = false;
                    isHlsServed = true;
                } else {
                    is = new BufferedInputStream(response.body().byteStream(), 1024 * 1024);
                }

            } catch (ProtocolException | SocketTimeoutException e) {
                // Only these two exceptions are caught here so the retries below can run. Other
                // IOExceptions reach the outer catch and return 503.
                Log.w(logTag, e);
                error = true;
                timeout = e instanceof SocketTimeoutException;
            }

            // responseCode stays -1 when no response arrived, which isErrorCode counts as an
            // error.
            boolean error2 = error || isErrorCode(responseCode) || response == null;

            if (error2) {

                // A timeout on a key URL that was not already replaced jumps straight to the
                // key-replacement step.
                if (timeout && isKeyUrl(uri) && !replaced) {
                    Log.w(logTag, "Skipping other tries because of timeout");
                    loop = 5;
                }
                // Closes the failed response exactly when one of the cases below recurses. When
                // none does, the response stays open so it can be served as it is.
                if (response != null && (loop < 4 || (loop == 4 && ua != null) || (loop == 5 && isKeyUrl(uri)))) {
                    response.close();
                }
                // The next attempt uses: from 0, the default agent again; from 1, a browser agent;
                // from 2, the media-framework agent; from 3, the default agent; from 4, the
                // client's own agent; from 5, keyUrl. Loop 6 and higher match no case.
                switch (loop) {
                    case 0: {
                        AppLogger.log("Using 0");
                        serveUrl(req, res, islocal, uri, getUserAgent(), loop + 1, xff);
                        return;
                    }
                    case 1: {
                        AppLogger.log("Using 1");
                        serveUrl(req, res, islocal, uri, "Mozilla/5.0 (Linux; Android 5.1; Nexus 6 Build/LMY47E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.96 Mobile Safari/537.36", loop + 1, xff);
                        return;
                    }
                    case 2: {
                        AppLogger.log("Using 2");
                        serveUrl(req, res, islocal, uri, "stagefright/1.2", loop + 1, xff);
                        return;
                    }
                    case 3: {
                        AppLogger.log("Using 3");
                        serveUrl(req, res, islocal, uri, getUserAgent(), loop + 1, xff);
                        return;
                    }
                    case 4: {
                        AppLogger.log("Using 4");
                        // Without a client User-Agent, break leaves the switch, so the key step is
                        // skipped and the failed response is served.
                        if (ua != null) {
                            serveUrl(req, res, islocal, uri, ua, loop + 1, xff);
                            return;
                        } else {
                            AppLogger.log("Using 4 break");
                            break;
                        }
                    }
                    case 5: {
                        AppLogger.log("Using 5");
                        //Try replacing the url
                        if (isKeyUrl(uri)) {
                            if (AppConfig.isDebug()) {
                                Log.i(logTag, "Replacing key " + uri + " with " + keyUrl);
                                Log.i(logTag, "cookies for key " + getCookie2(keyUrl));
                            }
                            serveUrl(req, res, islocal, keyUrl, getUserAgent(), loop + 1, xff);
                            // Recorded after the attempt, whatever its result, so later first
                            // attempts for uri go straight to keyUrl.
                            replacedUrls.put(uri, keyUrl);
                            return;
                        } else {
                            AppLogger.log("Using 5 break");
                            break;
                        }
                    }
                }

            }


            if (response == null) {
                AppLogger.log("Returning bad response because response is null");
                // With no response at all, the client gets 500.
                ContentServer.sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                Headers headers = response.headers();

                // Playlists are labeled with the HLS type unless upstream already gave one. Any
                // other body whose type does not contain "video", including a missing type, is
                // labeled video/mp4.
                if (contentType != null && contentType.contains("video") || actuallyPlaylist) {
                    if (actuallyPlaylist && (contentType == null || (!(contentType.contains("vnd.apple") || contentType.contains("x-mpegurl"))))) {
                        contentType = "application/vnd.apple.mpegurl";
                    }
                } else {
                    contentType = "video/mp4";
                }

                for (String headerName : headers.names()) {
                    // Headers that ContentServer sets from the values passed to it, OkHttp's own
                    // headers, and a playlist's Content-Encoding are not copied, because the
                    // playlist is served decoded.
                    if (
                                    !headerName.equalsIgnoreCase("Access-Control-Allow-Origin") &&
                                            !headerName.contains("OkHttp") &&
                                            !headerName.equalsIgnoreCase("Content-Length") &&
                                            !headerName.equalsIgnoreCase("Content-Type") &&
                                            !headerName.equalsIgnoreCase("Content-Range") &&
                                            !headerName.equalsIgnoreCase("Date") &&
                                            //make sure we send the un-encoded file
                                            (!actuallyPlaylist || !headerName.equalsIgnoreCase("Content-Encoding"))
                            ) {
                        List<String> headerValues = headers.values(headerName);
                        for (String headerValue : headerValues) {
                            // Chunked transfer encoding is left out, so the framing of the proxied
                            // response is left to the container.
                            if ("transfer-encoding".equals(headerName.toLowerCase()) && "chunked".equals(headerValue)) {
                                continue;
                            }
                            // Cookies go into the cookie store under the final URL and are not
                            // passed to the client.
                            if ("Set-Cookie".equals(headerName)) {
                                storeCookie(mehh, headerValue);
                            } else {
                                // Rewritten playlists never carry the upstream ETag.
                                if (!isHlsServed || !"ETag".equals(headerName)) {
                                    res.addHeader(headerName, headerValue);
                                }
                            }
                        }
                    }
                }

                // -1 means the size is unknown, as it is for playlists and for a missing
                // Content-Length. A Content-Length that is not a number leaves the size at 0.
                long contentsize = 0;
                if (sendSize) {
                    String contentSizeStr = headers.get("Content-Length");
                    if (!TextUtils.isEmpty(contentSizeStr)) {
                        try {
                            contentsize = Long.parseLong(contentSizeStr);
                        } catch (NumberFormatException e) {
                            Log.w(logTag, "Content length is not a number " + contentSizeStr, e);
                            AppLogger.reportException(e);
                        }
                    } else {
                        contentsize = -1;
                    }
                } else {
                    contentsize = -1;
                }
                addCorsHeader(res);

                // The Last-Modified value is what is passed as serveStream's etag argument.
                String etag = response.header("last-modified");

                ContentServer.ByteRange range = null;
                long totalSize = contentsize;

                if (actuallyPlaylist) {
                    // Playlists are ranged from the client's request against an unknown size.
                    // Other bodies take their range from upstream's Content-Range.
                    range = ContentServer.parseRange(req, contentsize);
                } else {
                    String contentRange = response.header("Content-Range");
                    if (contentRange != null) {
                        String rangeLength = contentRange;
                        String[] length = rangeLength.split(" ");
                        if (length.length == 2) {
                            String[] length1 = length[1].split("/");
                            if (length1.length == 2) {
                                try {
                                    totalSize = Long.parseLong(length1[1]);
                                    length1 = length1[0].split("-");
                                    if (length1.length == 2) {
                                        long l1 = Long.parseLong(length1[0]);
                                        long l2 = Long.parseLong(length1[1]);
                                        range = new ContentServer.ByteRange(l1, l2);
                                    } else {
                                        AppLogger.reportException(new Exception("Unable to parse range " + contentRange + " of " + uri));
                                    }
                                } catch (NumberFormatException e) {
                                    Log.w(logTag, "Unable to parse number ", e);
                                    AppLogger.reportException(new Exception("Unable to parse range " + contentRange + " of " + uri));
                                }

                            } else {
                                AppLogger.reportException(new Exception("Unable to parse range " + contentRange + " of " + uri));
                            }
                        } else {
                            AppLogger.reportException(new Exception("Unable to parse range " + contentRange + " of " + uri));
                        }
                    }
                }

                // Passes the upstream status code, so a partial response keeps its status.
                ContentServer.serveStream(req, res, islocal, is, contentsize, range, contentType, etag, response.header("Date"), responseCode, totalSize, false);
            }
        } catch (IOException ioe) {
            // I/O failures while fetching or streaming return 503.
            Log.w(logTag, "error sending url " + uri, ioe);
            ContentServer.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } catch (Throwable ioe) {
            // Any other failure returns 500 and is reported.
            Log.w(logTag, "error sending url " + uri, ioe);
            ContentServer.sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AppLogger.reportException(ioe);
        }


    }

    private void addCorsHeader(HttpServletResponse res) {
        res.setHeader("Access-Control-Allow-Origin", "*");
    }

    /**
     * True for 400 to 599 and for any negative code. For example, 404 and -1 count as errors and
     * 302 does not.
     */
    private boolean isErrorCode(int responseCode) {
        return responseCode >= 400 && responseCode <= 599 || responseCode < 0;
    }

    private void redirectTo(HttpServletResponse res, String url) throws IOException {
        // The target is wrapped as a proxy URL, so the client follows the redirect back through
        // this server.
        res.sendRedirect(buildProxyUrl(url, false, null));
    }

    /**
     * Matches only the exact URL string given to registerHeaders and returns null when there is
     * none.
     */
    protected final Map<String, String> getHeadersForUrl(String uri) {
        synchronized (headersByUrl) {
            return headersByUrl.containsKey(uri) ? headersByUrl.get(uri) : null;
        }
    }

}
