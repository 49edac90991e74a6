// Stand-in for TapTargetView 1.13 TapTarget: what TapTargetView highlights and the look the
// caller asked for.
package com.getkeepsafe.taptargetview;

import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * A null view or title is stored here, while the library throws IllegalArgumentException for
 * either.
 */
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

    public TapTarget outerCircleColor(@ColorRes int color) {
        this.outerCircleColorRes = color;
        return this;
    }

    public TapTarget targetCircleColor(@ColorRes int color) {
        this.targetCircleColorRes = color;
        return this;
    }

    /** In dp. */
    public TapTarget targetRadius(int radius) {
        this.targetRadius = radius;
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        this.transparentTarget = transparent;
        return this;
    }

    /**
     * The stub's overlay never reads this, while the library draws a drop shadow when it is set.
     */
    public TapTarget drawShadow(boolean draw) {
        this.drawShadow = draw;
        return this;
    }

    public TapTarget cancelable(boolean status) {
        this.cancelable = status;
        return this;
    }

    public TapTarget tintTarget(boolean tint) {
        this.tintTarget = tint;
        return this;
    }
}
