/*
 * Keeps video thumbnails in a static disk-backed bitmap cache and creates missing ones from media
 * frames. loadThumbnail derives a key from the unique ID and size and looks it up. On a miss it
 * grabs a frame with MediaMetadataRetriever, scales it and stores it under the same key. The cache
 * is built once when the class loads. If that fails, cache stays null, so lookups return null and
 * stores are skipped, yet thumbnails are still generated.
 */
package com.garvelin.android.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class ThumbnailCache {
    private static final String         tag   = ThumbnailCache.class.getName();
    /**
     * Stays null until initCache succeeds, and every method checks it before use.
     */
    private static       BitmapDiskCache cache = null;

    static {
        initCache();
    }

    /**
     * Passing false turns this into a cache-only lookup that returns null on a miss. A cache hit
     * carries no video dimensions, because its ThumbnailInfo is built with a null size.
     */
    public static ThumbnailInfo loadThumbnail( String path, int size, String uniqueID, boolean isVideoAndSaveToCacheIfNotFound ) {
        String cacheKey = cacheKey( size, uniqueID );
        Bitmap thumb = readFromCache( cacheKey );
        ThumbnailInfo ti = null;
        if ( thumb != null ) {
            ti = new ThumbnailInfo( null, thumb );
        } else {
            if ( !isVideoAndSaveToCacheIfNotFound ) {
                return null;
            }
            ti = createVideoThumbnail( path, size );
            if ( ti != null && ti.getBitmap() != null ) {
                cacheBitmap( cacheKey, ti.getBitmap() );
            }
        }
        return ti;
    }

    /**
     * Including the size keeps each size of one item apart. For example, ID "abc" at size 200
     * hashes "abc#200", while size 100 hashes "abc#100".
     */
    private static String cacheKey( int size, String uniqueID ) {
        return String.valueOf(HashUtils.hash( uniqueID + "#" + size ));
    }

    /**
     * The arguments come in (uniqueID, size) order, the reverse of cacheKey, and the key is
     * derived the same way loadThumbnail derives it.
     */
    public static Bitmap getCachedThumbnail( String uniqueID, int size ) {
        return readFromCache( cacheKey( size, uniqueID ) );
    }

    /**
     * The parameter holds an already derived cache key. Any Throwable from the cache is logged and
     * reported, and the result is treated as a miss.
     */
    private static Bitmap readFromCache( String uniqueID ) {
        if ( cache == null ) {
            return null;
        }
        if ( uniqueID == null ) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if ( cache.contains( uniqueID ) ) {
                bitmap = cache.get( uniqueID );
            }
            if ( bitmap != null ) {
                return bitmap;
            }
        } catch ( Throwable e ) {
            Log.w( tag, "Error getting cached file ", e );
            AppLogger.reportException( e );
        }
        return null;
    }

    /**
     * The key is used exactly as given and is not hashed. It matches getCachedThumbnail only if
     * the caller passes a key built the way cacheKey builds it.
     */
    public static void cacheBitmap( String uniqueID, Bitmap bitmap ) {
        if ( bitmap == null ) {
            return;
        }
        if ( cache != null ) {
            cache.put( uniqueID, bitmap );
        }
    }

    /**
     * The null check under the class lock makes repeated calls do nothing once a cache exists. The
     * directory is /<app name>/thumbnails, under external storage when it is mounted and otherwise
     * under the app's files directory.
     */
    private static synchronized void initCache() {
        try {
            if ( cache == null ) {
                String packageName = AppConfig.getAppName( AppLogger.getApp().getApplication() );
                String cachePath = "/" + packageName + "/thumbnails";
                File diskCachePath = null;

                // Prefer external storage, fall back to the app's files directory
                if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
                    diskCachePath = new File( Environment.getExternalStorageDirectory() + cachePath );

                } else {
                    diskCachePath = new File( AppLogger.getApp().getApplication().getFilesDir() + cachePath );
                }
                diskCachePath.mkdirs();
                cache = new BitmapDiskCache( AppLogger.getApp().getApplication(), diskCachePath.getAbsolutePath(), 20 * 1000 * 1000, Bitmap.CompressFormat.JPEG, 80 );
            }
        } catch ( Throwable ex ) {
            Log.w( tag, "Error init cache", ex );
            AppLogger.reportException( ex );

        }
    }

    /**
     * Returns null for a null path, on any runtime failure while reading the media, or when
     * scaling yields no bitmap. The retriever is released in finally on every path.
     */
    public static ThumbnailInfo createVideoThumbnail( String path, int size ) {
        ThumbnailInfo ti = null;
        if ( path != null ) {
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = null;
            MediaUtils.WidthHeight wh = null;
            try {
                retriever = MediaUtils.createRetriever();
                // The "http" prefix also matches https URLs. Cookies for the URL are sent as a
                // header unless AppConfig.skipCookies is set.
                if ( path.startsWith( "http" ) ) {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    if ( !AppConfig.skipCookies ) {
                        String cookieString = NetworkUtils.getCookies( path );
                        if ( !TextUtils.isEmpty( cookieString ) ) {
                            headers.put( "Cookie", cookieString );
                        }
                    }
                    retriever.setDataSource( path, headers );
                } else {
                    retriever.setDataSource( path );
                }
                // A negative time leaves the choice of frame to the retriever. If this call
                // succeeds but the dimension read throws, wh stays null while the frame is kept.
                bitmap = retriever.getFrameAtTime( -1 );
                wh = MediaUtils.getVideoDimensions( retriever );
            } catch ( IllegalArgumentException ex ) {
                Log.w( tag, "Error getting thumbnail for " + path, ex );
            } catch ( RuntimeException ex ) {
                Log.w( tag, "Error getting thumbnail for " + path, ex );
            } finally {
                MediaUtils.releaseRetriever( retriever );
            }
            if ( bitmap != null ) {
                bitmap = BitmapUtils.scaleBitmap( size, bitmap );
                if ( bitmap != null && AppConfig.isDebug() ) {
                    Log.w( tag, "size " + BitmapUtils.getByteCount( bitmap ) + " for " + bitmap.getWidth() + "x" + bitmap.getHeight() );
                }
                if ( bitmap != null ) {
                    ti = new ThumbnailInfo( wh, bitmap );
                }
            }
        }
        return ti;
    }

    /**
     * Pairs a bitmap with the video's width and height. The size is null when the bitmap came from
     * the cache or the dimensions could not be read.
     */
    public static class ThumbnailInfo {
        private MediaUtils.WidthHeight size   = null;
        private Bitmap                 bitmap = null;

        public ThumbnailInfo( MediaUtils.WidthHeight size, Bitmap bitmap ) {
            this.size = size;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

    }
}
