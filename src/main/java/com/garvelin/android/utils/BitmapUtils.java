package com.garvelin.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common bitmap utils that can be used by apps
 */
public class BitmapUtils {
    /**
     * Gets the byte count of the bitmap if possible, -1 if not possible
     * @param data the bitmap you want the size of
     * @return the byte count or -1 if cant determine and you are responsible for guessing
     */
    public static int getByteCount(Bitmap data) {
        if (data == null) {
            return -1;
        }
        // The allocation count can exceed getByteCount when a bitmap reuses a larger buffer. The
        // flag may only be set where getAllocationByteCount exists, since the TargetApi annotation
        // adds no runtime check.
        if (AppConfig.allocationCountEnabled) {
            return getAllocatedByteCount(data);
        }
        int bytes = -2;
        // Below API 12 getByteCount does not exist. Row bytes times height gives the same number:
        // a 100x50 ARGB_8888 bitmap has 400 row bytes, so 20000 bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            bytes = data.getRowBytes() * data.getHeight();
        } else {
            bytes = data.getByteCount();
        }
        return bytes;
    }

    /**
     * Get the width and height of the device
     * @return a point of the width and height
     */
    public static Point getDisplaySize() {
        Display display = getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Display getDefaultDisplay() {
        // Requires AppLogger to already hold the application.
        WindowManager wm = (WindowManager) AppLogger.getApp().getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display;
    }

    /**
     * Gets the allocated byte count of the given bitmap
     * @param data the bitmap
     * @return the count
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getAllocatedByteCount(Bitmap data) {
        return data.getAllocationByteCount();
    }

    /**
     * Converts the given bitmap into a Jpeg stream
     * @param bitmap the bitmap
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static InputStream toJpegStream(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // At quality 100 JPEG still drops any alpha channel. The returned stream reads from its
        // own byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        InputStream is = new ByteArrayInputStream(stream.toByteArray());
        stream.reset();
        stream.close();
        return is;
    }

    /**
     * Scales the bitmap down so that neither its width nor its height exceeds the given max
     * @param maxWidthOrHeight  the max width or height of the bitmap
     * @param bitmap  the bitmap to scale
     * @return the scaled bitmap
     */
    public static Bitmap scaleBitmap(final int maxWidthOrHeight, final Bitmap bitmap) {
        return scaleBitmap(maxWidthOrHeight, bitmap, false);
    }

    /**
     * Scales the bitmap down so that neither its width nor its height exceeds the given max
     * @param maxWidthOrHeight  the max width or height of the bitmap
     * @param bitmap  the bitmap to scale
     * @param force true if you the return always must be different object than the input object...
     * @return the scaled bitmap
     */
    public static Bitmap scaleBitmap(final int maxWidthOrHeight, final Bitmap bitmap, final boolean force) {
        Bitmap result = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, height);
        boolean copy = false;
        Bitmap scaledBitmapToUse = bitmap;
        if (max > maxWidthOrHeight) {
            // The longer side becomes the max and the aspect ratio is kept: 2000x1000 with a max
            // of 500 gives a scale of 0.25 and a size of 500x250.
            float scale = ((float) maxWidthOrHeight) / ((float) max);
            int newWidth = Math.round(scale * width);
            int newHeight = Math.round(scale * height);
            // A very thin image can round one side to 0, such as 4000x1 with a max of 100. It is
            // then left unscaled.
            if (newWidth > 0 && newHeight > 0) {
                scaledBitmapToUse = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                result = scaledBitmapToUse;
                copy = true;
            }
        }
        // With force set, the caller always gets a separate bitmap, so the caller can recycle
        // either one without affecting the other.
        if (!copy && force) {
            result = copyBitmap(bitmap);
        }

        return result;
    }

    /**
     * Make a copy of a bitmap
     * @param bitmap the bitmap to copy
     * @return a mutable copy of the bitmap
     */
    public static Bitmap copyBitmap(final Bitmap bitmap) {
        Bitmap.Config cc = bitmap.getConfig();
        if (cc != null) {
            return bitmap.copy(cc, true);
        }
        // getConfig can return null, so ARGB_8888 is used as the fallback format.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static boolean isInvalid(Bitmap bitmapFromPicasso) {
        return bitmapFromPicasso == null || bitmapFromPicasso.getHeight() <= 0 || bitmapFromPicasso.getWidth() <= 0;
    }
}
