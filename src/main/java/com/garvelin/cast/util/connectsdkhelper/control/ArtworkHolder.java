/*
 * Holds an artwork bitmap with its source URL. getBitmap drops the bitmap and returns null once it
 * has been recycled, so callers are not handed a recycled bitmap.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.graphics.Bitmap;

class ArtworkHolder {
    private Bitmap bitmap = null;
    private String url = null;

    public ArtworkHolder(Bitmap bitmap, String url) {
        this.bitmap = bitmap;
        this.url = url;
    }

    public Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = null;
            return null;
        }
        return bitmap;
    }

    public String getUrl() {
        return url;
    }
}
