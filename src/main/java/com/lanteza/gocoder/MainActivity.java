package com.lanteza.gocoder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteza.gocoder.broadcast.BroadcastManager;
import com.lanteza.gocoder.broadcast.ConnectionSettings;
import com.lanteza.gocoder.broadcast.StatusListener;
import com.lanteza.gocoder.broadcast.WowzaPublisher;
import com.lanteza.gocoder.capture.CaptureListener;
import com.lanteza.gocoder.capture.CaptureManager;
import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.device.AacAudioEncoder;
import com.lanteza.gocoder.device.CameraDevice;
import com.lanteza.gocoder.device.CameraView;
import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.widget.AudioMeter;
import com.lanteza.gocoder.widget.FocusIndicator;
import com.lanteza.gocoder.widget.RecordingTimer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera screen: the preview, the broadcast controls and the way into the settings dialogs.
 */
public class MainActivity extends FragmentActivity implements StatusListener, CaptureListener {
	/**
	 * The runtime class name, used as the log tag.
	 */
	private final String logTag = this.getClass().getName();

	/** The camera in use, or null when none could be opened */
	CameraDevice activeCamera = null;

	/** Marks the point of the preview that was tapped to focus */
	FocusIndicator focusIndicator;

	/** The activity themed for toasts */
	Context themedContext;

	private GoCoderSettings settings;
	private CameraView cameraView;
	private RecordingTimer recordingTimer;
	private AudioMeter audioMeter;
	private TextView statusText;
	private Button broadcastButton;
	private Button switchCameraButton;
	private Button torchButton;
	private View helpScreen;
	private GestureDetector gestureDetector;

	/**
	 * The manager sends to the publisher sink and reports its status back here through
	 * StatusListener.
	 */
	private BroadcastManager broadcastManager;
	private WowzaPublisher publisher;
	private CaptureManager captureManager;
	private AacAudioEncoder audioEncoder;

	/** Starting and stopping wait for the server, so they run in order on their own thread */
	private final ExecutorService broadcastThread = Executors.newSingleThreadExecutor();

	/** Whether the user has started a broadcast that was not stopped since */
	private boolean broadcasting = false;

	/** Whether to start broadcasting once the camera is open, as a launch from a URL asks */
	private boolean autoStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		themedContext = new ContextThemeWrapper(this, R.style.AppTheme);

		cameraView = (CameraView) findViewById(R.id.cameraView);
		focusIndicator = (FocusIndicator) findViewById(R.id.focusIndicator);
		recordingTimer = (RecordingTimer) findViewById(R.id.recordingTimer);
		audioMeter = (AudioMeter) findViewById(R.id.audioMeter);
		statusText = (TextView) findViewById(R.id.statusText);
		broadcastButton = (Button) findViewById(R.id.broadcastButton);
		switchCameraButton = (Button) findViewById(R.id.switchCameraButton);
		torchButton = (Button) findViewById(R.id.torchButton);
		helpScreen = findViewById(R.id.helpScreen);

		// The publisher receives what the camera view and the audio encoder capture
		publisher = new WowzaPublisher();
		broadcastManager = new BroadcastManager();
		broadcastManager.addSink(publisher);
		broadcastManager.addListener(this);

		audioEncoder = new AacAudioEncoder();
		// The camera view records video and the encoder records audio; this activity hears capture
		// events through CaptureListener.
		captureManager = new CaptureManager();
		captureManager.setVideoRecorder(cameraView);
		captureManager.setAudioRecorder(audioEncoder);
		captureManager.addListener(this);
		// The meter is given the same encoder that records the audio.
		audioMeter.setCaptureDevice(audioEncoder);

