package com.lanteza.gocoder.device.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL display, config and GL ES 2 context, with helpers for the surfaces drawn through it.
 */
public class EglCore {

	/** The config must be able to feed a video encoder's input surface */
	public static final int FLAG_RECORDABLE = 0x01;

	// EGL_RECORDABLE_ANDROID from EGL_ANDROID_recordable, not exposed by EGL14
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig eglConfig = null;

	// Only a standalone core terminates the display; with a shared context the display belongs to
	// the owner of that context too.
	private final boolean ownsDisplay;

	/**
	 * Creates the display connection and a GL ES 2 context
	 *
	 * @param sharedContext context to share textures and programs with, or null / EGL_NO_CONTEXT
	 * @param flags {@link #FLAG_RECORDABLE} or 0
	 */
	public EglCore(EGLContext sharedContext, final int flags) {
		// Null is folded into EGL_NO_CONTEXT so the ownership test and eglCreateContext both see
		// one value.
		if (sharedContext == null) {
			sharedContext = EGL14.EGL_NO_CONTEXT;
		}
		this.ownsDisplay = sharedContext.equals(EGL14.EGL_NO_CONTEXT);

		this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (this.eglDisplay == null || this.eglDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
			this.eglDisplay = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("Unable to get the EGL display");
		}
		final int[] version = new int[2];
		if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
			this.eglDisplay = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("Unable to initialize EGL");
		}

		// Pbuffer support is asked for first; some recordable configs lack it, so window-only is
		// the fallback.
		this.eglConfig = this.chooseConfig(flags, true);
		if (this.eglConfig == null) {
			this.eglConfig = this.chooseConfig(flags, false);
		}
		if (this.eglConfig == null) {
			// The context is still EGL_NO_CONTEXT here, so release() only terminates the
			// initialized display, and only when this core owns it.
			this.release();
			throw new RuntimeException("Unable to find a suitable EGL config");
		}

		final int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		this.eglContext = EGL14.eglCreateContext(this.eglDisplay, this.eglConfig, sharedContext, contextAttributes, 0);
		if (this.eglContext == null || this.eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
			// The error code is read before release(), whose EGL calls would overwrite it.
			final int error = EGL14.eglGetError();
			// A null result is stored as EGL_NO_CONTEXT so that release() skips eglDestroyContext.
			this.eglContext = EGL14.EGL_NO_CONTEXT;
			this.release();
			throw new RuntimeException("eglCreateContext failed: EGL error 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Finds an RGBA8888 GL ES 2 config
	 *
	 * @param flags {@link #FLAG_RECORDABLE} or 0
	 * @param pbuffer whether pbuffer surfaces must be supported as well as windows
	 * @return the config, or null if there is none
	 */
	private EGLConfig chooseConfig(final int flags, final boolean pbuffer) {
		final boolean recordable = (flags & FLAG_RECORDABLE) != 0;
		final int surfaceType = pbuffer ? (EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT) : EGL14.EGL_WINDOW_BIT;
		final int[] attributes = {
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_ALPHA_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_SURFACE_TYPE, surfaceType,
			// The last pair is replaced by EGL_NONE when recording is not asked for.
			recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
			EGL14.EGL_NONE
		};
		// One slot is enough, since only the first config EGL returns is used.
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] numConfigs = new int[1];
		// Success with zero matches also returns null, which lets the constructor retry without
		// pbuffer support.
		if (!EGL14.eglChooseConfig(this.eglDisplay, attributes, 0, configs, 0, configs.length, numConfigs, 0)
				|| numConfigs[0] < 1) {
			return null;
		}
		return configs[0];
	}

	/**
	 * Creates a window surface drawing into the given Surface, e.g. an encoder input surface
	 *
	 * @param surface the Surface to draw into
	 * @return the EGL surface
	 */
	public EGLSurface createWindowSurface(final Surface surface) {
		final int[] attributes = { EGL14.EGL_NONE };
		final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, surface, attributes, 0);
		// A pending EGL error throws here; the null check below still covers a failed create that
		// left no error code.
		GlUtil.checkEglError("eglCreateWindowSurface");
		if (eglSurface == null || eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
			throw new RuntimeException("eglCreateWindowSurface returned no surface");
		}
		return eglSurface;
	}

	/**
	 * Creates an offscreen pbuffer surface
	 *
	 * @param width in pixels
	 * @param height in pixels
	 * @return the EGL surface
	 */
	public EGLSurface createOffscreenSurface(final int width, final int height) {
		final int[] attributes = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		final EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, this.eglConfig, attributes, 0);
		GlUtil.checkEglError("eglCreatePbufferSurface");
		if (eglSurface == null || eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
			throw new RuntimeException("eglCreatePbufferSurface returned no surface");
		}
		return eglSurface;
	}

	/**
	 * Makes this core's context current on the calling thread, drawing to and reading from the
	 * given surface
	 *
	 * @param eglSurface surface created by this core
	 */
	public void makeCurrent(final EGLSurface eglSurface) {
		// The same surface is used for both drawing and reading.
		if (!EGL14.eglMakeCurrent(this.eglDisplay, eglSurface, eglSurface, this.eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
	}

	/**
	 * Posts the surface's back buffer (for an encoder surface this submits the frame)
	 *
	 * @param eglSurface surface created by this core
	 * @return false on failure
	 */
	public boolean swapBuffers(final EGLSurface eglSurface) {
		return EGL14.eglSwapBuffers(this.eglDisplay, eglSurface);
	}

	/**
	 * Sets the timestamp the next swapped frame is sent with
	 *
	 * @param eglSurface surface created by this core
	 * @param nanos presentation time in nanoseconds
	 */
	public void setPresentationTime(final EGLSurface eglSurface, final long nanos) {
		EGLExt.eglPresentationTimeANDROID(this.eglDisplay, eglSurface, nanos);
		GlUtil.checkEglError("eglPresentationTimeANDROID");
	}

	/**
	 * Destroys a surface created by this core; a current surface goes once it is no longer current
	 *
	 * @param eglSurface surface created by this core
	 */
	public void releaseSurface(final EGLSurface eglSurface) {
		// Once the core is released there is no display, so the destroy is skipped rather than
		// failing.
		if (!this.eglDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
			EGL14.eglDestroySurface(this.eglDisplay, eglSurface);
		}
	}

	/**
	 * Destroys the context. If it is current on the calling thread it is unbound first; a
	 * context another thread still uses is freed by EGL once that thread lets it go.
	 */
	public void release() {
		if (!this.eglDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
			if (!this.eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
				// Unbinding is limited to this core's own context so a caller's context is kept.
				if (this.eglContext.equals(EGL14.eglGetCurrentContext())) {
					EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					// After the unbind, eglReleaseThread also drops the calling thread's EGL
					// state.
					EGL14.eglReleaseThread();
				}
				EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
			}
			if (this.ownsDisplay) {
				EGL14.eglTerminate(this.eglDisplay);
			}
		}
		// The fields are reset even when nothing was held, so calling release() again does
		// nothing.
		this.eglDisplay = EGL14.EGL_NO_DISPLAY;
		this.eglContext = EGL14.EGL_NO_CONTEXT;
		this.eglConfig = null;
	}
}
