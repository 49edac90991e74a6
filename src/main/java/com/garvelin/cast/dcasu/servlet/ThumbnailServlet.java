/*
 * Serves JPEG thumbnails of media files, addressed by the same serverID and encrypted fileID
 * parameters as the file stream servlet. buildThumbnailUrl builds the "/thumbnail/" URL with those
 * parameters. service checks the HTTP method, then Base32-decodes and decrypts fileID using the
 * same three-step fallback. It then looks up the server and file and calls sendThumbnail.
 * sendThumbnail renders a video thumbnail sized to the screen, encodes it as JPEG, skips to the
 * requested range start and streams it with a MIME type.
 */
package com.garvelin.cast.dcasu.servlet;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.Base32Codec;
import com.garvelin.android.utils.BitmapUtils;
import com.garvelin.android.utils.CryptoHelper;
import com.garvelin.android.utils.proxy.ContentServer;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.MediaHelper;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThumbnailServlet extends HttpServlet {
    private static final String logTag = ThumbnailServlet.class.getName();

    /**
     * The URL has the form base URL + "/thumbnail/?serverID=…&fileID=…"; failures are reported to
     * the error handler and rethrown.
     */
    public static String buildThumbnailUrl(MediaEntry file) throws java.security.GeneralSecurityException, java.io.UnsupportedEncodingException {
        try {
            return ProxyServer.getServerUrl() + "/thumbnail/" + "?" + buildServerParam(file.getServer())
                    + "&" + buildFileIdParam(file);
        } catch (Throwable ex) {
            DCastApplication.handleError(ex);
            throw ex;
        }
    }

    public static Server2 findServer(String serverID)
            throws java.io.UnsupportedEncodingException {
        return ServerRegistry.getInstance().findServerByHash(serverID);
    }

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
            s = "serverID=" + java.net.URLEncoder.encode(uniqueIDHash, "UTF-8");
        }
        return s;
    }

    /**
     * Produces the same encrypted, Base32 and URL-encoded path that service decodes below.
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
        if (AppConfig.isDebug()) {
            Enumeration<String> headerNames = req.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                Log.i(logTag, "Header " + name + ":" + req.getHeader(name));
            }
        }

        // Only GET, HEAD, forwarded and included requests are served
        boolean headOnly = false;
        // GET and forwarded or included requests get a full response, HEAD gets headers only, and
        // any other method gets 501.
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

        Base32Codec base32 = new Base32Codec(false);

        String requestFile = null;
        // Unlike the stream servlet, decoding is done inline here and every decode failure gives
        // 404.
        if (fileID == null) {
            ContentServer.sendError(res, 404);
            return;
        }
        try {
            requestFile = base32.decodeToString(fileID.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.w(logTag, "Unable to decode file " + requestFile);
            ContentServer.sendError(res, 404);
            return;
        }
        String decryptedID;
        // Decryption is tried on the decoded string, then on its URL-encoded form, then on its
        // URL-decoded form; the first success is used.
        try {
            decryptedID = CryptoHelper.decrypt(requestFile);
            Log.i(logTag, "Got file " + decryptedID);
        } catch (Throwable e) {
            Log.w(logTag, "Unable to decode url " + requestFile + " gonna try again", e);
            try {
                String encode = java.net.URLEncoder.encode(requestFile, "UTF-8");
                decryptedID = CryptoHelper.decrypt(encode);
                Log.i(logTag, "Got file " + decryptedID);
            } catch (Throwable ex) {
                Log.w(logTag, "Unable to decode url " + requestFile, ex);
                try {
                    String decode = java.net.URLDecoder.decode(requestFile, "UTF-8");
                    decryptedID = CryptoHelper.decrypt(decode);
                    Log.i(logTag, "Got file " + decryptedID);
                } catch (Throwable exe) {
                    Log.w(logTag, "Unable to decode url " + requestFile, exe);
                    // All three attempts failed, so the request ends with 404.
                    ContentServer.sendError(res, 404);
                    return;
                }
            }

        }
        final Server2 server = findServer(serverID);
        MediaEntry serverFile;
        try {
            serverFile = server.getFileByPath(decryptedID);
        } catch (ServerException e) {
            Log.w(logTag, "Unable to get file " + decryptedID, e);
            ContentServer.sendError(res, 404);
            return;
        }
        // A missing file gives 404 here, and only a ServerException while sending gives 503.
        if (serverFile == null) {
            ContentServer.sendError(res, 404);
            return;
        }
        try {
            sendThumbnail(req, res, headOnly, serverFile);
        } catch (ServerException e) {
            Log.w(logTag, "Unable to get read file " + decryptedID, e);
            ContentServer.sendError(res, 503);
        }
    }

    /**
     * Sends 404 when no thumbnail bitmap can be made for the file.
     */
    private void sendThumbnail(HttpServletRequest req, HttpServletResponse res, boolean headOnly, MediaEntry file) throws IOException, ServerException {
        log("getting " + file.getPath());
        if (AppConfig.isDebug()) {
            Enumeration<String> enh = req.getHeaderNames();
            while (enh.hasMoreElements()) {
                String hn = enh.nextElement();
                log("headers:" + hn + ":" + req.getHeader(hn));
            }
        }
        Point size = BitmapUtils.getDisplaySize();
        // The longer screen side is used as the target width, so the result does not depend on
        // orientation; for example, a 1080×1920 display gives 1920.
        int screenWidth = Math.max(size.x, size.y);
        Bitmap bitmap = MediaHelper.getVideoThumbnail(
                file, screenWidth);

        if (bitmap != null) {
            InputStream inputStream = BitmapUtils.toJpegStream(bitmap);
            // The length used for range parsing and for the response is what available() reports
            // on the freshly encoded JPEG stream.
            long fileLength = inputStream.available();
            ContentServer.ByteRange range = ContentServer.parseRange(req, fileLength);
            if (range != null) {
                long start = range.getStart();

                // First byte position
                if (start > 0) {
                    long skipped = 0;
                    // skip may move past fewer bytes than asked, so it is repeated until start
                    // reaches zero. For example, start 5000 could be consumed as 4096 and then
                    // 904.
                    while (start > 0) {
                        skipped = inputStream.skip(start);
                        // A skip that moves no bytes means the range start cannot be reached, and
                        // the request ends with 409 Conflict.
                        if (skipped <= 0) {
                            res.sendError(HttpServletResponse.SC_CONFLICT,
                                    "Conflict");
                            return;
                        }
                        start -= skipped;
                    }
                }
            }
            String name = file.getMetadata().getTitle() + ".jpg";
            long lastMod = file.getLastModified();
            long ifModSince = req.getDateHeader("If-Modified-Since");
            // When If-Modified-Since is present and not earlier than the file's last-modified
            // time, the status is 304 and only headers are sent.
            if (ifModSince != -1L && ifModSince >= lastMod) {
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                headOnly = true;
            }
            ServletContext servletContext = req.getServletContext();

            // mime type
            String contentType = servletContext.getMimeType(name);
            // Because the name always ends in ".jpg", this fallback only runs when the container
            // has no mapping. In that case it yields "image/jpg", with "jpg" also used when no
            // extension is found.
            if (TextUtils.isEmpty(contentType)) {
                String extension = com.garvelin.android.utils.FileUtils.getExtension(name);
                if (TextUtils.isEmpty(extension)) {
                    extension = "jpg";
                }
                contentType = "image/" + extension;
            }
            // The stream, whose position may already be moved past the range start, is handed to
            // ContentServer together with the parsed range and the last-modified date.
            ContentServer.serveStream(req, res, headOnly, inputStream, fileLength, range, contentType, ContentServer.formatHttpDate(lastMod), null, -1, fileLength, true);
        } else {
            ContentServer.sendError(res, 404);
        }
    }
}
