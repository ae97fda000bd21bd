package com.lanteza.gocoder.device;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.util.FrameSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a type-safe mechanism to access and control a camera device
 */
public class CameraDevice {
	// logger
	private final String logTag = this.getClass().getName();

	/**
	 * Utility getter which indicates the number of cameras 
	 * @return The number of cameras available for use on the device
	 */
	public static int getNumberOfCameras() {
		// Counts every camera the OS reports, including ones that may fail to open in the
		// constructor.
		return Camera.getNumberOfCameras();
	}

	/**
	 * Indicates if the provided camera facing identifier represents an external camera
	 * @param cameraFacing An identifier indicating if the camera is facing forward or backward
	 * @return Boolean True if the camera is external
	 */
	public static boolean isExternalCamera(final int cameraFacing) {
		// Only facing value 2 counts as external; the front and back constants are both treated as
		// internal.
		return cameraFacing == 2;
	}

	/**
	 * Indicates if the provided camera facing identifier represents an internal camera
	 * @param cameraFacing An identifier indicating if the camera is facing forward or backward
	 * @return Boolean True if the camera is internal
	 */
	public static boolean isInternalCamera(final int cameraFacing) {
		return !CameraDevice.isExternalCamera(cameraFacing);
	}


	private int cameraId;          // identifier for underlying camera
	private int facing;            // camera position
	private Camera camera;         // OS camera object

	private Context context;       // the activity containing the camera view
	private boolean active;        // is camera active and ready

	private List<FrameSize> previewSizes;  // supported preview sizes (dependent on camera index)
	private List<int[]> fpsRanges;         // supported fps ranges (dependent on camera index)
	private FrameSize previewSize; // current preview size (dependent on camera index)
	private int targetFps;         // the current target frame rate or -1

	private boolean torchSupported;          // does this camera have a flash (torch)
	private boolean autoFocusSupported;      // does this camera support auto focus
	private boolean continuousFocusSupported;// does this camera support continuous focus
	private boolean continuousFocusEnabled;  // is continuous focus enabled
	boolean focusing;                        // is the camera currently focusing

	private int orientationMode;   // the current target orientation mode

