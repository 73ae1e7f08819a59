/*
 * Draws a full-size pill-shaped track and, over it, a pill of the same height whose width is the
 * clamped share progress / max of the view's width. The setters only store and invalidate, so all
 * geometry comes from the current size in onDraw.
 */
package com.misadex.speedtest.roundcorner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded track with a rounded bar of progress / max, filled from the left, or from the right
 * when reversed.
 */
public class RoundCornerProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private float max = 100f, progress;
    private boolean reverse;

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
        barPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height as corner radius makes both ends fully round.
        float radius = getHeight() / 2f;
        bar.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(bar, radius, radius, trackPaint);
        // For example, progress 30 of max 100 in a 200 px view gives a 60 px bar. Values outside
        // the range are clamped, so the bar never leaves the track.
        float width = getWidth() * Math.max(0f, Math.min(1f, progress / max));
        if (reverse) {
            bar.left = getWidth() - width;
        } else {
            bar.right = width;
        }
        canvas.drawRoundRect(bar, radius, radius, barPaint);
    }
}
