package com.lanteza.gocoder.device.gl;

import android.opengl.GLES11Ext;

/**
 * The kinds of GL texture a {@link TextureTarget} program can sample from.
 */
public enum TextureType {
	/** The external OES texture a camera SurfaceTexture streams its frames into */
	TEXTURE_EXT(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

	// GL binding target of the texture, e.g. GL_TEXTURE_EXTERNAL_OES (0x8D65)
	private final int glTarget;

	TextureType(final int glTarget) {
		this.glTarget = glTarget;
	}

	/**
	 * Returns the GL binding target used with glBindTexture for this type
	 *
	 * @return the GL texture target constant
	 */
	public int getGlTarget() {
		return this.glTarget;
	}
}
