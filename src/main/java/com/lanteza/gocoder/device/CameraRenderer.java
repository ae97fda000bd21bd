package com.lanteza.gocoder.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.lanteza.gocoder.broadcast.VideoSink;
import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.device.gl.EglCore;
import com.lanteza.gocoder.device.gl.EglWindowSurface;
import com.lanteza.gocoder.device.gl.TextureDrawer;
import com.lanteza.gocoder.device.gl.TextureTarget;
import com.lanteza.gocoder.device.gl.TextureType;
import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.util.CodecUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the {@link CameraView}. Draws each camera frame to the view, feeds it to an H.264
 * encoder while encoding, and hands frames to a {@link CameraViewBuffer} for snapshots.
 *
 * Everything except getSurfaceTexture runs on the GL thread.
 */
class CameraRenderer implements GLSurfaceView.Renderer {
	// logger
	private final String tag = getClass().getName();

	// capture status codes sent to the capture handler
	private static final int VIDEO_STARTED = 34;
	private static final int VIDEO_STOPPED = 35;
	private static final int VIDEO_START_ERROR = 48;

	// snapshot frames handed to the view buffer per second
	private static final int SNAPSHOT_FRAME_RATE = 4;

	// dequeue wait while draining for the end of stream, and how many empty waits end it
	private static final long END_OF_STREAM_TIMEOUT_US = 10000;
	/**
	 * With 10 ms waits, 100 empty waits give up after about one second.
	 */
	private static final int END_OF_STREAM_MAX_WAITS = 100;

	// handler of the owning view: receives the surface texture and snapshots
	private final CameraViewHandler viewHandler;

	// camera texture and the program drawing it to the view
	private volatile SurfaceTexture surfaceTexture;
	/**
	 * Made on the GL thread with the texture; null means no surface yet, or paused.
	 */
	private TextureDrawer textureDrawer;
	/**
	 * -1 marks no texture, and updateViewBuffer waits for a real id.
	 */
	private int textureId = -1;

	// view size set by the view, and the GL surface size as a fallback
	private int viewWidth = -1;
	private int viewHeight = -1;
	/**
	 * Filled by onSurfaceChanged and used until the view reports a positive size.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	// texture transforms: from the SurfaceTexture, the display rotation, and their product
	private final float[] textureMatrix = new float[16];
	private final float[] rotationMatrix = new float[16];
	/**
	 * Recomputed every frame; the encoder draws with the same matrix, so stream and view match.
	 */
	private final float[] drawMatrix = new float[16];

	// capture configuration set when encoding starts
	VideoSink videoSink;
	private CaptureSettings captureSettings;
	private Handler statusHandler;

	// whether encoding is wanted, and whether the last start attempt failed (so it is not retried
	// every frame)
	private boolean encoding = false;
	private boolean encoderStartFailed = false;

	// encoder and its input path
	MediaCodec encoder;
	/**
	 * Reused for every dequeue instead of allocated per buffer.
	 */
	MediaCodec.BufferInfo bufferInfo;
	private Surface encoderInputSurface;
	/**
	 * A separate EGL context sharing the view's, so textureId can be sampled while the encoder
	 * surface is current.
	 */
	private EglCore encoderEglCore;
	private EglWindowSurface encoderSurface;
	private TextureDrawer encoderDrawer;
	private int encoderWidth;
	/**
	 * Taken when the encoder starts, so later settings changes do not reach a running encoder.
	 */
	private int encoderHeight;

	// EGL state of the view, saved while the encoder surface is current
	private EGLDisplay savedDisplay;
	private EGLSurface savedDrawSurface;
	private EGLSurface savedReadSurface;
	private EGLContext savedContext;

	// snapshot buffer and its configuration
	private CameraViewBuffer viewBuffer;
	/**
	 * True once the buffer is set up for the current context; pause clears it.
	 */
	private boolean viewBufferReady = false;
	private int snapshotWidth = 0;
	private int snapshotHeight = 0;
	private boolean mirrored = false;
	/**
	 * 0 means no snapshot yet, so the first frame after setup is handed over at once.
	 */
	private long lastSnapshotNanos = 0;

