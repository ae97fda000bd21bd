/*
 * Draws an eight-segment horizontal level meter whose lit segments follow the capture device's RMS
 * level relative to its peak. setState(16) starts a background task that every 500 ms reads levels
 * from the AudioRecorder and posts them through AudioMeterHandler. The handler calls updateLevels
 * on the thread that built the view, which stores the level and invalidates. onDraw paints the
 * segments, dims those above the level according to the two previous levels, and schedules its own
 * next redraw; setState(17) shuts the task down and hides the view.
 */
package com.lanteza.gocoder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanteza.gocoder.capture.AudioRecorder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioMeter extends View {

    private final String className = getClass().getName();

    AudioMeterHandler        handler;

    private int              squareWidth;
    private int              squareHeight;
    private int              squarePadding;

    /**
     * Read on the sampling thread; while it is null, disabled or not recording, no updates are
     * posted and the level stays where it was.
     */
    AudioRecorder        captureDevice;

    // two segments each of green, yellow, orange and red
    private static final int segmentColors[] = {
            0xff80f280, 0xff80f280, 0xfffff280, 0xfffff280,
            0xffff900e, 0xffff900e, 0xffff2e0e, 0xffff2e0e
    };

    /**
     * level is the number of fully lit segments, capped at 7 by updateLevels; peakLevel and
     * lastPeakLevel hold the levels of the previous two draws and are shifted at the end of each
     * onDraw to leave a fading trail.
     */
    private int              level;
    private int              peakLevel;
    private int              lastPeakLevel;

    private Paint            paint;
    private int              state;

    private ScheduledExecutorService executor;

    public int getSquareWidth() {
        return squareWidth;
    }

    public int getSquareHeight() {
        return squareHeight;
    }

    public int getSquarePadding() {
        return squarePadding;
    }

    @Override
    public AudioMeterHandler getHandler() {
        return handler;
    }

    public int getState() {
        return state;
    }

    public void setCaptureDevice(AudioRecorder newCaptureDevice) {
        captureDevice = newCaptureDevice;
    }

    public AudioMeter(Context context) {
        super(context);
        initialize();
    }

    public AudioMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        handler = new AudioMeterHandler(this);

        // 16 = sampling, 17 = stopped
        state = 17;
        executor = null;
        captureDevice = null;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        level = 0;
        peakLevel = 0;
        lastPeakLevel = 0;
        squarePadding = 14;
        squareWidth = 25;
        squareHeight = 10;

        updateLayoutParams();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored: the size is 8 × (25 + 14) = 312 px wide and 10 + 2 × 14 = 38 px
        // high, so the row of squares has padding above and below.
        setMeasuredDimension((squareWidth + squarePadding) * 8, squareHeight + squarePadding * 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int xPos = 0;
        int yPos = squarePadding;
        for (int i = 0; i < 8; ++i) {
            paint.setColor(segmentColors[i]);
            // Segment i starts after i squares and i gaps, e.g. i = 3 gives 3 × 25 + 3 × 14 = 117.
            xPos = (i * squareWidth) + (i * squarePadding);
            // setColor restores the opaque colour each pass, so segments below level draw fully;
            // above it, alpha shows how recently they were lit: with level 2, peakLevel 5 and
            // lastPeakLevel 3, segments 0–1 are opaque, 2 gets 180, 3–4 get 90 and 5–7 get 30.
            if (i >= level) {
                if (i >= peakLevel) {
                    paint.setAlpha(30);
                } else if (i >= lastPeakLevel) {
                    paint.setAlpha(90);
                } else {
                    paint.setAlpha(180);
                }
            }
            canvas.drawRect(xPos, yPos, xPos + squareWidth, yPos + squareHeight, paint);
        }

        lastPeakLevel = peakLevel;
        peakLevel = level;

        // Redraws every 70 ms, so the trail fades out within two frames even when no new sample
        // arrives.
        postInvalidateDelayed(70);
    }

    public void setState(int newState) {
        if (newState != state) {
            state = newState;

            switch (state) {
                case 16:
                    startSampling();
                    break;
                case 17:
                    stopSampling();
                    break;
            }

            // Any state other than 16, including an unrecognised value, hides the view.
            setVisibility(state == 16 ? View.VISIBLE : View.GONE);
        }
    }

    private void updateLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (squareWidth * 8) + (squarePadding * 7), squareHeight);
        setLayoutParams(params);
    }

    private void startSampling() {
        // Shuts down any earlier executor first so that only one sampler posts, and clears the
        // levels so no trail from the previous session shows.
        stopSampling();
        level = 0;
        peakLevel = 0;
        lastPeakLevel = 0;

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (captureDevice != null && captureDevice.isEnabled()) {
                    if (captureDevice.isRecording()) {
                        // Both levels are scaled to segment counts relative to the device peak and
                        // truncated by the int cast, e.g. an RMS level at half the peak gives 4.
                        int avgLevel = (int) ((captureDevice.getAverageLevel() / captureDevice
                                .getPeakLevel()) * 8.0);
                        int rmsLevel = (int) ((captureDevice.getRmsLevel() / captureDevice
                                .getPeakLevel()) * 8.0);
                        handler.sendMessage(handler.obtainMessage(AudioMeterHandler.UPDATE,
                                avgLevel, rmsLevel));
                    }
                }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    final void updateLevels(int avgLevel, int rmsLevel) {
        // Only the RMS level drives the display; a level equal to the peak scales to 8 and is
        // shown as 7.
        level = Math.min(rmsLevel, 7);
        invalidate();
    }

    private void stopSampling() {
        // Stopping without a running sampler does nothing.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

}
