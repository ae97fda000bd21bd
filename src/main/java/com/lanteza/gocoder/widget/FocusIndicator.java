/*
 * Draws a temporary focus marker: a circle with four short inward ticks at its left, right, top
 * and bottom, centred on the point given to showAt. showAt stores the centre, sets showing and
 * invalidates. onDraw then draws the marker and arms a timer on timerHandler that clears showing
 * and invalidates again, so the next draw paints nothing. Colour and stroke width live in a single
 * Paint that the setters reconfigure.
 */
package com.lanteza.gocoder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FocusIndicator extends View {

    private float[] lineCoords = new float[16];
    private float centerX;
    private float centerY;
    private Paint paint = new Paint();

    private int color;
    private int strokeWidth;
    private int displayTime;
    boolean showing = false;
    /**
     * Created with the view, so hide callbacks run on the thread that constructed it.
     */
    private Handler timerHandler = new Handler();

    public int getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(int displayTime) {
        // Takes effect when the next hide is scheduled, which happens on the next draw.
        this.displayTime = displayTime;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        configurePaint(paint, this.color, strokeWidth);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        configurePaint(paint, color, this.strokeWidth);
    }

    public FocusIndicator(Context context, AttributeSet attrs, int color, int strokeWidth,
            int displayTime) {
        super(context, attrs);
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.displayTime = displayTime;
        configurePaint(paint, this.color, this.strokeWidth);
    }

    public FocusIndicator(Context context, AttributeSet attrs) {
        // Defaults to the given colour, a 3 px stroke and a display time of 1000 ms.
        this(context, attrs, 0xeed7d7d7, 3, 1000);
    }

    public void showAt(float x, float y) {
        centerX = x;
        centerY = y;
        showing = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (showing) {
            int indicatorRadius;
            // Wide canvases get a larger marker; tick length is a quarter of the radius, rounded
            // up: 50 gives 13 and 100 gives 25.
            if (canvas.getWidth() > 1280) {
                indicatorRadius = 100;
            } else {
                indicatorRadius = 50;
            }
            int indicatorEdgeLength = (int) Math.ceil((double) indicatorRadius / 4);

            float left = (centerX - indicatorRadius);
            float right = (centerX + indicatorRadius);
            float top = (centerY - indicatorRadius);
            float bottom = (centerY + indicatorRadius);

            // Four segments as x0, y0, x1, y1 quadruples for drawLines; e.g. centre (200, 300)
            // with radius 50 gives a left tick from (150, 300) to (163, 300).
            lineCoords[0] = left;
            lineCoords[1] = centerY;
            lineCoords[2] = left + indicatorEdgeLength;
            lineCoords[3] = centerY;
            lineCoords[4] = right;
            lineCoords[5] = centerY;
            lineCoords[6] = right - indicatorEdgeLength;
            lineCoords[7] = centerY;
            lineCoords[8] = centerX;
            lineCoords[9] = top;
            lineCoords[10] = centerX;
            lineCoords[11] = top + indicatorEdgeLength;
            lineCoords[12] = centerX;
            lineCoords[13] = bottom;
            lineCoords[14] = centerX;
            lineCoords[15] = bottom - indicatorEdgeLength;

            canvas.drawCircle(centerX, centerY, indicatorRadius, paint);
            canvas.drawLines(lineCoords, paint);

            // Every draw while showing schedules the hide anew, so a marker is shown for
            // displayTime after its last draw.
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showing = false;
                    invalidate();
                }
            }, displayTime);
        }
    }

    private void configurePaint(Paint paint, int color, int strokeWidth) {
        // set some defaults on the paint to use when drawing
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

}