	/**
	 * Constructor
	 *
	 * @param handler handler of the view, sent the surface texture and captured snapshots
	 */
	CameraRenderer(final CameraViewHandler handler) {
		this.viewHandler = handler;
		// Identity, so frames draw untransformed until the first frame and any rotation are set.
		Matrix.setIdentityM(this.textureMatrix, 0);
		Matrix.setIdentityM(this.rotationMatrix, 0);

		// The buffer builds a Handler in its constructor, which needs a Looper; the GL thread has
		// none, so it is made here on the view's (UI) thread.
		if (Looper.myLooper() != null) {
			this.viewBuffer = new CameraViewBuffer(handler);
		} else {
			Log2.warn(this.tag, "CameraRenderer", "no looper on the creating thread, snapshots are disabled");
		}
	}

	/**
	 * Returns the texture the camera preview draws into
	 *
	 * @return the SurfaceTexture, or null until the GL surface is created (and after pause)
	 */
	SurfaceTexture getSurfaceTexture() {
		// surfaceTexture is volatile because this is the one method called off the GL thread.
		return this.surfaceTexture;
	}

	/**
	 * Sets the size frames are drawn at in the view
	 *
	 * @param width in pixels
	 * @param height in pixels
	 */
	void setViewSize(final int width, final int height) {
		// Only a real change reconfigures the buffer.
		if (width != this.viewWidth || height != this.viewHeight) {
			this.viewWidth = width;
			this.viewHeight = height;
			// The snapshot buffer sizes its surface from the view, so it is configured again.
			this.updateViewBuffer();
		}
	}

	/**
	 * Sets the clockwise rotation applied to frames drawn to the view and the encoder
	 *
	 * @param degrees 0, 90, 180 or 270; negative values mean no rotation
	 */
	void setDisplayOrientation(final int degrees) {
		// Rotates texture coordinates about the texture centre (0.5, 0.5); rotating the sampling
		// coordinates by +degrees turns the image clockwise on screen.
		Matrix.setIdentityM(this.rotationMatrix, 0);
		if (degrees > 0) {
			// Applied right to left: move the centre to the origin, rotate, move back; at 90, (1,
			// 0.5) maps to (0.5, 1) and (0.5, 0.5) stays.
			Matrix.translateM(this.rotationMatrix, 0, 0.5f, 0.5f, 0f);
			Matrix.rotateM(this.rotationMatrix, 0, degrees, 0f, 0f, 1f);
			Matrix.translateM(this.rotationMatrix, 0, -0.5f, -0.5f, 0f);
		}
	}

	/**
	 * Sets the sink encoded video is written to
	 *
	 * @param videoSink receives the parameter sets and the encoded frames
	 */
	void setVideoSink(final VideoSink videoSink) {
		this.videoSink = videoSink;
	}

	/**
	 * Sets the encoder settings used when encoding next starts
	 *
	 * @param captureSettings video size, bitrate (kbps), frame rate and key frame interval (frames)
	 */
	void setCaptureSettings(final CaptureSettings captureSettings) {
		// Read only when the encoder starts.
		this.captureSettings = captureSettings;
	}

	/**
	 * Sets the capture status handler sent the started (34), stopped (35) and error (48) codes
	 *
	 * @param handler the capture status handler
	 */
	void setHandler(final Handler handler) {
		this.statusHandler = handler;
	}

	/**
	 * Starts or stops encoding. Starting happens on the next drawn frame; stopping happens at once.
	 *
	 * @param encoding whether frames should be encoded
	 */
	void setEncoding(final boolean encoding) {
		this.encoding = encoding;
		if (!encoding) {
			// A later start gets a fresh attempt.
			this.encoderStartFailed = false;
			// Needs the view's GL context current, since stopping switches EGL surfaces and
			// restores them.
			this.stopEncoder();
		}
	}

	/**
	 * Configures the snapshot buffer for the active camera
	 *
	 * @param cameraId id of the active camera
	 * @param width snapshot frame width
	 * @param height snapshot frame height
	 * @param mirrored whether the preview is mirrored
	 */
	void configureCamera(final int cameraId, final int width, final int height, final boolean mirrored) {
		this.snapshotWidth = width;
		this.snapshotHeight = height;
		this.mirrored = mirrored;
		// Without a texture yet this is deferred to onSurfaceCreated.
		this.updateViewBuffer();
	}

