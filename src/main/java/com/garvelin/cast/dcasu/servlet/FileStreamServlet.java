/*
 * Serves media files over HTTP and builds the URLs that point back to it. buildFileUrl joins the
 * proxy server's base URL, the file name and two query parameters: a hashed server id and an
 * encrypted, Base32-encoded file path. service reverses this. It checks the HTTP method, turns
 * fileID back into a path with decodeFileId, finds the server with findServer, fetches the
 * MediaEntry and hands it to sendFile. sendFile opens the requested byte range, works out the
 * content type and streams the result through ContentServer.
 */
package com.garvelin.cast.dcasu.servlet;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.Base32Codec;
import com.garvelin.android.utils.CryptoHelper;
import com.garvelin.android.utils.MediaUtils;
import com.garvelin.android.utils.proxy.ContentServer;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileStreamServlet extends HttpServlet {
    private static final String logTag = FileStreamServlet.class.getName();

    /**
     * The result has the form base URL + "/gen/" + URL-encoded file name + "?serverID=…&fileID=…",
     * so service can later read both values back with getParameter.
     */
    public static String buildFileUrl(MediaEntry file) throws java.security.GeneralSecurityException, java.io.UnsupportedEncodingException {
        try {
            return ProxyServer.getServerUrl() + "/gen/" + java.net.URLEncoder.encode(file.getFileName(), "UTF-8")
                    + "?" + buildServerParam(file.getServer()) + "&" + buildFileIdParam(file);
        } catch (Throwable ex) {
            // Any failure is reported to the application's error handler first and then rethrown
            // unchanged, so callers still see the declared exceptions.
            DCastApplication.handleError(ex);
            throw ex;
        }
    }

    /**
     * Expects the hashed unique id that buildServerParam writes into the URL, not a raw server id.
     */
    public static Server2 findServer(String serverID)
            throws java.io.UnsupportedEncodingException {
        return ServerRegistry.getInstance().findServerByHash(serverID);
    }

    /**
     * Returns null when there is no server; otherwise the server's hashed unique id, URL-encoded,
     * as a "serverID=" query pair.
     */
    public static String buildServerParam(Server2 server) throws java.io.UnsupportedEncodingException {
        String s;
        if (server == null) {
            s = null;
        } else {
            String uniqueIDHash = null;
            try {
                uniqueIDHash = server.getHashedUniqueId();
            } catch (ServerException e) {
                Log.w(logTag, "Unable to get param ", e);
                AppLogger.reportException(e);
            }
            s = "serverID=" + URLEncoder.encode(uniqueIDHash, "UTF-8");
        }
        return s;
    }

    /**
     * The path is encrypted, the ciphertext's UTF-8 bytes are Base32-encoded and the result is
     * URL-encoded. decodeFileId undoes the Base32 and encryption steps in reverse order.
     */
    public static String buildFileIdParam(MediaEntry file) throws java.io.UnsupportedEncodingException, java.security.GeneralSecurityException {
        Base32Codec base32 = new Base32Codec(false);
        String fileID = base32.encodeToString(CryptoHelper.encrypt(file.getPath()).getBytes("UTF-8"));
        return "fileID=" + java.net.URLEncoder.encode(fileID, "UTF-8");
    }

    /**
     * Returns the servlet info.
     *
     * @return String
     */
    @Override
    public String getServletInfo() {
        return "Copyright Example Company";
    }

    /**
     * <p>Process the HTTP GET or HEAD request.</p>
     *
     * @param req Servlet request
     * @param res Servlet response
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // In debug builds every request header is logged before the request is handled.
        if (AppConfig.isDebug()) {
            Enumeration<String> headerNames = req.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                Log.i(logTag, "Header " + name + ":" + req.getHeader(name));
            }
        }

        // Only GET, HEAD, forwarded and included requests are served
        boolean headOnly = false;
        // A request passes unchanged when it is a GET or carries a forward or include attribute.
        // Otherwise HEAD is allowed but sends no body, and any other method gets 501.
        if (!req.getMethod().equalsIgnoreCase("get") && req.getAttribute("javax.servlet.forward.request_uri") == null && req.getAttribute("javax.servlet.include.request_uri") == null) {
            if (req.getMethod().equalsIgnoreCase("head")) {
                headOnly = true;
            } else {
                res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
                return;
            }
        }

        String serverID = req.getParameter("serverID");
        String fileID = req.getParameter("fileID");

        // A missing or undecodable fileID ends the request with 404 before any server lookup.
        String decryptedID = decodeFileId(fileID);
        if (decryptedID == null) {
            ContentServer.sendError(res, 404);
            return;
        }
        final Server2 server = findServer(serverID);
        MediaEntry serverFile;
        try {
            // A ServerException during the lookup gives 404, while a lookup that returns no file
            // (else branch below) or a failed read in sendFile gives 503.
            serverFile = server.getFileByPath(decryptedID);
        } catch (ServerException e) {
            Log.w(logTag, "Unable to get file " + decryptedID, e);
            ContentServer.sendError(res, 404);
            return;
        }
        if (serverFile != null) {
            try {
                sendFile(req, res, headOnly, serverFile);
            } catch (ServerException e) {
                Log.w(logTag, "Unable to get read file " + decryptedID, e);
                ContentServer.sendError(res, 503);
            }
        } else {
            Log.w(logTag, "File was null" + decryptedID);
            ContentServer.sendError(res, 503);
        }
    }

    /**
     * Turns a fileID parameter back into a file path, or returns null when it is null or cannot be
     * decoded. After Base32 decoding, decryption is tried up to three times: on the string as is,
     * on its URL-encoded form, then on its URL-decoded form. The first attempt that succeeds wins.
     * Any Throwable from an attempt moves on to the next one.
     */
    @Nullable
    public static String decodeFileId(String fileID) throws IOException {
        String decryptedID;
        if (fileID == null) {
            AppLogger.reportException(new NullPointerException("file id is null"));
            decryptedID = null;
        } else {
            Base32Codec base32 = new Base32Codec(false);

            String requestFile = null;
            try {
                requestFile = base32.decodeToString(fileID.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.w(logTag, "Unable to decode file " + requestFile);
                return null;
            }
            try {
                decryptedID = CryptoHelper.decrypt(requestFile);
                Log.i(logTag, "Got file " + decryptedID);
            } catch (Throwable e) {
                Log.w(logTag, "Unable to decode url " + requestFile + " gonna try again", e);
                // Second attempt: decrypt the URL-encoded form of the decoded string.
                try {
                    String encode = java.net.URLEncoder.encode(requestFile, "UTF-8");
                    decryptedID = CryptoHelper.decrypt(encode);
                    Log.i(logTag, "Got file " + decryptedID);
                } catch (Throwable ex) {
                    Log.w(logTag, "Unable to decode url " + requestFile, ex);
                    // Third and last attempt: decrypt the URL-decoded form, and give null if this
                    // also fails.
                    try {
                        String decode = java.net.URLDecoder.decode(requestFile, "UTF-8");
                        decryptedID = CryptoHelper.decrypt(decode);
                        Log.i(logTag, "Got file " + decryptedID);
                    } catch (Throwable exe) {
                        Log.w(logTag, "Unable to decode url " + requestFile, exe);
                        decryptedID = null;
                    }
                }

            }
        }
        return decryptedID;
    }

    /**
     * Streams the file's bytes, or only headers when headOnly is set, honouring a Range header and
     * If-Modified-Since.
     */
    private void sendFile(HttpServletRequest req, HttpServletResponse res, boolean headOnly, MediaEntry file) throws IOException, ServerException {
        log("getting " + file.getPath());
        if (AppConfig.isDebug()) {
            Enumeration<String> enh = req.getHeaderNames();
            while (enh.hasMoreElements()) {
                String hn = enh.nextElement();
                log("headers:" + hn + ":" + req.getHeader(hn));
            }
        }
        long fileLength = file.getLength();
        InputStream in;
        // The range is parsed against the file's full length. With no Range header, start and end
        // stay -1 and openStream receives -1 for both.
        ContentServer.ByteRange range = ContentServer.parseRange(req, fileLength);
        long start = -1;
        long end = -1;
        if (range != null) {
            start = range.getStart();
            end = range.getEnd();
        }
        in = file.openStream(start, end);

        // This name is only used to look up the MIME type, so its extension decides the content
        // type.
        String name = file.getMetadata().getTitle() + "." + file.getExtension();
        long lastMod = file.getLastModified();
        long ifModSince = req.getDateHeader("If-Modified-Since");
        // getDateHeader returns -1 when the header is absent. When the client's date is at or
        // after the file's last-modified time, the status becomes 304 and the body is suppressed
        // by forcing headOnly.
        if (ifModSince != -1L && ifModSince >= lastMod) {
            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            headOnly = true;
        }
        ServletContext servletContext = req.getServletContext();
        String contentType = servletContext.getMimeType(name);

        // Fallback when the servlet container knows no MIME type for the name. An empty extension
        // is treated as "mp4", and srt and vtt map to text subtitle types. Anything else goes to
        // MediaUtils, and finally to "video/" + extension.
        if (TextUtils.isEmpty(contentType)) {
            String extension = com.garvelin.android.utils.FileUtils.getExtension(name);
            if (TextUtils.isEmpty(extension)) {
                extension = "mp4";
            }
            boolean set = false;
            if (extension != null) {
                if (extension.toLowerCase().equals("srt")) {
                    contentType = "text/srt";
                    set = true;
                } else if (extension.toLowerCase().equals("vtt")) {
                    contentType = "text/vtt";
                    set = true;
                }
            }
            if (!set) {
                contentType = MediaUtils.getMimeType(extension);
                if (TextUtils.isEmpty(contentType)) {
                    // For example, an extension "abc" that MediaUtils also has no type for ends up
                    // as "video/abc".
                    contentType = "video/" + extension;
                }
            }
        }

        // When the setting is on, a Matroska type is sent as "video/x-mkv", and MPEG-TS or VOB
        // types as "video/mpeg"; other types are left alone.
        if (AppSettings.isUseModifiedMime() && contentType != null) {
            // Map container types to alternative MIME types
            String ct = contentType.toLowerCase().trim();
            if ("video/x-matroska".equals(ct)) {
                contentType = "video/x-mkv";
            } else if ("video/mp2ts".equals(ct) || "video/vob".equals(ct)) {
                contentType = "video/mpeg";
            }
        }
        // The already-opened stream, the parsed range and the formatted last-modified date are
        // passed together; the file length is given as both the content length and the total size.
        ContentServer.serveStream(req, res, headOnly, in, fileLength, range, contentType, ContentServer.formatHttpDate(lastMod), null, -1, fileLength, false);
    }
}
