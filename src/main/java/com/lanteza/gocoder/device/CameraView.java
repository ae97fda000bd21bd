package com.lanteza.gocoder.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanteza.gocoder.broadcast.BroadcastSink;
import com.lanteza.gocoder.broadcast.VideoSink;
import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.capture.VideoRecorder;
import com.lanteza.gocoder.util.FrameSize;

import java.io.IOException;

/**
 * Camera preview view that draws only when the camera delivers a frame. Every renderer change is
 * passed through queueEvent so it runs on the GL thread, in call order.
 */
public class CameraView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener,  VideoRecorder {
	private final String tag = getClass().getName();
	
	// Handler passed to the renderer, cleared on release
	private CameraViewHandler viewHandler;
	
	// Active camera session
	private CameraDevice session;
	
	// OpenGL renderer of this view
	CameraRenderer renderer;

	// Camera id passed when activating the session
	private int cameraId;
	
	// Current display orientation
	int displayOrientation;
	
	// Current surface width (also read on the GL thread)
	int width;
	
	// Current surface height (also read on the GL thread)
	int height;
	
	// Is orientation locked so it is not rotated with the device
	private boolean orientationLocked;
	
	// Whether rendering and encoding were started (set on the GL thread)
	boolean ready;	
	
	private Context context;
	private FrameListener frameListener;
	private boolean enabled;
	
