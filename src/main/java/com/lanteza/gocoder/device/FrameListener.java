package com.lanteza.gocoder.device;

/**
 * Simple callback routine used to deliver a captured frame as PNG data to
 * the caller when it becomes available 
 */
public interface FrameListener {
	/**
	 * Callback which receives the frame recently captured
	 * @param capturedFrame The captured frame holding the PNG data
	 */
	abstract public void onFrame(final CapturedFrame capturedFrame);
}
