package com.garvelin.android.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * This class handles common media meta data operations and other media things
 */
public class MediaUtils {
    private static final String TAG = MediaUtils.class.getName();

    /**
     * A list pf common video extensions
     */
    public static final String[] VIDEO_EXTENSIONS = {
            "mp4", "mkv", "avi", "3gp", "m4v", "webm", "flv",
            "ogv", "ogg", "mov", "qt", "wmv", "asf", "m4p",
            "mpeg", "mpg", "mp2", "mpv", "3g2", "m3u8", "ts", "vob"};
    public static final HashMap<String, String> EMPTY_CACHE = new HashMap<>(0);


    /**
     * Private constructor to avoid creation of objects
     */
    private MediaUtils() {
        super();
    }

    /**
     * Determines whether the passed in extension is a video extension
     * @param extension the extension
     * @return true if it is, false otherwise
     */
    public static boolean isVideoExtension(final String extension) {
        boolean result = false;
        if (extension != null) {
            // The match ignores surrounding spaces and case: " MP4 " counts as a video extension.
            final String trimmed = extension.trim().toLowerCase();
            for (String ex : VIDEO_EXTENSIONS) {
                if (ex.equals(trimmed)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Releases the retriever if possible
     * @param mRetriever the retriever passed in
     */
    public static void releaseRetriever(final MediaMetadataRetriever mRetriever) {
        // Safe to call from a finally block: a null retriever is ignored, and anything release
        // throws is logged and reported, never rethrown.
        if (mRetriever != null) {
            try {
                mRetriever.release();
            } catch (Throwable ex) {
                Log.w(TAG, "Error releasing media retriever", ex);
                AppLogger.reportException(ex);
            }
        }
    }

    /**
     * Retrieves the actual video height and width from the meta data
     * @param mRetriever the retriever that should have the data source set
     * @return the wigth and height
     */
    public static WidthHeight getVideoDimensions(final MediaMetadataRetriever mRetriever) {
        // Returns null when the retriever is null, when either key is missing, or when extraction
        // throws. The values stay unparsed strings.
        if (mRetriever != null) {
            try {
                String h = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String w = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (h != null && w != null) {
                    return new WidthHeight(w, h);
                }
            } catch (Throwable ex) {
                Log.w(TAG, "Unable to get width or height", ex);
                AppLogger.reportException(ex);
            }
        }
        return null;
    }

    /**
     * Gets the duration of the passed in file
     * @param ctx the context
     * @param file the file path or url
     * @return  the duration or -1 of unknown
     */
    public static int getDuration(final Context ctx, String file) {
        MediaMetadataRetriever mRetriever = null;
        try {
            mRetriever = createRetriever();
            // Any failure, including a missing duration that makes parseInt throw, ends in the -1
            // return. The duration is in milliseconds.
            mRetriever.setDataSource(file);
            String dur = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = Integer.parseInt(dur);
            return duration;
        } catch (Throwable ex) {
            Log.w(TAG, "Error getting duration of " + file, ex);
            String scheme = "none";
            try {
                // Only the scheme and the extension are reported, never the full path. A local
                // path is not a URL, so its scheme stays "none".
                URL url = new URL(file);
                scheme = url.getProtocol();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            AppLogger.reportException(new Exception("Unable to get duration for file with scheme " + scheme + " and extension " + FileUtils.getExtension(file), ex));
        } finally {
            // Runs on both paths. A null retriever, left when creation threw, is ignored.
            releaseRetriever(mRetriever);
        }
        return -1;
    }

    /**
     * Creates a new media metadata retriever
     * @return the instance
     */
    @NonNull
    public static MediaMetadataRetriever createRetriever() {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return retriever;
    }

    /**
     * Convenience method to get the mime for the given extension
     * @param ext the extension
     * @return the mime if there is one
     */
    public static String getMimeType(final String ext) {
        // Expects the extension without its dot. An unknown extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean isDashMime(final String mime) {
        // The checks use contains and lowercase, so "Application/X-MpegURL; charset=utf-8" still
        // matches.
        if (mime != null) {
            final String trimmedLC = mime.toLowerCase();
            return trimmedLC.contains("application/dash+xml") || trimmedLC.contains("video/vnd.mpeg.dash.mpd");
        } else {
            return false;
        }
    }

    /**
     * Covers the union of isHlsMime and isDashMime. The lists must be kept in step with those two
     * methods.
     */
    public static boolean isHlsOrDashMime(final String mime) {
        if (mime != null) {
            final String trimmedLC = mime.toLowerCase();
            return trimmedLC.contains("application/x-mpegurl") ||
                    trimmedLC.contains("application/vnd.apple.mpegurl") ||
                    trimmedLC.contains("application/dash+xml") ||
                    trimmedLC.contains("video/vnd.mpeg.dash.mpd");
        } else {
            return false;
        }
    }

    public static boolean isHlsMime(final String mime) {
        if (mime != null) {
            final String trimmedLC = mime.toLowerCase();
            return trimmedLC.contains("application/x-mpegurl") || trimmedLC.contains("application/vnd.apple.mpegurl");
        } else {
            return false;
        }
    }

    /**
     * Class to hold video width and height
     */
    public static class WidthHeight {
        private String width = null;
        private String height = null;

        /**
         * Constructor
         * @param width  the video width
         * @param height the video height
         */
        public WidthHeight(String width, String height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "WidthHeight{" +
                    "width='" + width + '\'' +
                    ", height='" + height + '\'' +
                    '}';
        }
    }
}
