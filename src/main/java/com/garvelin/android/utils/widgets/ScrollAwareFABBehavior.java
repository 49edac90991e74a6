package com.garvelin.android.utils.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Hides the floating action button when content scrolls or flings down and shows it again on
 * upward movement. Each framework callback delegates to a named helper below.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    private static final String TAG = ScrollAwareFABBehavior.class.getSimpleName();

    /**
     * Behaviors attached from a layout attribute are created through this (Context, AttributeSet)
     * signature; both arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }


    /**
     * Accepts when the axes are exactly vertical or when the base behavior accepts. Unless this
     * returns true, the nested scroll and fling callbacks below are not delivered.
     */
    public boolean shouldStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                           FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        boolean vertical = nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
        boolean bl = super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
        Log.w(TAG, "prescroll " + vertical + bl);
        return vertical || bl;
    }


    /**
     * Only NestedScrollView siblings count as layout dependencies of the button.
     */
    public boolean dependsOnScrollView(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof NestedScrollView;
    }

    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        Log.w(TAG, "consumed " + dyConsumed);
        // A dyConsumed of exactly 0 changes nothing, so a zero-distance scroll leaves the
        // button as it is.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {

            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
    }


    public boolean handleNestedFling(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, float velocityX, float velocityY, boolean consumed) {
        Log.w(TAG, "fling " + velocityY);
        // As in the scroll handler, a velocity of exactly 0 changes nothing here.
        if (velocityY > 0 && child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            child.hide();
        } else if (velocityY < 0 && child.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }


    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout,
                                       final FloatingActionButton child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        return shouldStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);

    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependsOnScrollView(parent, child, dependency);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, float velocityX, float velocityY, boolean consumed) {
        return handleNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
}