	/**
	 * Stops encoding and releases the GL resources; a new SurfaceTexture is made when the surface
	 * is created again
	 */
	void pause() {
		// The encoder is restarted on the next frame after resume if encoding is still wanted.
		this.stopEncoder();
		this.encoderStartFailed = false;

		if (this.textureDrawer != null) {
			// The texture is deleted only when a drawer exists, since onSurfaceCreated makes both
			// together.
			this.textureDrawer.release(true);
			this.textureDrawer = null;
			GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
		}
		this.textureId = -1;

		// Cleared so the view waits for the texture of the next surface.
		if (this.surfaceTexture != null) {
			this.surfaceTexture.release();
			this.surfaceTexture = null;
		}

		// The buffer shares the context going away, so its surface and context are dropped and
		// made again from the next context.
		if (this.viewBuffer != null) {
			this.viewBuffer.releaseResources(true);
		}
		this.viewBufferReady = false;
	}

	@Override
	public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
		// A new surface without a pause means the old context is gone: its objects are dropped.
		this.stopEncoder();
		if (this.surfaceTexture != null) {
			this.surfaceTexture.release();
			this.surfaceTexture = null;
		}

		// Create the camera's external texture and the program drawing it.
		final TextureTarget target = new TextureTarget(TextureType.TEXTURE_EXT);
		// SurfaceTexture needs an external texture, hence TEXTURE_EXT.
		this.textureId = target.createTexture();
		this.textureDrawer = new TextureDrawer(target);
		// Camera frames land in this texture; updateTexImage in onDrawFrame latches them.
		this.surfaceTexture = new SurfaceTexture(this.textureId);

		// The view attaches its frame listener and starts the camera preview into the texture.
		this.viewHandler.sendMessage(this.viewHandler.obtainMessage(CameraViewHandler.UPDATE_PREVIEW, this.surfaceTexture));