	/**
	 * Creates a {@link CameraView} instance.
	 * 
	 * @param context of the current {@link Activity} used to render and lock the device orientation
	 */
	public CameraView(Context context) {
		super(context);
		initialize(context);
	}
	
	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context) {
		this.context = context;
		session = null;
		// -1 marks width, height and orientation as not yet known.
		width = -1;
		height = -1;
		displayOrientation = -1;
		orientationLocked = true;
		ready = false;
		// The GL ES version must be chosen before setRenderer, or the default context is created.
		setEGLContextClientVersion(2);
		viewHandler = new CameraViewHandler(this);
		renderer = new CameraRenderer(viewHandler);
		frameListener = null;
		setRenderer(renderer);
		// Must follow setRenderer. Nothing is drawn until requestRender, which onFrameAvailable
		// calls once per camera frame.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	@Override
	public void onPause() {
		// Queued before super.onPause() so the GL thread can still run the renderer's pause.
		queueEvent(new Runnable(){
			public void run() {				
				renderer.pause();
			}});
		super.onPause();
	}

	@Override
	public void onResume() {
		// The GL thread is resumed first, then the stored size is pushed to the renderer again.
		super.onResume();
		context = getContext();
		queueEvent(new Runnable(){
			public void run() {
				renderer.setViewSize(width,height);
			}	
		});		
	}
	
	/**
	 * Release this view's resources
	 */
	public void release()
	{
		// The camera session is closed before the handler drops its reference to this view.
		closeSession();
		viewHandler.clearView();
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		requestRender();
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Set whether the view can be used for video encoding or rendering
	 * 
	 * @param enabled - true if the view can be used
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Whether video capture and rendering is running
	 * 
	 * @return - true if ready to render/encode video
	 */
	@Override
	public boolean isRecording() {
		return ready;
	}
	
	/**
	 * Attaches a {@link VideoSink} instance which video frames will be pushed into.
	 * This will start the video rendering and encoding process.
	 * 
	 * @param sink - {@link VideoSink} instance which frame data is pushed into.
	 */
	@Override
	public void start(final BroadcastSink sink, final CaptureSettings settings, final Handler handler) {
		// The orientation lock is applied on the caller's thread. The sink, settings and encoding
		// are set on the GL thread, so isRecording() stays false until they are in place.
		enabled = true;
		applyOrientation(orientationLocked);
		queueEvent(new Runnable(){
			public void run() {				
				// The sink must also implement VideoSink, or the cast fails on the GL thread.
				renderer.setVideoSink((VideoSink)sink);
				renderer.setCaptureSettings(settings);
				renderer.setHandler(handler);
				renderer.setEncoding(true);
				ready = true;
			}});
	}
	
	/**
	 * Stops video rendering and encoding.
	 */
	@Override
	public void stop() {
		queueEvent(new Runnable(){
			public void run() {				
				renderer.setEncoding(false);
			}});

		// Always unlocks the orientation on stop, whatever setOrientationLocked chose.
		applyOrientation(false);
		if(session != null)
			session.updateOrientation();
		ready = false;
	}	
	
	/**
	 * Configures the camera used by the renderer and sets the frame listener.
	 * 
	 * @param cameraId of the camera to use
	 */
	public void configureCamera(final int cameraId, final int width, final int height, final boolean mirrored, final FrameListener frameListener)
	{
		// The listener takes effect at once; the camera settings only when the GL thread runs the
		// event.
		this.frameListener = frameListener;
		queueEvent(new Runnable(){
			public void run() {
				renderer.configureCamera(cameraId, width, height, mirrored);
			}});
	}

	/**
	 * Returns the preview size of the current session.
	 * 
	 * @return - {@link FrameSize} of the preview, or null if there is no session
	 */
	public FrameSize getVideoSize() {
		
		return (session != null) ? session.getPreviewSize() : null;
	}
	
	/**
	 * Opens a camera using the provided {@link CameraDevice}.
	 * 
	 * @param cameraSession - {@link CameraDevice} instance to open.
	 * 
	 * @param width - view width
	 * 
	 * @param height - view height
	 * 
	 * @param cameraId - id of the camera to activate
	 */
	public boolean openCamera(CameraDevice cameraSession, int width, int height, int cameraId) {
		closeSession();
		session = cameraSession;
		this.width = width;
		this.height = height;
		this.cameraId = cameraId;

		queueEvent(new Runnable(){
			public void run() {
				renderer.setViewSize(CameraView.this.width, CameraView.this.height);
			}});
		
		// Without a surface texture the preview cannot start yet. It is started later by
		// attachSurfaceTexture, so the open still counts as successful.
		if(renderer.getSurfaceTexture() == null)
		{
			return true;
		}

		return tryStartPreview();
	}
	
	/**
	 * Closes any active camera session.
	 */
	public void closeSession() {
		// Only a session that holds a camera is stopped and released; any other session is just
		// dropped.
		if(session != null && session.getCamera() != null) {
			session.getCamera().stopPreview();
			session.release();
		}
		
		session = null;
	}
	
	/**
	 * Set the preview width/height of the current session.
	 * 
	 * @param width in pixels of the view
	 * 
	 * @param height in pixels of the view
	 */
	public void setPreviewSize(int width, int height) {
		
		this.width = width;
		this.height = height;
		// The preview is stopped before the size changes and restarted by startPreview at the new
		// size.
		if(session != null && session.getCamera() != null)
			session.getCamera().stopPreview();
		queueEvent(new Runnable(){
			public void run() {
				renderer.setViewSize(CameraView.this.width, CameraView.this.height);
			}});
		// A session that holds no camera yet takes the new size when it activates.
		if(session != null && session.getCamera() != null) {
			session.selectPreviewSize(this.width, this.height);
			startPreview();
		}
	}
	
	private boolean tryStartPreview()  {
		// The preview starts only if the session activates with the current size and camera id.
		if(session != null && session.activate(context, width, height, cameraId)) {
			startPreview();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Internal method used to start the preview once the renderer's
	 * surface texture is available.
	 */
	private void startPreview() {
		// Does nothing until both a session and the renderer's surface texture exist.
		if(session != null && renderer.getSurfaceTexture() != null) {
			try {
				session.selectPreviewSize(this.width, this.height);
				session.getCamera().setPreviewTexture(renderer.getSurfaceTexture());
				session.getCamera().startPreview();
			}
			catch(IOException e) {
				// An IOException from setPreviewTexture is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}
	
	public int getDisplayOrientation() {
		return this.displayOrientation;
	}
	
	/**
	 * Sets the display orientation passed to the renderer.
	 * 
	 * @param displayOrientation to render to
	 */
	public void setDisplayOrientation(int displayOrientation) {
		this.displayOrientation = displayOrientation;
		queueEvent(new Runnable() {
			public void run() {
				renderer.setDisplayOrientation(CameraView.this.displayOrientation);
			}});
		// The camera follows the display while not streaming, or while streaming with the
		// orientation unlocked.
		if(session != null && (!ready || !orientationLocked))
			session.updateOrientation();

	}

	/**
	 * Whether the activity orientation is locked while video is captured
	 * 
	 * @param orientationLocked - whether the orientation is locked
	 */
	public void setOrientationLocked(boolean orientationLocked) {
		this.orientationLocked = orientationLocked;
	}

	/**
	 * Locks the activity to the current display rotation, or unlocks it
	 */
	private void applyOrientation(boolean orientationLocked) {
		
		// UNSPECIFIED lets the activity rotate freely again.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		if(orientationLocked) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// Pins the activity to its current rotation, e.g. ROTATION_90 becomes LANDSCAPE. The
			// context must be an Activity.
			switch(display.getRotation())
			{
			case Surface.ROTATION_0: 
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;

			case Surface.ROTATION_90: 
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;

			case Surface.ROTATION_270: 
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;

			case Surface.ROTATION_180: 
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
			}
		}

		((Activity)context).setRequestedOrientation(orientation);
	}	

	/**
	 * Each new texture frame triggers a render, then the preview is started if a session is
	 * waiting.
	 */
	void attachSurfaceTexture(SurfaceTexture surfaceTexture) {
		surfaceTexture.setOnFrameAvailableListener(this);
		tryStartPreview();
	}
	
	void dispatchFrame(CapturedFrame frame)
	{
		// Frames are dropped when no listener is set.
		if(frameListener != null)
			frameListener.onFrame(frame);
	}
	

}
