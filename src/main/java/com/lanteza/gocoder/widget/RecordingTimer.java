/*
 * Shows elapsed streaming time as HH:MM:SS in a child TextView while running. setState(16) looks
 * up the text view, records the start time and starts a background task. Every second that task
 * computes the whole seconds elapsed and posts them through RecordingTimerHandler, whose
 * updateTime formats and sets the text on the handler's thread. setState(17) shuts the executor
 * down and hides the layout.
 */
package com.lanteza.gocoder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteza.gocoder.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RecordingTimer extends LinearLayout {

    private final String    className = getClass().getName();

    RecordingTimerHandler   handler;
    private TextView        timeText;
    /**
     * Wall-clock milliseconds at the start, read by the executor thread to compute the elapsed
     * time.
     */
    long                    startTime;

    private int             state;

    private ScheduledExecutorService executor;

    @Override
    public RecordingTimerHandler getHandler() {
        return handler;
    }

    public int getState() {
        return state;
    }

    public RecordingTimer(Context context) {
        super(context);
        initialize();
    }

    public RecordingTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        handler = new RecordingTimerHandler(this);
        // 16 = running, 17 = stopped
        state = 17;
        executor = null;
        startTime = 0;
    }

    public void setState(int newState) {
        if (newState != state) {
            state = newState;

            switch (state) {
                case 16:
                    // Looked up among this layout's children at each start, so the view with that
                    // id must already be inflated inside it.
                    timeText = (TextView) findViewById(R.id.txtStreamingTime);
                    startTime = System.currentTimeMillis();
                    startTimer();
                    break;
                case 17:
                    stopTimer();
                    break;
            }

            // Any state other than 16 hides the timer.
            setVisibility(state == 16 ? View.VISIBLE : View.GONE);
        }
    }

    private void startTimer() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes after one second; until then the text keeps whatever it held
        // before.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                long elapsedTime = System.currentTimeMillis() - startTime;
                int elapsedSeconds = (int) (elapsedTime / 1000);
                handler.sendMessage(handler.obtainMessage(RecordingTimerHandler.UPDATE,
                        elapsedSeconds, 0));
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    final void updateTime(int elapsedSeconds) {
        // Hours do not wrap: e.g. 3725 s gives 1 h, 62 % 60 = 2 min and 5 s, shown as "01:02:05".
        long hours = elapsedSeconds / 3600;
        long minutes = (elapsedSeconds / 60) % 60;
        long seconds = elapsedSeconds % 60;
        timeText.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
    }

    private void stopTimer() {
        executor.shutdown();
        executor = null;
    }

}
