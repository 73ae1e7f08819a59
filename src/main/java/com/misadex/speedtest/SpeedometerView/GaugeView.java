/*
 * Draws a dial face and border, then a green arc and needle whose sweep follows where the value
 * sits between rangeMin and rangeMax. The setters only store numbers and invalidate, so all
 * geometry is worked out in onDraw from the view's current size.
 */
package com.misadex.speedtest.SpeedometerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A speed dial: a round face with a 270 degree arc and a needle that points at the target value
 * on the scale set by setRange.
 */
public class GaugeView extends View {

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = getDefaultFaceBorderPaint();
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();
    private float rangeMin = 0f, rangeMax = 5f, value;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        facePaint.setColor(getDefaultFaceColor());
        needlePaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(12f);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getDefaultFaceColor() {
        return Color.rgb(0x26, 0x32, 0x38);
    }

    public Paint getDefaultFaceBorderPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(Color.rgb(0x90, 0xA4, 0xAE));
        return paint;
    }

    public void setRange(float min, float max) {
        rangeMin = min;
        rangeMax = max;
        invalidate();
    }

    public void setTargetValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 8 px margin keeps the 8 px border stroke, which is centred on the circle, inside the
        // view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 8f;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        canvas.drawCircle(x, y, radius, facePaint);
        canvas.drawCircle(x, y, radius, borderPaint);
        // The value's share of the range, clamped to 0..1. With the default 0 to 5 scale, a value
        // of 2.5 gives 0.5, so the arc sweeps 135 degrees and the needle points at 135 + 135 = 270
        // degrees, straight up, since canvas y grows downward.
        float share = Math.max(0f, Math.min(1f, (value - rangeMin) / (rangeMax - rangeMin)));
        // Canvas angles run clockwise from the positive x axis, so 135 is lower left and a full
        // sweep ends at 405, lower right.
        float angle = 135f + 270f * share;
        dial.set(x - radius + 16f, y - radius + 16f, x + radius - 16f, y + radius - 16f);
        canvas.drawArc(dial, 135f, 270f * share, false, needlePaint);
        double radians = Math.toRadians(angle);
        canvas.drawLine(x, y, x + (float) Math.cos(radians) * (radius - 24f),
                y + (float) Math.sin(radians) * (radius - 24f), needlePaint);
    }
}
