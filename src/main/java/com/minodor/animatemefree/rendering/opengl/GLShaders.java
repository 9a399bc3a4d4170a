/*
 * Holds GLSL shader source strings. One plain vertex and fragment pair fills geometry with a
 * single uniform color. A circle vertex shader passes per-vertex normals to two fragment shaders,
 * which cut a ring or a disc out of the drawn quad.
 */
package com.minodor.animatemefree.rendering.opengl;

/*
 * This is a simple class to hold all of the shaders
 * for OpenGL.
 * */

public final class GLShaders
{
	public static final String shader_vertex_default =
	
	"uniform mat4 uMVPMatrix;" +
	"attribute vec4 vPosition;" +
	
	"void main() {" +
	"  gl_Position = uMVPMatrix * vPosition;" +
	"}";

	public static final String shader_fragment_default =
	"precision mediump float;" +
	"uniform vec4 vColor;" +
	
	"void main() {" +
	"  gl_FragColor = vColor;" +
	"}";
	
	public static final String shader_vertex_circle =	
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec4 vNormals;" +
			
			"varying vec2 vNormalizedPosition;" +
			
			"void main() {" +
			"   gl_Position = uMVPMatrix * vPosition;" +
			"   vNormalizedPosition = vNormals.xy;" +
			"}";
	
	/**
	 * Keeps only fragments whose normalized distance from the center lies between 1 - vWidth and
	 * 1. For example, vWidth 0.2 leaves a ring from 0.8 to 1.0.
	 */
	public static final String shader_fragment_circle =	
			"precision mediump float;" +
			"uniform vec4 vColor;" +
			"uniform float vWidth;" +
			
			"varying vec2 vNormalizedPosition;" +
			
			"void main()" +
			"{" +
			"float length = length(vNormalizedPosition);" +
			"   if(length > 1.0 || length < 1.0 - vWidth)" +
			"       discard;" +
			"   else" +
			"        gl_FragColor = vColor;" +
			"}";
	
	/**
	 * Discards everything past distance 1, which leaves a solid disc.
	 */
	public static final String shader_fragment_circle_filled =	
			"precision mediump float;" +
			"uniform vec4 vColor;" +
			
			"varying vec2 vNormalizedPosition;" +
			
			"void main()" +
			"{" +
			"float length = length(vNormalizedPosition);" +
			"   if(length > 1.0)" +
			"       discard;" +
			"   else" +
			"        gl_FragColor = vColor;" +
			"}";
}
