package com.garvelin.android.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;

/**
 * General file utils that can be used with the app
 */

public class FileUtils {
    private static final String TAG = FileUtils.class.getName();

    /**
     * Private constructor
     */
    private FileUtils() {
        super();
    }

    /**
     * Gets the file name from an url
     * @param url the URL
     * @return the  file name  or null if none
     */
    public static String getFileName (final URL url) {
        String path = url.getPath();
        return getFileName(path);
    }

    /**
     * Gets the file name from the specified file path
     * @param path the path
     * @return  the file name
     */
    @NonNull
    public static String getFileName(final String path) {
        String file = null;
        if (path == null) {
            return file;
        } else {
            File f = new File(path);
            file = f.getName();
        }
        return file;
    }

    /**
     * Very naive file extension parser from url
     * @param file the url
     * @return the file or url extension
     */
    @Nullable
    public static String getExtension(String file) {
        if (file == null) {
            return null;
        }
        //It could be an url, lets get the end of it...
        if (file.startsWith("http")) {
            file = getFileNameFromUrl(file);
        }
        String extension = null;
        final int lastIndexOf = file.lastIndexOf(".");
        // Requiring an index above 0 means a name with no dot, or only a leading dot such as
        // ".hidden", yields null.
        if (lastIndexOf > 0) {
            try {
                // The substring starts at the dot, and the dot is then removed: "a.tar.gz" gives
                // "gz".
                extension = file.substring(lastIndexOf, file.length()).replace(".", "");
                if (extension.length() > 10 && extension.indexOf("|") >= 2) {
                    //Extension generally is not this long... looks like something is wrong...
                    extension = extension.substring(0, extension.indexOf("|"));
                }
                if (extension != null && extension.contains("~")) {
                    //Extensions with a tilde are rejected
                    return null;
                }
            } catch (IndexOutOfBoundsException e) {
                Log.w(TAG, "Error getting extension for " + file);
                AppLogger.reportException(e);
                return null;
            }
        }
        return extension;
    }

    public static String getFileNameFromUrl(final String fileURL) {
        String videoSrcT = fileURL;
        // A leading slash is treated as a local path. Anything else is parsed as a URI, then as a
        // URL. If both fail the input is returned unchanged.
        if (videoSrcT.startsWith("/")) {
            File file = new File(videoSrcT);
            videoSrcT = file.getName();
        } else {
            try {
                URI videoUri = new URI(videoSrcT);
                String path = videoUri.getPath();
                if (path == null) {
                    // An opaque URI such as "mailto:x" has no path; throwing reuses the URL
                    // fallback below.
                    throw new URISyntaxException(videoSrcT, "No path on uri");
                } else {
                    videoSrcT = getFileName(path);
                }
            } catch (URISyntaxException e) {
                Log.w(TAG, "Unable to parse, trying again for " + videoSrcT, e);
                try {
                    URL url = new URL(videoSrcT);
                    videoSrcT = getFileName(url);
                } catch (MalformedURLException o) {
                    Log.w(TAG, "Video src unparsable " + videoSrcT, o);
                    AppLogger.reportException(o);
                }
            }
        }
        return videoSrcT;
    }

    /**
     * Copies the given input stream to an output stream
     * @param in the source stream
     * @param out  the destination stream
     * @throws IOException  if it errors
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Both streams are always closed, the output first, even when reading or writing fails.
        // The loop ends when read returns 0 or -1.
        try {
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies the src file to the dst file
     * @param src file to copy from
     * @param dst file to copy to
     * @throws IOException if it errors
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Copying a file onto itself would delete it before it is read, so an identical absolute
        // path returns at once.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return;
        }
        if (dst.exists()) {
            dst.delete();
            dst.createNewFile();
        } else {
            dst.getParentFile().mkdirs();
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            final long size = inChannel.size();
            outChannel.transferFrom(inChannel, 0, size);
        } catch (IOException ex) {
            AppLogger.reportException(ex);
            Log.w(TAG, ex);
            throw ex;
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
