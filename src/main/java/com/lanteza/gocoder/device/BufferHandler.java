package com.lanteza.gocoder.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Used to process messages targeted to the buffer thread
 *
 * We take care to avoid leaking the view buffer by keeping a WeakReference to it.  The handler
 * is used as an asynchronous interface to the buffer thread.
 */
class BufferHandler extends Handler {
    // logger
    private final String logTag = this.getClass().getName();

    // message values for dispatching to the handler
    public static final int EXPORT_FRAME = 1;   // extract the pixels from the frame buffer
    /**
     * Sent to free GL resources and end the buffer thread without reading a frame.
     */
    public static final int RELEASE_AND_QUIT = 2;   // release the buffer resources and quit the looper

    // reference to the parent class
    private WeakReference<CameraViewBuffer> viewBufferRef;

    /**
     * Constructor
     * @param viewBuffer The parent process
     */
    public BufferHandler(final CameraViewBuffer viewBuffer) {
        // Weak so a pending message does not keep the buffer alive.
        viewBufferRef = new WeakReference<CameraViewBuffer>(viewBuffer);
    }

    /**
     * Message processor for processing messages from other components
     */
    @Override
    public void handleMessage(final Message msg) {
        final int what = msg.what;
        final Object obj = msg.obj;

        // obtain the handler reference to the associated view buffer
        final CameraViewBuffer viewBuffer = this.viewBufferRef.get();
        // ensure we have a view buffer to work with
        if (viewBuffer != null) {
            // perform the operation based on the given message code
            switch (what) {
                case BufferHandler.EXPORT_FRAME:
                    // read the frame using the provided transformation
                    viewBuffer.readFrame((float[]) obj);
                    // clean up the buffer and quit the handler unless the mirrored flag is set
                    if (msg.arg1 == 0) {
                        viewBuffer.releaseResources(true);
                        // Quitting the looper lets run() reset the ready and started state for the
                        // next capture.
                        Looper.myLooper().quit();
                    }
                    break;

                case BufferHandler.RELEASE_AND_QUIT:
                    // clean up the buffer and quit the handler
                    viewBuffer.releaseResources(true);
                    Looper.myLooper().quit();

                    // allow the thread to terminate
                    break;

                default:
                    break;
            }
        } else {
            // The buffer was collected, so the message is discarded without quitting the looper.
            Log.w(this.logTag, "BufferHandler.handleMessage: viewBuffer is null");
        }
    }
}
