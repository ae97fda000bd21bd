/*
 * Delivers elapsed-second updates from the timer's executor thread to RecordingTimer.updateTime on
 * the handler's thread. The timer is held only through a WeakReference, so pending messages do not
 * keep the view alive; once it has been collected, each update is logged and discarded.
 */
package com.lanteza.gocoder.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class RecordingTimerHandler extends Handler {
                    
    private final String className = getClass().getName();
    public static final int UPDATE = 1;

    private WeakReference<RecordingTimer> timerRef;
    
    public RecordingTimerHandler(RecordingTimer timer) {
        timerRef = new WeakReference<RecordingTimer>(timer);
    }

    @Override
    public void handleMessage(Message message) {
        int messageType = message.what;
        RecordingTimer timer = timerRef.get();
        if (timer == null) {
            Log.w(className, "recordingTimer is null");
        } else {
            switch (messageType) {
                case UPDATE:
                    // arg1 carries the whole elapsed seconds; arg2 is always 0 and is not read.
                    timer.updateTime(message.arg1);
                    break;
            }
        }
    }
}