		gestureDetector = new GestureDetector(this, new PreviewGestureListener(this));
		cameraView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Returns whether the detector handled the event, so unhandled touches still reach
				// the view.
				return gestureDetector.onTouchEvent(event);
			}
		});

		// A launch with the autoStart extra starts broadcasting in onResume once the camera opens.
		readAutoStart(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current; the flag is read again so a new launch can ask for an
		// auto start.
		setIntent(intent);
		readAutoStart(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with endSession in onStop.
		Log2.startSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraView.onResume();

		// The settings may have changed while this screen was away, e.g. by a launch from a URL
		settings = new GoCoderSettings(this);
		// The flag is cleared only when the camera opened; after a failed open it waits for the
		// next resume.
		if (openCamera(settings.getCameraId()) && autoStart) {
			// Cleared before starting so a later resume does not start a second broadcast.
			autoStart = false;
			startBroadcast();
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen ends a running broadcast
		if (broadcasting)
			stopBroadcast();

		// The session is closed and activeCamera cleared; onResume opens the saved camera again.
		cameraView.onPause();
		cameraView.closeSession();
		activeCamera = null;
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log2.endSession(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Start or stop tasks already queued still run; shutdown only refuses new ones.
		broadcastThread.shutdown();
		super.onDestroy();
	}

	/**
	 * Returns the camera in use, or null
	 */
	public CameraDevice getActiveCamera() {
		return activeCamera;
	}

	private void readAutoStart(Intent intent) {
		// No intent or no extra means no auto start; a new intent without the extra turns the flag
		// off.
		autoStart = (intent != null && intent.getBooleanExtra("autoStart", false));
	}

	/**
	 * Opens the camera with the given id in the preview. The camera controls are shown only where
	 * they apply, and a device without a usable camera gets a message.
	 *
	 * @return If the camera was opened
	 */
	private boolean openCamera(int cameraId) {
		// Cleared first so a failed open leaves no camera from before.
		activeCamera = null;
		try {
			// With no cameras the constructor is not tried and activeCamera stays null.
			if (CameraDevice.getNumberOfCameras() > 0)
				activeCamera = new CameraDevice(cameraId);
		} catch (RuntimeException e) {
			// An open failure is logged and then handled like a device without a camera.
			Log2.error(logTag, "openCamera", "The camera " + cameraId + " could not be opened", e);
		}

		// Shown only with two or more cameras to cycle through.
		switchCameraButton.setVisibility(CameraDevice.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		torchButton.setVisibility(activeCamera != null && activeCamera.hasTorch() ? View.VISIBLE : View.GONE);

		if (activeCamera == null) {
			statusText.setText(R.string.noCamera);
			return false;
		}

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The result decides whether onResume goes on to an auto start.
		return cameraView.openCamera(activeCamera, displayMetrics.widthPixels, displayMetrics.heightPixels, cameraId);
	}

	/**
	 * Applies the saved settings to the publisher and the capture, then connects and, once
	 * connected, starts capturing into the broadcast.
	 */
	private void startBroadcast() {
		// Reloaded so changes from the settings dialogs apply to this broadcast.
		settings = new GoCoderSettings(this);

		ConnectionSettings connection = publisher.getSettings();
		connection.setHost(settings.getHost());
		connection.setPort(settings.getPort());
		connection.setSecure(settings.isSecure());
		connection.setAppName(settings.getApplication());
		connection.setStreamName(settings.getStreamName());
		connection.setUsername(settings.getUserName());
		connection.setPassword(settings.getPassword());

		// Final because the task on the broadcast thread reads it.
		final CaptureSettings capture = captureManager.getSettings();
		VideoSize frameSize = settings.getStreamParameters();
		capture.setVideoWidth(frameSize.width);
		capture.setVideoHeight(frameSize.height);
		capture.setVideoFrameRate(settings.getVideoFrameRate());
		capture.setVideoBitrate(settings.getVideoBitRate());
		capture.setVideoKeyFrameInterval(settings.getKeyFrameInterval());
		capture.setAudioSampleRate(settings.getAudioSampleRate());
		capture.setAudioBitrate(settings.getAudioBitRate());
		capture.setAudioChannels(settings.getAudioChannels());
		capture.setVideoEnabled(settings.getVideoEnable());
		capture.setAudioEnabled(settings.getAudioEnable());
		cameraView.setOrientationLocked(settings.getLockStreamRotation());

		// Set before the task runs, so a stop or error while connecting finds a broadcast to end,
		// and onConnected knows to capture.
		broadcasting = true;
		broadcastButton.setText(R.string.stop);
		broadcastThread.execute(new Runnable() {
			public void run() {
				// Runs on the single broadcast thread, so the wait for the server stays off the UI
				// thread and a later stop always runs after this start.
				broadcastManager.start(capture);
			}
		});
	}

	/**
	 * Stops the capture and closes the broadcast.
	 */
	private void stopBroadcast() {
		// Cleared first so an onConnected arriving afterwards does not start capture.
		broadcasting = false;
		broadcastButton.setText(R.string.start);
		// Capture stops at once on the UI thread; closing the broadcast waits behind any pending
		// start.
		captureManager.stop();
		broadcastThread.execute(new Runnable() {
			public void run() {
				// Checked on the broadcast thread, after any queued start has finished.
				if (broadcastManager.isRunning())
					broadcastManager.stop();
			}
		});
	}

	public void toggleBroadcast(View view) {
		if (broadcasting)
			stopBroadcast();
		else
			startBroadcast();
	}

	public void showConnectSettings(View view) {
		new ConnectSettingsDialog().show(getSupportFragmentManager(), "connect_settings");
	}

	public void showOptions(View view) {
		new OptionsDialog().show(getSupportFragmentManager(), "options_dialog");
	}

	/**
	 * Sends the sharing message and URL through Android's share sheet.
	 */
	public void share(View view) {
		GoCoderSettings sharing = new GoCoderSettings(this);
		String message = sharing.getSharingMessage() + " " + sharing.getSharingURL();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Trimmed so an empty message or URL leaves no stray space: "" and "url" give "url".
		intent.putExtra(Intent.EXTRA_TEXT, message.trim());
		startActivity(Intent.createChooser(intent, getString(R.string.shareTitle)));
	}

	/**
	 * Opens the next camera and saves it as the camera to use.
	 */
	public void switchCamera(View view) {
		// Cycles through the ids and wraps, e.g. with two cameras id 1 becomes 0.
		int cameraId = (activeCamera.getCameraId() + 1) % CameraDevice.getNumberOfCameras();
		// Saved so the next resume reopens this camera.
		settings.setCameraId(cameraId);
		settings.commitPreferences();
		openCamera(cameraId);
	}

	public void toggleTorch(View view) {
		activeCamera.toggleTorch();
	}

	/**
	 * Shows the help screen over the preview; a tap closes it.
	 *
	 * @param animated If the help screen fades in
	 */
	public void showHelpScreen(boolean animated) {
		// Animated starts transparent and fades in; otherwise the animation to 1 changes nothing.
		helpScreen.setAlpha(animated ? 0f : 1f);
		helpScreen.setVisibility(View.VISIBLE);
		helpScreen.animate().alpha(1f);
	}

	public void hideHelpScreen(View view) {
		helpScreen.setVisibility(View.GONE);
	}

	@Override
	public void onConnecting() {
		statusText.setText(R.string.statusConnecting);
	}

	@Override
	public void onConnected() {
		statusText.setText(R.string.statusConnected);
		// A broadcast stopped while it was connecting captures nothing
		if (broadcasting)
			captureManager.start(broadcastManager.getSink());
	}

	@Override
	public void onDisconnecting() {
		// The status changes once the broadcast is closed
	}

	@Override
	public void onDisconnected() {
		statusText.setText(R.string.statusDisconnected);
	}

	@Override
	public void onStarted() {
		recordingTimer.setState(16);
		audioMeter.setState(16);
	}

	@Override
	public void onStopped() {
		recordingTimer.setState(17);
		audioMeter.setState(17);
	}

	/**
	 * Shows a broadcast or capture error, and stops the broadcast it belongs to.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {
		// The themed context styles the toast.
		Toast.makeText(themedContext, errorMessage, Toast.LENGTH_LONG).show();
		// Guarded so an error arriving after a stop does not stop again.
		if (broadcasting)
			stopBroadcast();
	}
}
