package com.lanteza.gocoder.device.gl;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole current viewport with a {@link TextureTarget} program.
 */
public class TextureDrawer {

	// A full-frame quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
	private static final float[] FULL_FRAME_VERTICES = {
		-1.0f, -1.0f,
		 1.0f, -1.0f,
		-1.0f,  1.0f,
		 1.0f,  1.0f,
	};

	// Texture coordinates of the same corners, so the identity matrix shows the texture upright.
	private static final float[] FULL_FRAME_TEX_COORDS = {
		0.0f, 0.0f,
		1.0f, 0.0f,
		0.0f, 1.0f,
		1.0f, 1.0f,
	};

	/**
	 * Two floats per vertex, so 8 floats give 4 vertices: one quad drawn as two triangles.
	 */
	private static final int VERTEX_COUNT = FULL_FRAME_VERTICES.length / 2;

	/**
	 * GL reads these buffers from their position, which stays 0 because nothing here moves it.
	 */
	private final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(FULL_FRAME_VERTICES);
	private final FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(FULL_FRAME_TEX_COORDS);

	// program used to draw
	private TextureTarget target;

	/**
	 * Constructor
	 *
	 * @param target the compiled program used for drawing
	 */
	public TextureDrawer(final TextureTarget target) {
		// The program is deleted only by release(true); otherwise the caller still owns it.
		this.target = target;
	}

	/**
	 * Draws the texture over the full viewport
	 *
	 * @param textureId the texture to draw
	 * @param texMatrix 4x4 texture transform, e.g. from SurfaceTexture.getTransformMatrix
	 */
	public void draw(final int textureId, final float[] texMatrix) {
		this.target.draw(this.vertexBuffer, this.texCoordBuffer, VERTEX_COUNT, textureId, texMatrix);
	}

	/**
	 * Releases the drawer
	 *
	 * @param releaseProgram whether the program is deleted too; the context it was made in must
	 *                       then be current
	 */
	public void release(final boolean releaseProgram) {
		if (this.target != null) {
			if (releaseProgram) {
				this.target.release();
			}
			// draw() must not be called after this, because the drawer no longer has a target.
			this.target = null;
		}
	}
}
