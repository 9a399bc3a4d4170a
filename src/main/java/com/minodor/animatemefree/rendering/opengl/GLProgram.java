package com.minodor.animatemefree.rendering.opengl;

import android.opengl.GLES20;

/*
 * This class will tie together a vertex shader and fragment shader
 * generating an OpenGL shader program. This is then used by our render
 * calls.
 */

public class GLProgram
{
	private int id;
	int program_default_id;
	int program_circle_id;
	int program_circle_filled_id;

	/**
	 * Both shaders must be attached before linking, since the link uses only the attached shaders.
	 */
	public GLProgram(String vertexShader, String fragmentShader)
	{
		int vertext_shader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		int fragment_shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

		GLES20.glShaderSource(vertext_shader, vertexShader);
		GLES20.glShaderSource(fragment_shader, fragmentShader);
		GLES20.glCompileShader(vertext_shader);
		GLES20.glCompileShader(fragment_shader);

		id = GLES20.glCreateProgram();
		
		GLES20.glAttachShader(id, vertext_shader);
		GLES20.glAttachShader(id, fragment_shader);
		
		GLES20.glLinkProgram(id);
	}
	
	public int getID()
	{
		return id;
	}
	
	/**
	 * Call this before setting uniforms or drawing, so they apply to this program.
	 */
	public void useProgram()
	{
		GLES20.glUseProgram(id);
	}
}
