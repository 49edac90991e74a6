/*
 * Draws a filled pie: a full disk in the background color with a wedge in the percentage color on
 * top, sweeping clockwise. Every constructor calls initPaints, and each setter updates its paint
 * and calls invalidate so that onDraw repaints with the new state.
 */
package com.garvelin.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentView extends View {
    Paint percentagePaint;
    Paint backgroundPaint;
    RectF bounds;

    // Constructor
    public PercentView(Context context) {
        super(context);
        initPaints();
    }

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PercentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private int backgroundColor = Color.TRANSPARENT;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        // The null check covers calls made before initPaints has created the paints.
        if (backgroundPaint != null) {
            backgroundPaint.setColor(backgroundColor);
        }
        invalidate();
    }

    float progress = 0;

    private int percentageColor = Color.BLUE;

    public int getPercentageColor() {
        return percentageColor;
    }

    public void setPercentageColor(int percentageColor) {
        this.percentageColor = percentageColor;
        if (percentagePaint != null) {
            percentagePaint.setColor(percentageColor);
        }
        invalidate();
    }

    private void initPaints() {
        percentagePaint = new Paint();
        percentagePaint.setColor(percentageColor);
        percentagePaint.setAntiAlias(true);
        percentagePaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 0;
        int top = 0;
        int right = getWidth();
        // Both sides use the width, so the disk's diameter equals the view's width whatever its
        // height.
        int bottom = getWidth();
        // Start angle -90 begins at the top; the sweep covers the progress fraction
        bounds.set(left, top, right, bottom);
        canvas.drawArc(bounds, -90, 360, true, backgroundPaint);
        // At zero progress only the background disk is drawn.
        if (progress != 0) {
            canvas.drawArc(bounds, -90, 360 * progress, true, percentagePaint);
        }
    }


    /**
     * Takes a percentage and stores a fraction: 25 becomes 0.25, which onDraw turns into a 90
     * degree sweep.
     */
    public void setProgress(float percentage) {
        this.progress = percentage / 100;
        invalidate();

    }
}
