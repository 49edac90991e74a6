/*
 * Turns an HLS playlist into one continuous MPEG-TS HTTP response for players that need a single
 * stream URL. generateTsUrl and isGeneratedUrl build and recognise addresses under the server's
 * /m3u8tots/ prefix, with an optional l=true query flag for live mode. service accepts only GET
 * and HEAD. It looks up the source playlist URL in UrlCache using the second path segment, and
 * serveUrl sets the response headers and hands the body to HlsStreamer.serve. Each request is
 * bracketed by ProxyServer.acquireRequest and releaseRequest.
 */
package com.garvelin.android.utils.hls;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.db.UrlCache;
import com.garvelin.android.utils.proxy.ContentServer;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.android.utils.proxy.ProxyUrls;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.ConnectionPool;

public class HlsServlet extends HttpServlet {
    private static final String TAG = HlsServlet.class.getName();
    
    private static ConnectionPool connectionPool = new ConnectionPool(10, 60000,
            TimeUnit.MILLISECONDS);

    /**
     * Built from ProxyServer.getServerUrl on every call, so it follows whatever address the server
     * currently reports.
     */
    public static String getTsPrefix() {
        return ProxyServer.getServerUrl() + "/m3u8tots/";
    }

    /**
     * The result is the proxy URL plus "stream.ts". The query is added only when liveStream is
     * true, giving "?l=true", which serveUrl later reads back as the live flag. The full address
     * is logged only in debug builds.
     */
    public static String generateTsUrl(String url, boolean liveStream) {
        String serverPlusPrefix = getTsPrefix();
        String generated = ProxyUrls.createProxyUrl(url, serverPlusPrefix, false, false, null);
        String ret = generated + "stream.ts" + (liveStream ? "?l=" + liveStream : "");
        Log.i(TAG, "Generating ts address for m3u8 with l " +liveStream +
                (AppConfig.isDebug() ? " : " +ret : ""));
        return ret;
    }

    /**
     * A plain prefix match against the current server URL; a null path gives false.
     */
    public static boolean isGeneratedUrl(String path) {
        return path != null && path.startsWith(getTsPrefix());
    }

    @Override
    public String getServletInfo() {
        return "Copyright Example Corp";
    }



    @Override
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // The random tag plus method becomes the thread name, which getLogPrefix puts in front of
        // every log line so lines from one request can be grouped.
        Thread.currentThread().setName(HashUtils.randomString(5) + "-" +
                req.getMethod());
        // The release sits in the finally below, so it runs on every exit path, including the
        // early returns after sendError.
        ProxyServer.acquireRequest();
        try {
            if (AppConfig.isDebug()) {
                for (Enumeration<String> e = req.getHeaderNames(); e.hasMoreElements(); ) {
                    String key = e.nextElement();
                    String msg = "Header " + key + ":" + req.getHeader(key);
                    logMessage(msg);
                }
            }


            boolean head;
            // Only GET (including forwards and includes) and HEAD are served.
            if (req.getMethod().equalsIgnoreCase("get")
                    || req.getAttribute("javax.servlet.forward.request_uri") != null
                    || req.getAttribute("javax.servlet.include.request_uri") != null) {
                head = false;

            } else if (req.getMethod().equalsIgnoreCase("head")) {
                head = true;
            } else {
                res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
                return;
            }
            String pageURL = (req.getRequestURL().toString());
            if (pageURL.toLowerCase().contains(".srt")) {
                AppLogger.reportException(new Exception("Got srt request " + pageURL));
            }
            Uri uri = Uri.parse(pageURL);
            // Segment 0 is the m3u8tots prefix, so at least two segments are needed before the id
            // at index 1 can be read; shorter paths get a 503.
            List<String> pathSegments = uri.getPathSegments();

            //Lets identify the name of the file.
            if (pathSegments.size() <= 1) {
                Log.w(TAG,"URL invalid");
                AppLogger.reportException(new Throwable("Got invalid request " + pageURL +
                        " from " + req.getHeader("User-Agent")));
                ContentServer.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }
            String idPart = pathSegments.get(1);
            // Maps the id from the path back to the source playlist URL; an unknown or empty entry
            // ends the request with 503.
            String url = UrlCache.getUrl(idPart);
            if (TextUtils.isEmpty(url)) {
                Log.w(TAG,"URL invalid");
                AppLogger.reportException(new Throwable("Got no url for " + pageURL +
                        " for part " +idPart + " from " + req.getHeader("User-Agent")));
                ContentServer.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }

            // IOExceptions that escape serveUrl are turned into a 503 here instead of propagating
            // to the servlet container.
            try {
                serveUrl(req, res, head, url, null, 0);
            } catch (IOException e) {
                logError(e, "Unable to get read file " + url);
                ContentServer.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } finally {
            ProxyServer.releaseRequest();
        }
    }

