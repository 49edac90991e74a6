// Stand-in for TapTargetView 1.13 TapTarget (real class name, ProGuard-renamed setters): what
// TapTargetView highlights and the look the caller asked for.
package com.getkeepsafe.taptargetview;

import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    @Nullable final CharSequence description;
    @ColorRes int outerCircleColorRes = -1;
    @ColorRes int targetCircleColorRes = -1;
    boolean transparentTarget = false;
    boolean drawShadow = false;
    boolean cancelable = true;
    boolean tintTarget = true;
    int targetRadius = 44;

    protected TapTarget(View view, CharSequence title, @Nullable CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, @Nullable CharSequence description) {
        return new TapTarget(view, title, description);
    }

    /** outerCircleColor(int) */
    public TapTarget a(@ColorRes int color) {
        this.outerCircleColorRes = color;
        return this;
    }

    /** targetCircleColor(int) */
    public TapTarget b(@ColorRes int color) {
        this.targetCircleColorRes = color;
        return this;
    }

    /** targetRadius(int), in dp */
    public TapTarget c(int radius) {
        this.targetRadius = radius;
        return this;
    }

    /** transparentTarget(boolean) */
    public TapTarget a(boolean transparent) {
        this.transparentTarget = transparent;
        return this;
    }

    /** drawShadow(boolean) */
    public TapTarget b(boolean draw) {
        this.drawShadow = draw;
        return this;
    }

    /** cancelable(boolean) */
    public TapTarget c(boolean status) {
        this.cancelable = status;
        return this;
    }

    /** tintTarget(boolean) */
    public TapTarget d(boolean tint) {
        this.tintTarget = tint;
        return this;
    }
}
