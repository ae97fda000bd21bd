package com.lanteza.gocoder.device;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import com.lanteza.gocoder.logging.Log2;

import java.lang.ref.WeakReference;

/**
 * Handler for messages delivered to the camera view.
 * 
 * The reference to the view is kept weak to avoid leaking a Context.  If the view
 * is gone when a message arrives, the message is discarded.
 */
class CameraViewHandler extends Handler {
	// logger
	private final String logTag = this.getClass().getName();
	
	// message values for dispatching to the handler
	protected static final int UPDATE_PREVIEW  = 0;
	/**
	 * Snapshot messages carry a CapturedFrame in obj; preview messages carry a SurfaceTexture.
	 */
	protected static final int UPDATE_SNAPSHOT = 1;

    // reference to the view containing this handler
    private WeakReference<CameraView> viewRef;

    /**
     * Constructor
     * @param view The user interface view associated with this handler
     */
    public CameraViewHandler(final CameraView view) {
    	// Weak so a queued message cannot keep the view alive.
    	this.viewRef = new WeakReference<CameraView>(view);
    }
    
    /**
     * Clears the view reference associated with the handler
     */
    public void clearView() {
    	// After clearing, every later message is dropped and logged.
    	this.viewRef.clear();
    }

    /**
     * Message processor for processing messages from other components
     */
    @Override
    public void handleMessage(final Message msg) {
    	final int what = msg.what;
        final CameraView view = this.viewRef.get();
        
        if (view != null) {
            // perform the operation based on the given message code
            switch (what) {
                // update the properties being shown
                case UPDATE_PREVIEW:
                    // The cast assumes senders pair each code with the matching obj type.
                    final SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                    view.attachSurfaceTexture(surfaceTexture);
                    break;
                    
                case UPDATE_SNAPSHOT:
                	final CapturedFrame capturedFrame = (CapturedFrame) msg.obj;
                	view.dispatchFrame(capturedFrame);
                    break;

                default:
                	// ignored
                	break;
            }
        } else {
        	// The view was collected or cleared, so the message is discarded.
        	Log2.warn(this.logTag, "CameraViewHandler.handleMessage: activity is null");
        }
    }

}