	/**
	 * Constructor
	 * @param cameraId Integer 0 indexed position of this camera
	 */
	public CameraDevice(final int cameraId) {
		this.cameraId = cameraId;
		this.camera = null;
		this.active = false;
		
		this.previewSizes = null;
		this.fpsRanges = null;
		this.previewSize = null;
		this.targetFps = -1;
		this.torchSupported = false;
		this.continuousFocusSupported = false;
		this.autoFocusSupported = false;
		this.focusing = false;
		this.continuousFocusEnabled = false;

		// determine whether the camera faces forward or backward
		final Camera.CameraInfo info = new Camera.CameraInfo();
		// Facing is read once here and fixed for the life of this instance, so toString and
		// mirroring never change after construction.
		Camera.getCameraInfo(this.cameraId, info);
		this.facing = info.facing;
		
		List<FrameSize> videoSizes = null;
		List<String> focusModes = null;
		
		Camera tmpCamera = null;
		
		// collect the available video and preview sizes
		try {
			// get the camera
			tmpCamera = Camera.open(this.cameraId);
			// get the camera parameters
			final Camera.Parameters cameraParams = tmpCamera.getParameters();
			// get the supported video sizes of the camera
			videoSizes = this.convertSizes(cameraParams.getSupportedVideoSizes());
			// get the supported preview sizes of the camera
			this.previewSizes = this.convertSizes(cameraParams.getSupportedPreviewSizes());
			// get the supported focus modes
			final List<String> tmpFocusModes = cameraParams.getSupportedFocusModes(); 
	
			// collect the auto focus and continuous focus support
			focusModes = new ArrayList<String>(tmpFocusModes);
			// Auto focus support gates focusAt; continuous video focus support gates activate and
			// setContinuousFocus.
			this.autoFocusSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
			this.continuousFocusSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			
			// collect the supported preview fps ranges
			final List<int[]> tmpFpsRanges = cameraParams.getSupportedPreviewFpsRange();
			// Copies the device list so later lookups do not hold the OS parameters object.
			this.fpsRanges = new ArrayList<int[]>(tmpFpsRanges);
			
			// determine whether torch is supported
			this.torchSupported = this.supportsTorch(cameraParams);
			// clean up resources
			tmpCamera.release();
			
			// When the camera lists no separate video sizes, the preview sizes stand in for
			// logging, so the log call below never sees a null.
			if (videoSizes == null) videoSizes = this.previewSizes;
		} catch (final Exception e) {
			// The camera is opened only to read its capabilities; it must be released on failure
			// or later opens of the same id will fail.
			if (tmpCamera != null) {
				tmpCamera.release();
			}
			Log2.error(this.logTag, "Exception occurred initializing the " + this.toString() + " camera", e);
			// Construction fails loudly, so a CameraDevice instance always has preview sizes,
			// focus modes and fps ranges.
			throw new RuntimeException("Could not open the " + this.toString() + " camera", e);
		} 

		// collect a preview size to use by default
		this.previewSize = this.previewSizes.get(this.previewSizes.size() - 1);
		
		// log details about supported properties
		final Map<String, String> logParams = new HashMap<String, String>();
		// Upper-cased facing, e.g. "FRONT" or "BACK".
		logParams.put("cameraFaces", this.toString().toUpperCase());
		logParams.put("cameraPreviewSizes", this.previewSizes.toString());
		logParams.put("cameraVideoSizes", videoSizes.toString());
		logParams.put("cameraFocusModes", focusModes.toString());
		logParams.put("cameraSupportsAutoFocus", this.autoFocusSupported ? "true" : "false");
		logParams.put("cameraSupportsContinuousFocus", this.continuousFocusSupported ? "true" : "false");
		logParams.put("cameraSupportsTorch", this.torchSupported ? "true" : "false");
		
		final List<String> rangeStrings = new ArrayList<String>(this.fpsRanges.size());
		for(final int[] range : this.fpsRanges) {
			rangeStrings.add(Arrays.toString(range));
		}
		logParams.put("cameraFpsRanges", rangeStrings.toString());

		Log2.logEventParams("CAMERA_INITIALIZED", logParams);
	}

	/**
	 * Getter for the camera position
	 * @return String The camera position
	 */
	@Override
	public String toString() {
		// Anything other than front, including external cameras, is reported as "back".
		return this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
	}

	/**
	 * Getter for the camera index
	 * @return Integer The underlying device camera index
	 */
	public int getCameraId() {
		return this.cameraId;
	}

	/**
	 * Getter for the camera object
	 * @return Camera The underlying device camera
	 */
	public Camera getCamera() {
		return this.camera;
	}

	/**
	 * Getter for the active preview frame size
	 * @return FrameSize The current preview frame size
	 */
	public FrameSize getPreviewSize() {
		return this.previewSize;
	}
	 
	/**
	 * Getter for the supported preview frame sizes
	 * @return List The list of supported preview frame sizes
	 */
	public List<FrameSize> getPreviewSizes() {
		return this.previewSizes;
	}

	/**
	 * Getter the camera state
	 * @return Boolean True if the camera is activated
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Getter for the torch availability
	 * @return Boolean True if this camera has a torch
	 */
	public boolean hasTorch() {
		return this.torchSupported;
	}