		// A camera configured before the texture existed can now be handed to the buffer.
		this.updateViewBuffer();
	}

	@Override
	public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		this.applyViewViewport();
	}

	@Override
	public void onDrawFrame(final GL10 unused) {
		// Nothing is drawn before onSurfaceCreated has run, or after pause.
		if (this.surfaceTexture == null || this.textureDrawer == null) {
			return;
		}

		// Latch the newest camera frame and its transform, then add the display rotation.
		this.surfaceTexture.updateTexImage();
		this.surfaceTexture.getTransformMatrix(this.textureMatrix);
		// drawMatrix = texture transform × rotation, so coordinates are rotated first and then get
		// the SurfaceTexture transform.
		Matrix.multiplyMM(this.drawMatrix, 0, this.textureMatrix, 0, this.rotationMatrix, 0);

		// draw the frame to the view
		this.applyViewViewport();
		this.textureDrawer.draw(this.textureId, this.drawMatrix);

		// start the encoder on the first frame after encoding was asked for
		if (this.encoding && this.encoder == null && !this.encoderStartFailed) {
			this.startEncoder();
		}
		if (this.encoder != null) {
			// encodeFrame reuses drawMatrix, so it must follow this frame's view draw.
			this.encodeFrame();
		}

		// hand frames to the snapshot buffer at the snapshot rate
		if (this.viewBufferReady) {
			final long now = System.nanoTime();
			// At 4 per second frames go at least 250 ms apart; a frame arriving sooner is skipped,
			// not queued.
			if (this.lastSnapshotNanos == 0 || now - this.lastSnapshotNanos >= 1000000000L / SNAPSHOT_FRAME_RATE) {
				this.lastSnapshotNanos = now;
				this.viewBuffer.requestFrame(this.surfaceTexture);
			}
		}
	}

	/**
	 * Sets the viewport to the view size, or to the surface size while the view size is unknown
	 */
	private void applyViewViewport() {
		if (this.viewWidth > 0 && this.viewHeight > 0) {
			GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
		} else {
			GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
		}
	}

	/**
	 * Points the snapshot buffer at the current context and texture and applies its geometry,
	 * once a texture and a snapshot size exist
	 */
	private void updateViewBuffer() {
		// Until a texture and a positive snapshot size both exist this does nothing, and a later
		// call repeats it.
		if (this.viewBuffer == null || this.textureId == -1 || this.snapshotWidth <= 0 || this.snapshotHeight <= 0) {
			return;
		}
		// The buffer divides by the view size, so the frame size stands in while it is unknown.
		final int width = (this.viewWidth > 0) ? this.viewWidth : this.snapshotWidth;
		final int height = (this.viewHeight > 0) ? this.viewHeight : this.snapshotHeight;

		// Must run on the GL thread, so the current context is the view's.
		this.viewBuffer.setEglContext(EGL14.eglGetCurrentContext(), this.textureId);
		this.viewBuffer.configure(this.snapshotWidth, this.snapshotHeight, width, height, SNAPSHOT_FRAME_RATE, this.mirrored);
		this.viewBufferReady = true;
	}

	/**
	 * Starts an H.264 encoder with the capture settings, trying each candidate in order, and
	 * wraps its input surface in an EGL surface sharing the current context. Sends 34 on success
	 * or 48 when none starts.
	 */
	private void startEncoder() {
		final CaptureSettings settings = this.captureSettings;
		// Read on the GL thread; the encoder context shares it to reach the camera texture.
		final EGLContext sharedContext = EGL14.eglGetCurrentContext();
		// Tried in the order returned, and the first that starts is kept.
		final MediaCodecInfo[] candidates = CodecUtils.findEncoders(MediaFormat.MIMETYPE_VIDEO_AVC);

		if (settings == null || settings.getVideoWidth() <= 0 || settings.getVideoHeight() <= 0) {
			Log2.error(this.tag, "startEncoder", "The video size is not set");
		} else if (candidates.length == 0) {
			Log2.error(this.tag, "startEncoder", "A compatible video encoder could not be found");
		} else if (sharedContext.equals(EGL14.EGL_NO_CONTEXT)) {
			Log2.error(this.tag, "startEncoder", "No GL context is current");
		} else {
			final MediaFormat format = createVideoFormat(settings);
			for (final MediaCodecInfo candidate : candidates) {
				if (this.tryStartEncoder(candidate.getName(), format, sharedContext)) {
					// Recorded only on success, for the encoder viewport.
					this.encoderWidth = settings.getVideoWidth();
					this.encoderHeight = settings.getVideoHeight();
					this.bufferInfo = new MediaCodec.BufferInfo();

					final Map<String, String> properties = new HashMap<String, String>();
					properties.put("encoderName", candidate.getName());
					properties.put("encoderFormat", format.toString());
					Log2.logEventParams("VIDEO_ENCODER_CONFIGURATION", properties);

					this.sendStatus(VIDEO_STARTED, null);
					return;
				}
			}
			Log2.error(this.tag, "startEncoder", "A compatible video encoder could not be started");
		}

		// Not retried until encoding is switched off and on again, or the view resumes.
		this.encoderStartFailed = true;
		this.sendStatus(VIDEO_START_ERROR, "An error occurred starting the video encoder");
	}

	/**
	 * Builds the encoder format from the capture settings
	 *
	 * @param settings the capture settings
	 * @return the H.264 format fed from a surface
	 */
	static MediaFormat createVideoFormat(final CaptureSettings settings) {
		// Zero or negative falls back to 30 fps, keeping the divisor below positive; e.g. 45
		// frames at 30 fps rounds 1.5 to 2 seconds, and 10 frames rounds to 0, then raised to 1.
		final int frameRate = (settings.getVideoFrameRate() > 0) ? settings.getVideoFrameRate() : 30;
		// The key frame interval is set in frames; the encoder takes whole seconds, at least one,
		// e.g. 60 frames at 30 fps gives 2.
		final int keyFrameSeconds = Math.max(1, Math.round((float) settings.getVideoKeyFrameInterval() / frameRate));

		// The bitrate below is multiplied by 1000, e.g. 2500 kbps becomes 2,500,000 bit/s.
		final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
				settings.getVideoWidth(), settings.getVideoHeight());
		// Surface color format because input arrives through createInputSurface, not byte buffers.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		// the setting is in kbps
		format.setInteger(MediaFormat.KEY_BIT_RATE, settings.getVideoBitrate() * 1000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameSeconds);
		return format;
	}

	/**
	 * Configures and starts one encoder and its EGL input surface; on failure everything made is
	 * released again
	 *
	 * @return true if the encoder runs
	 */
	private boolean tryStartEncoder(final String codecName, final MediaFormat format, final EGLContext sharedContext) {
		MediaCodec codec = null;
		Surface inputSurface = null;
		EglCore eglCore = null;
		EglWindowSurface windowSurface = null;
		try {
			// Any failure from here on falls through to the cleanup in the catch.
			codec = MediaCodec.createByCodecName(codecName);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// The input surface must be made between configure and start.
			inputSurface = codec.createInputSurface();
			codec.start();

			// Shares the view's context so textureId can be drawn into the encoder surface.
			eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
			windowSurface = new EglWindowSurface(eglCore, inputSurface);
		} catch (final Exception e) {
			Log2.error(this.tag, "Video encoder " + codecName + " failed to start due to " + e.getClass().getName(), e);
			// Each object is released only if it was made, so a failure at any step leaves nothing
			// behind.
			if (windowSurface != null) {
				windowSurface.release();
			}
			if (eglCore != null) {
				eglCore.release();
			}
			if (codec != null) {
				codec.release();
			}
			if (inputSurface != null) {
				inputSurface.release();
			}
			return false;
		}

		// Fields are set only after every step succeeded, so stopEncoder and encodeFrame never see
		// a half-started encoder.
		this.encoder = codec;
		this.encoderInputSurface = inputSurface;
		this.encoderEglCore = eglCore;
		this.encoderSurface = windowSurface;
		return true;
	}

	/**
	 * Draws the current frame into the encoder's input surface, submits it and collects the
	 * encoded output, then makes the view current again
	 */
	private void encodeFrame() {
		// A zero timestamp means the texture holds no camera image yet.
		final long timestamp = this.surfaceTexture.getTimestamp();
		if (timestamp == 0) {
			return;
		}

		// The encoder surface becomes current for drawing, so the view's EGL state is saved here
		// and restored in finally, even if drawing throws.
		this.saveEglState();
		try {
			this.encoderSurface.makeCurrent();
			// The encoder context gets its own program, made on first use while it is current.
			if (this.encoderDrawer == null) {
				this.encoderDrawer = new TextureDrawer(new TextureTarget(TextureType.TEXTURE_EXT));
			}
			// This context's viewport is the encoder frame size, not the view's.
			GLES20.glViewport(0, 0, this.encoderWidth, this.encoderHeight);
			this.encoderDrawer.draw(this.textureId, this.drawMatrix);
			// Carries the camera timestamp into the encoder, so encoded frames keep the camera
			// timing.
			this.encoderSurface.setPresentationTime(timestamp);
			this.encoderSurface.swapBuffers();

			// Does not block: only output ready now is written; the rest follows on later frames
			// or at stop.
			this.drainEncoder(false);
		} catch (final RuntimeException e) {
			Log2.error(this.tag, "encodeFrame", "An error occurred encoding a video frame", e);
		} finally {
			this.restoreEglState();
		}
	}

	/**
	 * Ends the stream, writes the remaining output and releases the encoder and its surfaces, then
	 * sends 35. Does nothing when no encoder runs.
	 */
	private void stopEncoder() {
		if (this.encoder == null) {
			return;
		}

		this.saveEglState();
		try {
			// The encoder's program is deleted while its own context is current.
			if (this.encoderDrawer != null) {
				this.encoderSurface.makeCurrent();
				this.encoderDrawer.release(true);
				this.encoderDrawer = null;
			}
			// Ends the surface input so the drain below can wait for the final buffer.
			this.encoder.signalEndOfInputStream();
			this.drainEncoder(true);
			this.encoder.stop();
		} catch (final RuntimeException e) {
			Log2.error(this.tag, "stopEncoder", "An error occurred stopping the video encoder", e);
		} finally {
			// The view is current again before the encoder's EGL objects go, so releasing them does
			// not unbind it.
			this.restoreEglState();
		}

		// Released even when stopping threw, so the codec is never left held.
		this.encoder.release();
		this.encoder = null;
		// Cleared here too in case an exception skipped the program release above.
		this.encoderDrawer = null;
		if (this.encoderSurface != null) {
			this.encoderSurface.release();
			this.encoderSurface = null;
		}
		if (this.encoderEglCore != null) {
			this.encoderEglCore.release();
			this.encoderEglCore = null;
		}
		// The input surface goes last, after the EGL surface wrapping it.
		if (this.encoderInputSurface != null) {
			this.encoderInputSurface.release();
			this.encoderInputSurface = null;
		}

		// Sent after release, also when stopping failed.
		this.sendStatus(VIDEO_STOPPED, null);
	}

	/**
	 * Writes the encoder's pending output to the video sink: codec config buffers as NAL units,
	 * every other non-empty buffer as a frame timed in milliseconds.
	 *
	 * @param endOfStream false to return as soon as no output is ready; true to wait until the
	 *                    end-of-stream buffer (or give up after about a second without output)
	 */
	@SuppressWarnings("deprecation")
	void drainEncoder(final boolean endOfStream) {
		if (this.encoder == null) {
			return;
		}
		// Made here if no start has created it.
		if (this.bufferInfo == null) {
			this.bufferInfo = new MediaCodec.BufferInfo();
		}

		int emptyWaits = 0;
		while (true) {
			// A timeout of 0 returns at once; at end of stream each call waits up to 10 ms.
			final int index = this.encoder.dequeueOutputBuffer(this.bufferInfo, endOfStream ? END_OF_STREAM_TIMEOUT_US : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// Without the end of stream there is nothing more for now.
				if (!endOfStream) {
					break;
				}
				if (++emptyWaits >= END_OF_STREAM_MAX_WAITS) {
					Log2.warn(this.tag, "drainEncoder", "gave up waiting for the end of the video stream");
					break;
				}
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The parameter sets also arrive as a codec config buffer, so the format is only
				// logged.
				Log2.info(this.tag, "drainEncoder", "encoder output format changed: " + this.encoder.getOutputFormat());
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// getOutputBuffer(index) always returns the current buffer, so nothing is cached.
			} else if (index < 0) {
				Log2.warn(this.tag, "drainEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + index);
			} else {
				final ByteBuffer outputBuffer = this.encoder.getOutputBuffer(index);
				if (outputBuffer == null) {
					Log2.warn(this.tag, "drainEncoder", "encoder output buffer " + index + " was null");
				} else if (this.bufferInfo.size > 0 && this.videoSink != null) {
					final byte[] data = new byte[this.bufferInfo.size];
					// Position and limit frame the valid bytes: offset 4 and size 100 read bytes 4
					// to 103.
					outputBuffer.position(this.bufferInfo.offset);
					outputBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);
					outputBuffer.get(data, 0, data.length);

					if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						// SPS and PPS, needed by the sink before the first frame
						this.videoSink.writeNalUnits(data, data.length);
					} else {
						// Microseconds to milliseconds, truncated: 33366 µs becomes 33 ms.
						this.videoSink.writeVideoFrame(this.bufferInfo.presentationTimeUs / 1000, data, data.length);
					}
				}

				// Every dequeued buffer goes back to the encoder, written or not.
				this.encoder.releaseOutputBuffer(index, false);

				// Checked after the release, so the end-of-stream buffer is returned too.
				if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						Log2.warn(this.tag, "drainEncoder", "reached end of video stream unexpectedly");
					}
					break;
				}
			}
		}
	}

	/**
	 * Remembers the EGL display, surfaces and context current on this thread
	 */
	private void saveEglState() {
		this.savedDisplay = EGL14.eglGetCurrentDisplay();
		this.savedDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		this.savedReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		this.savedContext = EGL14.eglGetCurrentContext();
	}

	/**
	 * Makes the state saved by saveEglState current again
	 */
	private void restoreEglState() {
		// With nothing current before, there is nothing to return to; the encoder core unbinds
		// itself when released.
		if (this.savedDisplay != null && !this.savedDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
			// A failure is only logged, so the caller goes on with whatever context is current.
			if (!EGL14.eglMakeCurrent(this.savedDisplay, this.savedDrawSurface, this.savedReadSurface, this.savedContext)) {
				Log2.error(this.tag, "restoreEglState", "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
			}
		}
	}

	/**
	 * Sends a status code, with an optional message, to the capture handler if one is set
	 */
	private void sendStatus(final int what, final String message) {
		if (this.statusHandler != null) {
			// Delivered on the handler's thread; the message is null for started and stopped.
			this.statusHandler.sendMessage(this.statusHandler.obtainMessage(what, message));
		}
	}
}
