/*
 * Draws a circular speed dial: a grey track arc, a blue progress arc proportional to speed over
 * gaugeMax, the rounded speed in the centre and a km/h label below it. setSpeed and setGaugeMax
 * clamp their input and call invalidate. onDraw then recomputes every position from the current
 * view size.
 */
package com.seldanex.provider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kotlin.ranges.RangesKt;

/**
 * 圆形速度仪表盘。
 *
 * 起始角 135°，扫过 270°；gaugeMax 默认 180，最小为 1。
 */
public final class SpeedGaugeView extends View {

    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint speedTextPaint;
    public final Paint unitPaint;
    /**
     * Kept at 1 or more by setGaugeMax, so the division in onDraw never divides by zero.
     */
    public int gaugeMax = 180;

    /**
     * Canvas angles start at 3 o'clock and run clockwise, so 135° is lower left and the 270° sweep
     * ends at lower right, leaving the gap at the bottom.
     */
    public final float startAngle = 135f;
    public final float sweepAngle = 270f;
    public float speed = 0f;
    public final RectF arcBounds = new RectF();

    public final int getGaugeMax() { return gaugeMax; }

    public final void setGaugeMax(int value) {
        gaugeMax = value < 1 ? 1 : value;
        invalidate();
    }

    public final void setSpeed(float value) {
        // Negative speeds are stored as 0, so the progress arc is never drawn backwards.
        speed = value < 0f ? 0f : value;
        invalidate();
    }

    public SpeedGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(16f);
        trackPaint.setColor(0xFF2A3140);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(16f);
        progressPaint.setColor(0xFF3B82F6);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        float density = getResources().getDisplayMetrics().density;

        speedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        speedTextPaint.setColor(0xFFFFFFFF);
        speedTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text sizes are scaled by display density, e.g. 72 × 2.0 = 144 px on a density-2 screen.
        speedTextPaint.setTextSize(72f * density);
        speedTextPaint.setFakeBoldText(true);

        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(0xFF8A94A6);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextSize(24f * density);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The radius leaves room for the 16 px stroke plus 4 px; e.g. a 300×200 view gives 200/2 −
        // 16 − 4 = 80.
        float radius = Math.min(getWidth(), getHeight()) / 2f - trackPaint.getStrokeWidth() - 4f;
        RectF bounds = arcBounds;
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(bounds, startAngle, sweepAngle, false, trackPaint);
        // Example: 90 km/h with gaugeMax 180 gives 0.5 and a 135° arc; 250 km/h is capped at 1, a
        // full 270°.
        float fraction = RangesKt.coerceAtMost(speed / gaugeMax, 1f);
        if (fraction > 0f) {
            float sweep = sweepAngle * fraction;
            canvas.drawArc(bounds, startAngle, sweep, false, progressPaint);
        }
        // Speeds below 0.05 print "0"; others are rounded to whole numbers, e.g. 59.6 shows as
        // "60".
        String speedStr = (speed < 0.05f) ? "0" : String.format("%.0f", speed);
        // Baselines are offsets from the speed text size: at 144 px the number sits 43.2 px below
        // centre and the unit 132.48 px below.
        float textY = centerY + speedTextPaint.getTextSize() * 0.3f;
        canvas.drawText(speedStr, centerX, textY, speedTextPaint);
        float unitY = centerY + speedTextPaint.getTextSize() * 0.92f;
        canvas.drawText("km/h", centerX, unitY, unitPaint);
        }
}
