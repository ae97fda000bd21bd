/*
 * Delivers level updates posted from the meter's sampling thread to AudioMeter.updateLevels on the
 * handler's thread. The meter is held only through a WeakReference, so queued messages do not keep
 * the view alive; if it has been collected, the message is logged and dropped.
 */
package com.lanteza.gocoder.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class AudioMeterHandler extends Handler {

    private final String className = getClass().getName();
    public static final int UPDATE = 1;

    private WeakReference<AudioMeter> meterRef;

    public AudioMeterHandler(AudioMeter meter) {
        meterRef = new WeakReference<AudioMeter>(meter);
    }

    @Override
    public void handleMessage(Message message) {
        int messageType = message.what;
        AudioMeter audioMeter = meterRef.get();
        if (audioMeter == null) {
            Log.w(className, "UpdateHandler.handleMessage: audioMeter is null");
        } else {
            switch (messageType) {
                case UPDATE:
                    // arg1 carries the average level and arg2 the RMS level, in the order
                    // startSampling packs them.
                    audioMeter.updateLevels(message.arg1, message.arg2);
                    break;
            }
        }
    }
}
