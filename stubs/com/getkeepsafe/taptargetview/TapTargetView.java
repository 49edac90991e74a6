// Stand-in for TapTargetView 1.13 TapTargetView: a plain overlay over the activity that dims the
// screen, rings the target view and shows the title and description. A tap on the target calls
// the listener's onTargetClick; a tap elsewhere closes a cancelable overlay.
package com.getkeepsafe.taptargetview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;

public class TapTargetView extends View {
    private final TapTarget target;
    private final Listener listener;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private boolean isDismissed = false;

    public TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener == null ? new Listener() : listener;
        dimPaint.setColor(Color.argb(170, 0, 0, 0));
        ringPaint.setColor(target.targetCircleColorRes == -1 ? Color.WHITE
                : ContextCompat.getColor(context, target.targetCircleColorRes));
        ringPaint.setStyle(target.transparentTarget ? Paint.Style.STROKE : Paint.Style.FILL);
        ringPaint.setStrokeWidth(dp(4));
        ringPaint.setAlpha(target.transparentTarget ? 255 : 96);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp(18));
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, target, listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float[] targetCenter() {
        int[] own = new int[2];
        getLocationInWindow(own);
        target.view.getLocationInWindow(location);
        return new float[]{location[0] - own[0] + target.view.getWidth() / 2f,
                location[1] - own[1] + target.view.getHeight() / 2f};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A full-screen dim takes the place of the library's outer circle, so outerCircleColor is
        // never used here.
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        float[] center = targetCenter();
        canvas.drawCircle(center[0], center[1], dp(target.targetRadius), ringPaint);
        float x = dp(24);
        float y = center[1] > getHeight() / 2f ? getHeight() / 4f : getHeight() * 3 / 4f;
        canvas.drawText(String.valueOf(target.title), x, y, textPaint);
        if (target.description != null) {
            canvas.drawText(target.description.toString(), x, y + dp(28), textPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float[] center = targetCenter();
            float dx = event.getX() - center[0];
            float dy = event.getY() - center[1];
            float radius = dp(target.targetRadius);
            if (dx * dx + dy * dy <= radius * radius) {
                listener.onTargetClick(this);
            } else if (target.cancelable) {
                dismiss(false);
            }
        }
        return true;
    }

    public void dismiss(boolean tappedTarget) {
        if (isDismissed) {
            return;
        }
        isDismissed = true;
        // The view is removed at once, with no exit animation and no onTargetDismissed callback,
        // unlike the library.
        if (getParent() instanceof ViewManager) {
            ((ViewManager) getParent()).removeView(this);
        }
    }

    public static class Listener {
        /** Closes the overlay. */
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }
    }
}
