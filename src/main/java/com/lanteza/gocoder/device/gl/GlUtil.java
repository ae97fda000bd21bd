package com.lanteza.gocoder.device.gl;

import android.opengl.EGL14;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small helpers shared by the GL classes: error checks, shader compilation and buffers.
 */
public class GlUtil {

	// bytes in a GL float
	private static final int SIZEOF_FLOAT = 4;

	private GlUtil() {
	}

	/**
	 * Throws when the last GL call reported an error
	 *
	 * @param op name of the GL operation just performed, used in the message
	 */
	public static void checkGlError(final String op) {
		// Each call returns and clears one error flag, so only the first pending error is
		// reported.
		final int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Throws when the last EGL call reported an error
	 *
	 * @param op name of the EGL operation just performed, used in the message
	 */
	public static void checkEglError(final String op) {
		// eglGetError also resets the thread's error, so a second check sees EGL_SUCCESS.
		final int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Compiles both shaders and links them into a program; the shaders are deleted once linked
	 *
	 * @param vertexSource GLSL source of the vertex shader
	 * @param fragmentSource GLSL source of the fragment shader
	 * @return the GL program handle
	 */
	public static int createProgram(final String vertexSource, final String fragmentSource) {
		final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		final int fragmentShader;
		try {
			fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		} catch (final RuntimeException e) {
			GLES20.glDeleteShader(vertexShader);
			throw e;
		}

		final int program = GLES20.glCreateProgram();
		checkGlError("glCreateProgram");
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// The program keeps the compiled code, so the shader objects can go at once.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		final int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] != GLES20.GL_TRUE) {
			final String log = GLES20.glGetProgramInfoLog(program);
			// The log is read before the delete because it belongs to the program.
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + log);
		}
		return program;
	}

	/**
	 * Compiles one shader
	 *
	 * @param shaderType GL_VERTEX_SHADER or GL_FRAGMENT_SHADER
	 * @param source GLSL source
	 * @return the GL shader handle
	 */
	public static int loadShader(final int shaderType, final String source) {
		final int shader = GLES20.glCreateShader(shaderType);
		// The check runs before the source is attached, so an invalid shader type fails here with
		// the type in the message.
		checkGlError("glCreateShader type=" + shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			// The log is read before the delete because it belongs to the shader.
			final String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader type " + shaderType + ": " + log);
		}
		return shader;
	}

	/**
	 * Copies the values into a direct, native-order buffer as GL vertex arrays require
	 *
	 * @param values the floats to copy
	 * @return a buffer positioned at 0
	 */
	public static FloatBuffer createFloatBuffer(final float[] values) {
		// Four bytes per float, so for example 8 floats take a 32-byte buffer.
		final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * SIZEOF_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		// The buffer is rewound because put() leaves the position at the end, where GL would start
		// reading.
		buffer.position(0);
		return buffer;
	}
}
