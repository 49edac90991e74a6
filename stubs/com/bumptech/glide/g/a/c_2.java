// Stands in for the obfuscated Glide 3 name com.bumptech.glide.g.a.c_2 = com.bumptech.glide.request.animation.GlideAnimation.
package com.bumptech.glide.g.a;

import com.bumptech.glide.request.animation.GlideAnimation;

public interface c_2<R> extends GlideAnimation<R> {
}