	/**
	 * Getter for the current torch state
	 * @return Boolean True if the torch is currently on
	 */
	public boolean isTorchOn() {
		// Reads the live flash mode from the camera, so it reflects changes made outside this
		// class.
		return (this.camera != null && this.torchSupported) ? this.camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) : false;
	}
	
	/**
	 * Getter for the auto focus availability
	 * @return Boolean True if auto focus is available on this camera
	 */
	public boolean isAutoFocusSupported() {
	    return this.autoFocusSupported;
	}
	
	/**
	 * Getter for the continuous focus availability
	 * @return Boolean True if continuous focus is available on this camera
	 */
	public boolean isContinuousFocusSupported() {
	    return this.continuousFocusSupported;
	}
	
	/**
	 * Getter for the focusing state
	 * @return Boolean True if the camera is currently focusing
	 */
	public boolean isFocusing() {
	    return this.focusing;
	}
	
	/**
	 * Getter for the continuous focus state
	 * @return Boolean True if continuous focus is enabled on this camera
	 */
	public boolean isContinuousFocusEnabled() {
	    return this.continuousFocusEnabled;
	}
	
	/**
	 * Activates the camera for use
	 * @param context The OS component context
	 * @param targetWidth The target preview width
	 * @param targetHeight The target preview height
	 * @param targetFps The target frame rate for preview frames
	 * @return boolean True if the activation was successful
	 */
	public boolean activate(final Context context, final int targetWidth, final int targetHeight, final int targetFps) {
		// save the context
		this.context = context;
		
		// initialize focus and fps value
		this.focusing = false;
		// Focus state is cleared before opening so a failed activation leaves no stale focusing
		// flag.
		this.continuousFocusEnabled = false;

		// collect the camera parameters
		FrameSize tmpPreviewSize = null;
		// Any failure below is logged and swallowed; the caller learns of it only through the
		// false return.
		try {
	        // find the matching preview frame size to use
	        tmpPreviewSize = this.findPreviewSize(targetWidth, targetHeight);

	        // get the underlying device camera
	        this.camera = Camera.open(this.cameraId);
	        // refresh the orientation
			this.updateOrientation();
	        // get the current preview parameters
	        final Camera.Parameters cameraParams = this.camera.getParameters();

	        // set the preview frame size as indicated
	        cameraParams.setPreviewSize(tmpPreviewSize.getWidth(), tmpPreviewSize.getHeight());

	        // refresh the target fps and set the preview fps range as indicated
	        final int[] range = this.chooseFpsRange(targetFps * 1000);
	        // chooseFpsRange returns null when no ranges are known, which throws here and falls
	        // into the catch, releasing the camera.
	        cameraParams.setPreviewFpsRange(range[0], range[1]);

	        // if continuous focus mode is supported enable it
	        if (this.continuousFocusSupported) {
	        	// Continuous video focus is enabled by default whenever the camera supports it.
	        	cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	        }
	        
	        // hint that the camera will be used for video recording
	        cameraParams.setRecordingHint(true);

	        // apply the updated parameters to the underlying camera object
            this.camera.setParameters(cameraParams);

	        // update the device variables
		    this.previewSize = tmpPreviewSize;
		    // Stored in thousandths of a frame per second, as setPreviewFps does.
		    this.targetFps = targetFps * 1000;
		    // Mirrors the focus mode actually written to the parameters above.
		    this.continuousFocusEnabled = this.continuousFocusSupported;
		    // refresh the torch state
		    if (this.hasTorch()) {
		        // Runs after setParameters so the torch state is re-applied on top of the new
		        // parameters.
		        this.refreshTorch();
		    }
		    
		    // log an event
		    Log2.logEventMessage("CAMERA_ACTIVATED", this.toString().toUpperCase());
		} catch (final Exception e) {
			// Release on failure so the camera id can be opened again on a later attempt.
			if (this.camera != null) {
				this.camera.release();
			}
			// reset the device variables
			this.camera = null;
			this.previewSize = null;
			this.targetFps = -1;
			
			// log the error and swallow exception;
			Log2.error(this.logTag, "Exception occurred activating the " + this.toString() + " camera", e);
		} 

		// Active is true only when every step above succeeded and the camera stayed open.
		this.active = (this.camera != null ? true : false);
		return this.active;
	}

	/**
	 * Refreshes the target display orientation
	 * @return The applied display orientation, or -1 if there is no active camera
	 */
	public int updateOrientation() {
		// -1 signals that no camera is open and nothing was applied.
		int displayOrientation = -1;
		if (this.camera != null) {
			displayOrientation = this.applyDisplayOrientation(this.getDisplayRotation());
			// Recorded alongside the display orientation so both come from the same moment.
			this.orientationMode = this.getConfigOrientation();
		}
		return displayOrientation;
	}

	/**
	 * Fetches the current configuration orientation
	 * @return int The orientation mode: Landscape = 1, Portrait = 2
	 */
	public int getConfigOrientation() {
		// Requires activate to have set the context; after release the context is null.
		return (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1 : 2;
	}

	/**
	 * Determines the current position of the display
	 * @return int the rotation angel of the display in degrees
	 */
	public int getDisplayRotation() {
		// Any rotation value outside the four constants leaves the result at 0 degrees.
		int degreeRotation = 0;
		final WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();	

		switch (display.getRotation()) {
			case Surface.ROTATION_0: degreeRotation = 0; break;
			case Surface.ROTATION_90: degreeRotation = 90; break;
			case Surface.ROTATION_180: degreeRotation = 180; break;
			case Surface.ROTATION_270: degreeRotation = 270; break;
		}
		return degreeRotation;
	}

	/**
	 * Sets the current display orientation
	 * @param degreeRotation The rotation angle in degrees
	 * @return The resolved orientation
	 */
	public int applyDisplayOrientation(final int degreeRotation) {
		int displayOrientation = -1;
		
		if (this.camera != null) {
			final Camera.CameraInfo info = new Camera.CameraInfo();
			// Sensor mounting orientation comes from the OS each call, not from a cached value.
			Camera.getCameraInfo(this.cameraId, info);

			int result = 0;
			if (this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example: sensor 270, display 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
				result = (info.orientation + degreeRotation) % 360;
				// Front camera previews are mirrored, so the angle is reversed to keep the image
				// upright.
				result = (360 - result) % 360;  // compensate the mirror
			} else {  // back-facing
			    // Example: sensor 90, display 270 gives (90-270+360)%360 = 180; adding 360 keeps
			    // the value non-negative.
			    result = (info.orientation - degreeRotation + 360) % 360;
			}
			this.camera.setDisplayOrientation(result);

			displayOrientation = result;
		}

		return displayOrientation;
	}

	/**
	 * Releases the underlying camera resources
	 */
	public void release() {
		// Marked inactive first so callers see the camera as unusable even if release below
		// throws.
		this.active = false;
		if (this.camera != null) {
			// turn off the torch as required
			this.disableTorch();
			
		    // release the camera
			try {
				// Preview is stopped before release so no frames are delivered to a released
				// camera.
				this.camera.stopPreview();
				this.camera.release();
			} catch (final Exception e) {
			    Log2.error(this.logTag, "An exception occurred releasing the camera", e);
			} finally {
				// Always cleared, even if release threw, so the instance can be activated again.
				this.camera = null;
				this.continuousFocusEnabled = false;
				this.focusing = false;
				this.context = null;
			}
		}
	}
	
	/**
	 * Toggles the torch state
	 * @return Boolean True if the torch is on after the toggle, false if not
	 */
	public boolean toggleTorch() {
		// Stays false when there is no camera or no torch, so the result is false in those cases.
		boolean torchOn = false;
		
		if (this.camera != null && this.torchSupported) {
			// acquire the current camera parameters
			final Camera.Parameters cameraParams = this.camera.getParameters();
			// toggle the torch based on the current state 
			if (cameraParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				// The already fetched parameters are passed in to avoid a second read.
				this.applyTorchOff(cameraParams);
			} else {
				this.applyTorchOn(cameraParams);
				torchOn = true;
			}
		}

		return torchOn;
	}

	/**
	 * Ensures the current torch state is applied
	 */
	public void refreshTorch() {
		// Re-applies the mode the camera currently reports; a camera without a torch is left
		// untouched.
		if (this.torchSupported) {
			if (this.isTorchOn()) {
				this.enableTorch();
			} else {
				this.disableTorch();
			}
		}
	}
	
	/**
	 * Applies focus at the given coordinate
	 * @param x The target x coordinate
	 * @param y The target y coordinate
	 */
	public void focusAt(float x, float y) {
	    // Ignored while a previous focus is still running, so touches cannot stack autoFocus
	    // calls.
	    if (this.camera != null && !this.focusing && this.autoFocusSupported) {
            // stop any current continuous focus operation
            this.camera.cancelAutoFocus();

            // Touch coordinates are assumed to be in preview pixel space, matching this preview
            // size.
            final Camera.Parameters cameraParams = this.camera.getParameters();
            final Camera.Size cameraSize = cameraParams.getPreviewSize();
            
            // Cameras that accept no focus areas get no focus change at all.
            if(cameraParams.getMaxNumFocusAreas() > 0) {
                // customize the rectangle to be used for metering
                final Rect focusRect = new Rect((int)(x - 100), (int)(y - 100), (int)(x + 100), (int)(y + 100));
    
                // convert the rect to an area of acceptable values
                final Rect meteringArea = new Rect(Math.max(focusRect.left * 2000 / cameraSize.width - 1000, -900), 
                                                        Math.max(focusRect.top * 2000 / cameraSize.height - 1000, -900), 
                                                        Math.min(focusRect.right * 2000 / cameraSize.width - 1000, 900), 
                                                        Math.min(focusRect.bottom * 2000 / cameraSize.height - 1000, 900));
    
                // create a metering area entity
                final List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
                // Weight 1000 is the highest allowed area weight.
                focusArea.add(new Camera.Area(meteringArea, 1000));

                // stop any continuous focus operation
                this.continuousFocusEnabled = false;
                
                // collect the updated camera parameters
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // Setting auto mode turns continuous focus off, which is why the enabled flag was
                // cleared above.
                cameraParams.setFocusAreas(focusArea);
                // The same rectangle is used for exposure metering only when the camera supports
                // metering areas.
                if(cameraParams.getMaxNumMeteringAreas() > 0) {
                    cameraParams.setMeteringAreas(focusArea);
                }
    
                // focusing is set before autoFocus so a touch during the callback delay is
                // ignored.
                try {
                    // apply the new auto focus parameters to the camera
                    this.camera.setParameters(cameraParams);
                    // start the auto focus operation
                    this.focusing = true;
                    // The callback runs later and only clears the flag; the focus result is not
                    // used.
                    this.camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(final boolean success, final Camera cam) {
                            // indicate that we are no longer focusing
                            focusing = false;
                        }
                    });
                } catch (final Exception e) {
                    // Clears the flag so a failed start does not block all later focus requests.
                    this.focusing = false;
                    Log2.error(this.logTag, "Exception setting focus: " + e.getMessage());
                    e.printStackTrace();
                }
            } 
	    }
	}
	
	/**
	 * Enables/disables continuous focus mode
	 */
	public void setContinuousFocus(boolean isContinuousFocusEnabled) {
        // Does nothing without an open camera or continuous video focus support.
        if (this.camera != null && this.continuousFocusSupported) {
            this.continuousFocusEnabled = isContinuousFocusEnabled;
            
            // stop any current auto focus operation
            if(this.autoFocusSupported) {
                // cancelAutoFocus is only issued on cameras that report auto focus support.
                this.camera.cancelAutoFocus();
            }
            this.focusing = false;
            
            final Camera.Parameters cameraParams = this.camera.getParameters();
            // Turning continuous focus off falls back to infinity focus, or to auto focus on a
            // camera without infinity focus.
            final String fixedFocusMode = cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY) ? Camera.Parameters.FOCUS_MODE_INFINITY : Camera.Parameters.FOCUS_MODE_AUTO;
            cameraParams.setFocusMode(this.continuousFocusEnabled ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : fixedFocusMode);
            
            // update the camera configuration
            this.camera.setParameters(cameraParams);
        }
	}
	
	/**
	 * Selects a preview size which is closest to the values provided
	 * @param targetWidth The target width for the preview
	 * @param targetHeight The target height for the preview
	 * @return FrameSize The preview size selected
	 */
	public FrameSize selectPreviewSize(final int targetWidth, final int targetHeight) {
		// select the proper preview resolution
		this.previewSize = FrameSize.find(targetWidth, targetHeight, this.previewSizes);

		// update the underlying camera if active				
		if (this.camera != null) {
			// Applied straight to the open camera; the new size takes effect through
			// setParameters.
			final Camera.Parameters cameraParams = this.camera.getParameters();
			cameraParams.setPreviewSize(this.previewSize.getWidth(), this.previewSize.getHeight());
			this.camera.setParameters(cameraParams);
		}

		// return the selected preview size
		return this.previewSize;
	}

	/**
	 * Finds a preview size which is closest to the values provided
	 * @param targetWidth The target width for the preview
	 * @param targetHeight The target height for the preview
	 * @return FrameSize The preview size selected
	 */
	public FrameSize findPreviewSize(final int targetWidth, final int targetHeight) {
		// find the requested preview size
		return FrameSize.find(targetWidth, targetHeight, this.previewSizes);
	}

	/**
	 * Allows changing the preview frame rate
	 * @param targetFps The target frame rate for the preview
	 */
	public void setPreviewFps(final int targetFps) {
		// set the target fps
		this.targetFps = targetFps * 1000;

		// do we have a device camera
		if (this.camera != null) {
			// halt the preview capture
			this.camera.stopPreview();
			
			// refresh the fps settings on the camera object
			final Camera.Parameters cameraParams = this.camera.getParameters();
			// The stored target is in thousandths of a frame per second, e.g. 30 becomes 30000,
			// which is how the OS reports ranges.
			final int[] range = this.chooseFpsRange(this.targetFps);
	        cameraParams.setPreviewFpsRange(range[0], range[1]);
	        
	        // update the camera configuration
	        this.camera.setParameters(cameraParams);

	        // resume the preview capture
			this.camera.startPreview();
		}
	}

	/**
	 * Chooses the fps range matching the target, falling back to the widest range
	 * @param targetFps The target frame rate
	 * @return The chosen fps range or null if no ranges are supported
	 */
	private int[] chooseFpsRange(final int targetFps) {
		// collect the target fps range
		int[] range = null;
		
		// determine if their are any supported fps ranges
		if (this.fpsRanges != null && !this.fpsRanges.isEmpty()) {
			// find the requested fps range
			range = this.findExactFpsRange(targetFps, this.fpsRanges);
			// No exact fixed-rate range, such as {30000, 30000}, was found.
			if (range == null) {
				// determine an appropriate range to use
				range = this.findWidestFpsRange(this.fpsRanges);
			} 
		}
		// Null only when the camera reported no ranges.
		return range;
	}
	
	/**
	 * Identifies a matching fps range
	 * @param targetFps The target frame rate
	 * @param supportedFpsRanges Ranges show by the device
	 * @return A supported fps range
	 */
	private int[] findExactFpsRange(final int targetFps, final List<int[]> supportedFpsRanges) {	
		// collect the requested fps range
		int[] range = null;
		
		// process each supported range looking for a range matching the requested fps
		for (int i = 0; i < supportedFpsRanges.size(); i++) {
			final int[] supportedRange = supportedFpsRanges.get(i);
			// Only a range whose minimum and maximum both equal the target counts as a match.
			if (supportedRange[0] == targetFps && supportedRange[1] == targetFps) {
				// Returns a copy so the caller cannot modify the stored range.
				range = new int[] {supportedRange[0], supportedRange[1]};
				break;
			}
		}
		return range;
	}
		
	/**
	 * Finds the widest fps range
	 * @param fpsRanges The list of all supported fps ranges
	 * @return The widest fps range
	 */
	private int[] findWidestFpsRange(final List<int[]> fpsRanges) {
		int maxRange = -1;
		int maxRangeIndex = -1;
		
		for (int i = 0; i < fpsRanges.size(); i++) {
			final int[] range = fpsRanges.get(i);
			if (range != null && range.length == 2) {
				// Width of the range, e.g. {15000, 30000} gives 15000; ties keep the first one
				// found.
				final int curRange = range[1] - range[0];
				if (curRange > maxRange) {
					maxRange = curRange;
					maxRangeIndex = i;
				}
			}
		}

		// maxRangeIndex is -1 when no entry had two values, which yields null.
		return fpsRanges.size() >= maxRangeIndex && maxRangeIndex >= 0 ? new int[] {fpsRanges.get(maxRangeIndex)[0], fpsRanges.get(maxRangeIndex)[1]} : null;
	}

	/**
	 * Transforms an OS specific list of frame sizes into our cleaner format
	 * @param sizes Frame sizes in OS format
	 * @return A list of frame sizes in our format
	 */
	private List<FrameSize> convertSizes(final List<Camera.Size> sizes) {
		// convert the sizes into our type
		List<FrameSize> frameSizes = null;
		// Null and empty inputs both give null rather than an empty list.
		if (sizes != null && !sizes.isEmpty()) {
			frameSizes = new ArrayList<FrameSize>(sizes.size());
			for (final Camera.Size size : sizes) {
				frameSizes.add(new FrameSize(size.width, size.height));
			}
			// Sorted in FrameSize order; the constructor takes the last entry as the default
			// preview size.
			Collections.sort(frameSizes);
		}
		return frameSizes;
	}

	/**
	 * Determine if torch is supported on the indicated device
	 * @param cameraParams The camera parameters
	 * @return Boolean True if torch is supported
	 */
	private boolean supportsTorch(final Camera.Parameters cameraParams) {
		// Only torch mode counts; cameras with other flash modes but no torch report false.
		boolean torchSupported = false;
		
		// collect the supported flash modes
		final List<String> flashModes = cameraParams.getSupportedFlashModes();
		// determine if flash and torch support is present
		if (flashModes != null) {
			for (final String flashMode : flashModes) {
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					torchSupported = true;
					break;
				}
			}
		}

		return torchSupported;
	}

	/**
	 * Programmatically turns the torch on
	 * @param cameraParams The current camera parameters or null to re-acquire
	 */
	private void applyTorchOn(Camera.Parameters cameraParams) {
		// ensure the camera object is valid and has a flash
		if (this.camera != null && this.torchSupported) {
			// collect the current camera parameters if none were provided
			cameraParams = (cameraParams != null) ? cameraParams : this.camera.getParameters();
			
			// attempt to apply the torch
			try {
				// set the flash mode as torch and update the camera configuration
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				this.camera.setParameters(cameraParams);
				// log an event
	            Log2.logEventMessage(this.logTag, "FLAME_ON");
			} catch (final Exception e) {
			    Log2.error(this.logTag, "An exception occurred turning on the torch", e);
			    // Unlike turning the torch off, a failure here is propagated to the caller.
			    throw new RuntimeException("An error occurred turning on the torch", e);
			} 
		}
	}

	/**
	 * Turns the torch on
	 */
	private void enableTorch() {
		// Null makes applyTorchOn read fresh parameters from the camera.
		this.applyTorchOn(null);
	}
	
	/**
	 * Programmatically turns the torch off
	 */
	private void applyTorchOff(Camera.Parameters cameraParams) {
		// ensure the camera object is valid and has a flash
		if (this.camera != null && this.torchSupported) {
			// collect the current camera parameters if none were provided
			cameraParams = (cameraParams != null) ? cameraParams : this.camera.getParameters();
			
			try {
				// set the flash mode off and update the camera configuration
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				// A failure to turn the torch off is logged only, so release can continue.
				this.camera.setParameters(cameraParams);
				// log an event
	            Log2.logEventMessage(this.logTag, "FLAME_OFF");
			} catch (final Exception e) {
			    Log2.error(this.logTag, "An exception occurred turning off the torch", e);
			}
		}
	}

	/**
	 * Turns the torch off
	 */
	private void disableTorch() {
		// Null makes applyTorchOff read fresh parameters from the camera.
		this.applyTorchOff(null);
	}
}
