package com.lanteza.gocoder.device.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL surface of an {@link EglCore}: either an offscreen pbuffer or a window on a Surface.
 */
public class EglWindowSurface {

	/**
	 * If this core is released before this surface, release() here no longer destroys the EGL
	 * surface, because the core skips it without a display.
	 */
	private final EglCore eglCore;
	private EGLSurface eglSurface;

	/**
	 * Creates an offscreen pbuffer surface, e.g. to read pixels back from
	 *
	 * @param eglCore the core owning the surface
	 * @param width in pixels
	 * @param height in pixels
	 */
	public EglWindowSurface(final EglCore eglCore, final int width, final int height) {
		this.eglCore = eglCore;
		this.eglSurface = eglCore.createOffscreenSurface(width, height);
	}

	/**
	 * Creates a window surface on the given Surface, e.g. a video encoder's input surface. The
	 * Surface itself stays owned by the caller.
	 *
	 * @param eglCore the core owning the surface
	 * @param surface the Surface to draw into
	 */
	public EglWindowSurface(final EglCore eglCore, final Surface surface) {
		this.eglCore = eglCore;
		this.eglSurface = eglCore.createWindowSurface(surface);
	}

	/**
	 * Makes the core's context current with this surface
	 */
	public void makeCurrent() {
		this.eglCore.makeCurrent(this.eglSurface);
	}

	/**
	 * Posts the drawn frame
	 *
	 * @return false on failure
	 */
	public boolean swapBuffers() {
		return this.eglCore.swapBuffers(this.eglSurface);
	}

	/**
	 * Sets the timestamp the next swapped frame is sent with
	 *
	 * @param nanos presentation time in nanoseconds
	 */
	public void setPresentationTime(final long nanos) {
		this.eglCore.setPresentationTime(this.eglSurface, nanos);
	}

	/**
	 * Destroys the EGL surface; the core is not released
	 */
	public void release() {
		// Setting EGL_NO_SURFACE afterwards makes a second release() do nothing.
		if (!this.eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
			this.eglCore.releaseSurface(this.eglSurface);
			this.eglSurface = EGL14.EGL_NO_SURFACE;
		}
	}
}
