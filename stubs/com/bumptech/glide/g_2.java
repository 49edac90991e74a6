// Stands in for the obfuscated Glide 3 name com.bumptech.glide.g_2 = com.bumptech.glide.Glide, with the
// request chain the app runs on it (with(Fragment).load(String).asBitmap().into(Target)): a thin adapter
// handing on to the served com.github.bumptech.glide:glide:3.7.0.
package com.bumptech.glide;

import android.app.Fragment;
import android.graphics.Bitmap;

public final class g_2 {

    private g_2() {
    }

    /** Glide.with(Fragment). */
    public static Requests a(Fragment fragment) {
        return new Requests(Glide.with(fragment));
    }

    /** RequestManager. */
    public static final class Requests {
        private final RequestManager manager;

        Requests(RequestManager manager) {
            this.manager = manager;
        }

        /** RequestManager.load(String). */
        public DrawableRequest a(String url) {
            return new DrawableRequest(manager.load(url));
        }
    }

    /** DrawableTypeRequest. */
    public static final class DrawableRequest {
        private final DrawableTypeRequest<String> request;

        DrawableRequest(DrawableTypeRequest<String> request) {
            this.request = request;
        }

        /** DrawableTypeRequest.asBitmap(). */
        public BitmapRequest d() {
            return new BitmapRequest(request.asBitmap());
        }
    }

    /** BitmapTypeRequest. */
    public static final class BitmapRequest {
        private final BitmapTypeRequest<String> request;

        BitmapRequest(BitmapTypeRequest<String> request) {
            this.request = request;
        }

        /** BitmapRequestBuilder.into(Target). */
        public <Y extends com.bumptech.glide.g.b.c_2<Bitmap>> Y a(Y target) {
            return request.into(target);
        }
    }
}