    /**
     * Prefixed with the thread name set in service, so messages from one request share a tag.
     */
    public void logMessage(String msg) {
        Log.i(TAG, getLogPrefix() + msg);
    }

    private void serveUrl(final HttpServletRequest req, final HttpServletResponse res, boolean head, String url, String
            useThisUA, int retryCount)
            throws IOException {
        if (AppConfig.isDebug()) {
            logMessage("Serving url " + url);
        } else {
            logMessage("Serving m3u8 to ts");
        }


        // The parsed URI is only used as a syntax check. On URISyntaxException the URL is
        // re-encoded with NetworkUtils.encodeUrl before it is fetched.
        try {
            URI uri = new URI(url);
        } catch (URISyntaxException e) {
            String msg = "Illegal url " + url;
            logWarning(msg);
            AppLogger.log("Illegal url, reencoding " + url);
            url = NetworkUtils.encodeUrl(url);
            AppLogger.log("Illegal url, reencoded " + url);
        }
        String contentType = "video/mpeg";

        String userAgent = req.getHeader("User-Agent");
        // A User-Agent that, once trimmed, equals "wvc_download_UA" marks a download client. For
        // such clients the filler loop below is skipped, so the response ends when the playlist
        // ends.
        boolean preparedForDownload = TextUtils.isEmpty(userAgent) ? false : "wvc_download_UA".equals(userAgent.trim());
        try {
            ContentServer.setDlnaHeaders(req,res);
            ContentServer.setCorsHeaders(res);
            res.setHeader("Content-Type", contentType);

            // HEAD requests receive only the DLNA, CORS and content-type headers, flushed without
            // a body.
            if ("HEAD".equals(req.getMethod())) {
                res.flushBuffer();
            } else {
                // Missing or empty "l" counts as false; any value other than "true"
                // (case-insensitive) also parses to false.
                String param = req.getParameter("l");
                if (TextUtils.isEmpty(param)) {
                    param = "false";
                }
                // A fresh played-segment map and a null bitrate holder give each request its own
                // state, which HlsStreamer.serve then reuses across its playlist refetches.
                HlsStreamer.serve(res, url, new HashMap<String,Integer>(), null, Boolean.parseBoolean(param));

                logMessage("Done serving list");
                // Unless downloading, keep writing filler bytes until the client disconnects
                while (!preparedForDownload) {
                    // When the client has gone, this write throws IOException, which ends the loop
                    // through the catch below. Interruption also stops it.
                    res.getOutputStream().write(0);
                    res.getOutputStream().flush();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        AppLogger.reportException(e);
                        logError(e, "Error sleeping");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            String msg = "error sending url " + url;
            logError(ex, msg);
            ContentServer.sendError(res,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Throwable ioe) {
            String msg = "error sending url " + url;
            logError(ioe, msg);
            ContentServer.sendError(res,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AppLogger.reportException(ioe);

        }
    }

    private void logWarning(String msg) {
        Log.w(TAG, getLogPrefix() + msg);
    }

    @NonNull
    private String getLogPrefix() {
        return Thread.currentThread().getName() + " HLSParser ";
    }

    private void logError(Throwable ioe, String msg) {
        Log.w(TAG, getLogPrefix() + msg,ioe);
    }
}
