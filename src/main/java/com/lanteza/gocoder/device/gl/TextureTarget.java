package com.lanteza.gocoder.device.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A compiled GL program that samples one {@link TextureType} through a texture matrix.
 *
 * Must be created, used and released on a thread with a current GL ES 2 context.
 */
public class TextureTarget {

	// Positions pass straight through; texture coordinates are moved by the texture matrix, which
	// carries the SurfaceTexture transform and any rotation.
	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	// External OES textures need the extension and their own sampler type.
	private static final String FRAGMENT_SHADER_EXT =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	// two floats (x, y or s, t) per vertex
	private static final int COORDS_PER_VERTEX = 2;

	private final TextureType textureType;

	// GL handles of the program and its inputs
	private int programHandle;
	private final int positionLocation;
	private final int textureCoordLocation;
	private final int texMatrixLocation;

	/**
	 * Compiles and links the program for the given texture type
	 *
	 * @param textureType the kind of texture the program samples
	 */
	public TextureTarget(final TextureType textureType) {
		this.textureType = textureType;
		this.programHandle = GlUtil.createProgram(VERTEX_SHADER, fragmentShaderFor(textureType));

		this.positionLocation = GLES20.glGetAttribLocation(this.programHandle, "aPosition");
		this.textureCoordLocation = GLES20.glGetAttribLocation(this.programHandle, "aTextureCoord");
		this.texMatrixLocation = GLES20.glGetUniformLocation(this.programHandle, "uTexMatrix");
		// One check covers all three lookups. A name the linker dropped gives -1 rather than a GL
		// error.
		GlUtil.checkGlError("glGetLocation");
	}

	private static String fragmentShaderFor(final TextureType textureType) {
		// Every type maps to the external shader, so a new TextureType draws with
		// samplerExternalOES until it gets its own case.
		switch (textureType) {
			case TEXTURE_EXT:
			default:
				return FRAGMENT_SHADER_EXT;
		}
	}

	/**
	 * Generates one texture of this target's type, with linear filtering and edges clamped
	 *
	 * @return the GL texture name
	 */
	public int createTexture() {
		final int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GlUtil.checkGlError("glGenTextures");

		final int target = this.textureType.getGlTarget();
		// The texture is bound only to set its parameters, and it is unbound again before
		// returning.
		GLES20.glBindTexture(target, textures[0]);
		GlUtil.checkGlError("glBindTexture " + textures[0]);

		// External textures allow no mipmaps, so only plain linear filtering is set.
		GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil.checkGlError("glTexParameter");

		GLES20.glBindTexture(target, 0);
		return textures[0];
	}

	/**
	 * Draws a triangle strip sampling the texture into the current surface and viewport
	 *
	 * @param vertexBuffer x, y positions in clip space
	 * @param texCoordBuffer s, t coordinates, one pair per vertex
	 * @param vertexCount number of vertices in the strip
	 * @param textureId texture to sample
	 * @param texMatrix 4x4 column-major matrix applied to the texture coordinates
	 */
	public void draw(final FloatBuffer vertexBuffer, final FloatBuffer texCoordBuffer, final int vertexCount,
			final int textureId, final float[] texMatrix) {
		final int target = this.textureType.getGlTarget();

		GLES20.glUseProgram(this.programHandle);
		GlUtil.checkGlError("glUseProgram");

		// The sampler uniform is never set, so it keeps its default of 0 and reads texture unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(target, textureId);

		// Transpose is false, so texMatrix must already be column-major, as SurfaceTexture
		// supplies it; 16 floats are read from index 0.
		GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, texMatrix, 0);

		GLES20.glEnableVertexAttribArray(this.positionLocation);
		// The stride is 2 * 4 = 8 bytes, for tightly packed x, y floats.
		GLES20.glVertexAttribPointer(this.positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
				COORDS_PER_VERTEX * 4, vertexBuffer);
		GLES20.glEnableVertexAttribArray(this.textureCoordLocation);
		GLES20.glVertexAttribPointer(this.textureCoordLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
				COORDS_PER_VERTEX * 4, texCoordBuffer);

		// vertexCount must not exceed the number of pairs in either buffer.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		GlUtil.checkGlError("glDrawArrays");

		// Leave the shared state as it was found.
		GLES20.glDisableVertexAttribArray(this.positionLocation);
		GLES20.glDisableVertexAttribArray(this.textureCoordLocation);
		GLES20.glBindTexture(target, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Deletes the program; the context it was made in must be current
	 */
	public void release() {
		// Zero marks a deleted program, so a second release does nothing.
		if (this.programHandle != 0) {
			GLES20.glDeleteProgram(this.programHandle);
			this.programHandle = 0;
		}
	}
}
