// Stands in for the obfuscated Glide 3 name com.bumptech.glide.g.b.c_2 = com.bumptech.glide.request.target.SimpleTarget:
// the app overrides a(Z, GlideAnimation) = onResourceReady and a(Exception, Drawable) = onLoadFailed; this
// adapter extends the served SimpleTarget and bridges Glide's calls to them.
package com.bumptech.glide.g.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public abstract class c_2<Z> extends SimpleTarget<Z> {

    /** SimpleTarget.onResourceReady(resource, glideAnimation). */
    public abstract void a(Z resource, com.bumptech.glide.g.a.c_2<? super Z> glideAnimation);

    /** BaseTarget.onLoadFailed(e, errorDrawable): does nothing unless overridden. */
    public void a(Exception e, Drawable errorDrawable) {
    }

    @Override
    public final void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        a(resource, wrap(glideAnimation));
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        a(e, errorDrawable);
    }

    private static <R> com.bumptech.glide.g.a.c_2<R> wrap(final GlideAnimation<R> animation) {
        if (animation == null) {
            return null;
        }
        return new com.bumptech.glide.g.a.c_2<R>() {
            @Override
            public boolean animate(R current, ViewAdapter adapter) {
                return animation.animate(current, adapter);
            }
        };
    }
}
