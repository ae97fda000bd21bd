/*
 * Handles touch gestures on the main activity's camera preview: a double tap toggles continuous
 * focus when the active camera supports it, and a confirmed single tap shows the focus indicator
 * and asks the camera to focus at the tap, mapped into preview-frame coordinates.
 */
package com.lanteza.gocoder;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lanteza.gocoder.util.FrameSize;

class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	/**
	 * The main activity
	 */
	final MainActivity activity;

	/**
	 * Instantiate a PreviewGestureListener
	 */
	PreviewGestureListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture; GestureDetector drops the rest of a gesture whose
		// down event was not consumed, so neither tap callback would fire.
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		
		if (this.activity.activeCamera != null && this.activity.activeCamera.isContinuousFocusSupported()) {
			boolean focusLocked = this.activity.activeCamera.isContinuousFocusEnabled();
			this.activity.activeCamera.setContinuousFocus(!focusLocked);
			// The message reads the focus state back from the camera rather than assuming the
			// toggle took effect.
			Toast.makeText(
					this.activity.themedContext,
					"Continuous focus " + (this.activity.activeCamera.isContinuousFocusEnabled() ? "on" : "off"),
					Toast.LENGTH_SHORT)
					.show();
		}
		
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		// Delegate the single tap to the camera focusing operation if it supports it
		if (this.activity.activeCamera != null && this.activity.activeCamera.isAutoFocusSupported() && !this.activity.activeCamera.isFocusing()) {
		
			this.activity.focusIndicator.showAt(e.getX(), e.getY());
			
			DisplayMetrics displayMetrics = this.activity.themedContext.getResources().getDisplayMetrics();
			FrameSize previewParameters = this.activity.activeCamera.getPreviewSize();
			if (displayMetrics != null && previewParameters != null) {
		
				// Offsets are taken from the right and bottom edges, flipping both axes; e.g. on a
				// 1080-pixel-wide display a tap at x=270 gives (810/1080)*1280 = 960 for a
				// 1280-wide preview.
				int focusTargetX = Math.round(((displayMetrics.widthPixels - e.getX()) / displayMetrics.widthPixels) * previewParameters.getWidth());					
				int focusTargetY = Math.round(((displayMetrics.heightPixels - e.getY()) / displayMetrics.heightPixels) * previewParameters.getHeight());					
				this.activity.activeCamera.focusAt(focusTargetX, focusTargetY);
			}
		}
		
		return true;	
	}
}
