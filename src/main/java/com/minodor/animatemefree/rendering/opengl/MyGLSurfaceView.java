package com.minodor.animatemefree.rendering.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.minodor.animatemefree.R;
import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.activities.Settings;
import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.structure.input.Touch;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, RenderCalls
{
  //Interfaces
  /**
   * Interface used to trigger redrawing of the window by the user of this class.
   */
  public interface RenderCallback
  {
    void render(RenderCalls calls, boolean for_screen);
  }

  public interface ImageSavedCallback
  {
    void onSaved();
  }

  //Constants
  public final static float BACKGROUND_BORDER_WIDTH = 0.005f;
  public final static float CAMERA_MAX_ZOOM = 3.0f;
  public final static float CAMERA_MIN_ZOOM = 0.5f;
  public final static float CAMERA_ZOOM_SPEED = 1.3f;
  public static int TWO_FINGER_ACCEPT_THRESHOLD = 100;
  public static final int VIEW_RESET_MAX_TAP_TIME = 110;

  //Members
  float camera_zoom = 1.0f;
  float camera_positionX;
  float camera_positionY;
  float[] matrix_projection = new float[16];
  float[] matrix_view = new float[16];
  float[] matrix_mvp = new float[16];

  //Callback
  RenderCallback callback;


  //Shaders
  GLProgram program_line;
  GLProgram program_circle;
  GLProgram program_circle_filled;

  //Flags
  int background_color = Color.WHITE;
  boolean background_color_set = false;
  boolean save_enabled = false;
  ImageSavedCallback save_callback;
  int save_width, save_height;
  String save_file_name = null;
  int border_color;


  //Used in handling zoom
  float input_last_distance = 0.0f;
  float input_last_x;
  float input_last_y;
  boolean isInGesture = false;
  boolean reachedDoubleTouch = false;
  long firstPointerDownTime;
  long double_touch_start_time = 0;

  //The width and height of the gl window
  float width;
  float height;
  float viewport_width;
  float viewport_height;

  //Input
  private IInput listener;
  Touch last_touch = null;
  boolean isPropagatingGesture = false;

  //Types of app handles
  float handle_size;
  int handle_color_segment;
  int handle_color_deselected;
  int handle_color_disabled;
  int handle_color_figure;
  int handle_color_figure_deselected;

  public MyGLSurfaceView(Context context)
  {
    super(context);
    init();
  }

  public MyGLSurfaceView(Context context, AttributeSet attr)
  {
    super(context, attr);
    init();
  }

  private void init()
  {
    setEGLContextClientVersion(2);
    setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    setRenderer(this);
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    handle_color_segment = Settings.getHandleColor(getContext());
    handle_color_deselected = Settings.getDeselectedHandleColor(getContext());
    handle_color_disabled = Settings.getDisabledHandleColor(getContext());
    handle_color_figure = Settings.getFigureHandleColor(getContext());
    handle_color_figure_deselected = Settings.getDeselectedFigureColor(getContext());
    handle_size = Settings.getHandleSize(getContext());
    border_color = this.getResources().getColor(R.color.accentColor);
  }

  /**
   * Get screen coordinate in world_coordinates (only reliable after mouse click)
   * @param e the motionevent (sample point)
   * @param index the i-th point in motion event
   * @return World coordinate x of the point defined in the Motion Event
   */
  public float screenToWorldX(MotionEvent e, int index)
  {
    // Inverse of the view matrix: pixel x maps to [-ratio, ratio], is divided by zoom and then the
    // camera offset is removed. Example: on a 1000x500 surface at zoom 1 with the camera at 0,
    // pixel x 750 gives (0.75*4-2)/1 = 1.
    return (e.getX(index) / width * viewport_width - viewport_width/2) / camera_zoom - camera_positionX;
  }

  /**
   * Get screen coordinate in world_coordinates (only reliable after mouse click)
   * @param e the motionevent (sample point)
   * @param index the i-th point in motion event
   * @return World coordinate y of the point defined in the Motion Event
   */
  public float screenToWorldY(MotionEvent e, int index)
  {
    // Screen y grows downward and world y upward, hence the sign flip. Pixel 0 gives +1 and the
    // full height gives -1 before zoom and offset are applied.
    return (-e.getY(index) / height * 2 + 1) / camera_zoom - camera_positionY;
  }

  public float getCameraScale()
  {
    return camera_zoom;
  }

  public void setRenderCallback(RenderCallback callback)
  {
    this.callback = callback;
  }
  
  @Override
  public void onSurfaceCreated(GL10 unused, EGLConfig config)
  {
    //Defined the shader for lines here
    String shader_vertex_line =
      "uniform mat4 uMVPMatrix;" +
      "attribute vec4 vPosition;" +
      "void main() {" +
      "  gl_Position = uMVPMatrix * vPosition;" +
      "}";

    String shader_fragment_line =
      "precision mediump float;" +
      "uniform vec4 vColor;" +
      "void main() {" +
      "  gl_FragColor = vColor;" +
      "}";
    program_line = new GLProgram(shader_vertex_line, shader_fragment_line);

    //Defined the shader for circles here
    String shader_vertex_circle =
      "uniform mat4 uMVPMatrix;" +
      "attribute vec4 vPosition;" +
      "attribute vec4 vNormals;" +
      "varying vec2 vNormalizedPosition;" +
      "void main() {" +
      "   gl_Position = uMVPMatrix * vPosition;" +
      "   vNormalizedPosition = vNormals.xy;" +
      "}";

    String shader_fragment_circle =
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
    program_circle = new GLProgram(shader_vertex_circle, shader_fragment_circle);

    //Defined the shader for filled circles here
    String shader_vertex_circle_filled = shader_vertex_circle;

    String shader_fragment_circle_filled =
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
    // The filled circle reuses the ring's vertex shader; only the fragment test differs.
    program_circle_filled = new GLProgram(shader_vertex_circle_filled, shader_fragment_circle_filled);

    //Use the line shader as default
    program_line.useProgram();

    //Make sure, anything drawn has an alpha value
    GLES20.glEnable(GLES20.GL_BLEND);
    // Blending is required so that alpha in the handle and line colours takes effect. It is
    // enabled once here and remains on for every draw.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
  }

  /**
   * Sets the color of the viewport's background
   * @param color The color of the background (android.graphics.Color)
   */
  @Override
  public void setBackgroundColor(int color)
  {
    this.background_color = color;
    // The clear colour is applied lazily on the GL thread in drawBackground, because GL calls are
    // not made here on the UI thread.
    this.background_color_set = false;
  }

  @Override
  public void onResume()
  {
    // After a pause the GL context may be recreated, so the clear colour is set again on the next
    // frame.
    background_color_set = false;
    super.onResume();
  }

  @Override
  public void onDrawFrame(GL10 glContext)
  {
    drawBackground();

    if(callback != null)
    {
      // for_screen is false on the frame that is being captured, so the renderer can leave out
      // screen-only elements.
      callback.render(this, !save_enabled);
    }

    if(save_enabled)
    {
      saveGlFrame(glContext);
      // Cleared after the read so only the one frame requested by saveImage is written to file.
      save_enabled = false;
    }
  }

  /**
   * Saves the view to an image
   * @param fileName the name of the file where the image will be saved
   * @param dpHeight the image height
   * @param saved_callback The method to be called when the saving has been completed
   */
  public void saveImage(String fileName, int dpHeight, ImageSavedCallback saved_callback)
  {
    this.save_callback = saved_callback;

    save_file_name = fileName;
    save_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics());
    // Width keeps the surface aspect ratio. Example: a 1080x1920 surface and a height of 400 px
    // gives a width of 225.
    save_width = (int) (save_height * width / height);
    save_enabled = true;
    requestRender();
  }

  private void saveGlFrame(GL10 glContext)
  {
    // Only the lower-left w x h pixels are read; if the requested size exceeds the surface, the
    // read covers pixels outside the drawn frame.
    int w = save_width, h = save_height;
    int screenshotSize = w*h;

    //Following part until the FOR loop is responsible for
    //reading the glSurfaceView into a Bitmap which
    //can be saved to the phone's memory

    //Maps a memory buffer with appropriate length (h * w * 4)
    ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
    bb.order(ByteOrder.nativeOrder());

    //Read the glSurfaceView into the buffer
    glContext.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

    //Extract the pixel information from the buffer
    int pixelsBuffer[] = new int[screenshotSize];
    bb.asIntBuffer().get(pixelsBuffer);

    //Swap the red and blue channels
    for (int i = 0; i < screenshotSize; ++i)
    {
      // glReadPixels gives bytes R,G,B,A; read as native little-endian ints that is 0xAABBGGRR,
      // while Bitmap wants 0xAARRGGBB, so bits 0-7 and 16-23 are exchanged. Example: 0xFF0000FF
      // (red read from GL) becomes 0xFFFF0000.
      pixelsBuffer[i] = ((pixelsBuffer[i] & ~0x00FF00FF) | ((pixelsBuffer[i] & 0x000000FF) << 16) | ((pixelsBuffer[i] & 0x00FF0000) >> 16));
    }
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // GL rows start at the bottom of the frame, so the offset points at the last row and the
    // negative stride walks upward, flipping the image vertically.
    bitmap.setPixels(pixelsBuffer, screenshotSize - w, -w, 0, 0, w, h);

    try
    {
      try (FileOutputStream fOut = getContext().openFileOutput(save_file_name, Context.MODE_PRIVATE)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
        fOut.flush();
      }
      if (save_callback != null)
      {
        save_callback.onSaved();
        save_callback = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onSurfaceChanged(GL10 unused, int width, int height)
  {
    this.width = width;
    this.height = height;

    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat("aspect_ratio", (float) width / height).apply();

    GLES20.glViewport(0, 0, width, height);

    float ratio = (float) width / height;

    this.viewport_width = 2.0f * ratio;
    this.viewport_height = 2.0f;

    Matrix.frustumM(matrix_projection, 0, -ratio, ratio, -1, 1, 3, 7);
    // This replaces the frustum computed just above. The depth range is effectively unbounded, so
    // z never clips, and x spans [-ratio, ratio] so that world units match screen height.
    Matrix.orthoM(matrix_projection, 0, -ratio, ratio, -1, 1, -Integer.MAX_VALUE, Integer.MAX_VALUE);  //Make the width/2 so that they fill entire screen. [-ratio,ratio] is range for x instead of [-1,1]
    // Resets zoom and pan after every surface change, since the clamp limits depend on the new
    // viewport size.
    setProjectionMatrix(0, 0, 1);
  }

  public void setProjectionMatrix(float x, float y, float scale)
  {
    camera_positionX = x;
    camera_positionY = y;
    // Zoom is limited to [0.5, 3]; a pinch that would go outside this range stops at the limit.
    camera_zoom = Math.min(Math.max(scale, CAMERA_MIN_ZOOM), CAMERA_MAX_ZOOM);

    // Pan is clamped to half the viewport in each direction, so the world origin never leaves the
    // visible area at zoom 1.
    camera_positionX = Math.min(Math.max(camera_positionX, -(viewport_width) / 2), (viewport_width) / 2);
    camera_positionY = Math.min(Math.max(camera_positionY, -(viewport_height) / 2), (viewport_height) / 2);

    Matrix.setIdentityM(matrix_view, 0);
    // Scale is applied after translation (M = S*T), so the pan offset is measured in world units
    // rather than screen units.
    Matrix.scaleM(matrix_view, 0, camera_zoom, camera_zoom, 1);
    Matrix.translateM(matrix_view, 0, camera_positionX, camera_positionY, 0);
    Matrix.multiplyMM(matrix_mvp, 0, matrix_projection, 0, matrix_view, 0);
  }

  /**
   * Draws a line starting in p1 (in the middle of the line) and ending in p2 in given thickness
   * @param p1x Start of the line (x)
   * @param p1y Start of the line (y)
   * @param angle Rotation angle of the line
   * @param length Length of the line
   * @param width Thickness of the line
   * @param color The color of the line (android.graphics.Color)
   */
  @Override
  public void drawLine(float p1x, float p1y, float angle, float length, float width, int color)
  {
    float[] matrix_translation = new float[16];
    Matrix.setIdentityM(matrix_translation, 0);
    Matrix.translateM(matrix_translation, 0, p1x, p1y, 0);
    float[] matrix_rotation = new float[16];
    // Rotation is about z only, with angle in degrees. The quad extends along local +y, so the end
    // point is (sin a, cos a)*length, matching p2x and p2y below.
    Matrix.setRotateEulerM(matrix_rotation, 0, 0, 0, angle);
    float[] matrix_translation_applied = new float[16];
    Matrix.multiplyMM(matrix_translation_applied, 0, matrix_mvp, 0, matrix_translation, 0);
    float[] matrix_rotation_applied = new float[16];
    Matrix.multiplyMM(matrix_rotation_applied, 0, matrix_translation_applied, 0, matrix_rotation, 0);

    float[] vertices = new float[] {
            -width/2, length, 0.0f,
            -width/2, 0.0f, 0.0f,
            width/2, 0.0f, 0.0f,
            width/2, length, 0.0f
    };

    //Copy the vertices into float buffer
    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(vertices);
    vertexBuffer.position(0);

    //Defined the order to connect the vertices
    short[] drawOrder = new short[] {
            0,1,2,0,2,3
    };

    //Copy the draw order into buffer
    ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2); //2 bytes per short
    dlb.order(ByteOrder.nativeOrder());
    ShortBuffer drawListBuffer = dlb.asShortBuffer();
    drawListBuffer.put(drawOrder);
    drawListBuffer.position(0);

    //Activate shader and pass the shader properties
    program_line.useProgram();
    float[] color_array = Utilities.getColorArray(color);
    int prop_color =  GLES20.glGetUniformLocation(program_line.getID(), "vColor");
    int mMVPMatrixHandle = GLES20.glGetUniformLocation(program_line.getID(), "uMVPMatrix");
    GLES20.glUniform4f(prop_color, color_array[0], color_array[1], color_array[2], color_array[3]);
    GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, matrix_rotation_applied, 0);

    int handle_vertices = GLES20.glGetAttribLocation(program_line.getID(), "vPosition");

    //Enable array (active shaderProgram)
    GLES20.glEnableVertexAttribArray(handle_vertices);

    //Prepare shader for drawing.
    GLES20.glVertexAttribPointer(handle_vertices, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

    //Draw
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

    //Disable again
    GLES20.glDisableVertexAttribArray(handle_vertices);

    // Filled discs are drawn at both ends to round the caps and hide gaps at line joints.
    drawCircleFilled(p1x, p1y,width, color);
    float p2x = p1x + (float) Math.sin(Math.toRadians(angle)) * length;
    float p2y = p1y + (float) Math.cos(Math.toRadians(angle)) * length;
    drawCircleFilled(p2x, p2y,width, color);
  }

  /**
   * Draws a circle at location x,y with given width
   * @param x Center of the circle (x)
   * @param y Center of the circle (y)
   * @param outer the size (diameter) of the circle
   * @param inner the thickness of the circle
   * @param color the color of the circle (android.graphics.Color)
   */
  @Override
  public void drawCircle(float x, float y, float outer, float inner, int color)
  {
    float[] matrix_translation = new float[16];
    Matrix.setIdentityM(matrix_translation, 0);
    Matrix.translateM(matrix_translation, 0, x, y, 0);
    float[] matrix_translation_applied = new float[16];
    Matrix.multiplyMM(matrix_translation_applied, 0, matrix_mvp, 0, matrix_translation, 0);

    // The quad is given half the diameter plus half the thickness, so the ring is centred on the
    // nominal radius. Example: outer 1, inner 0.2 gives a half-size of 0.6 and vWidth 0.333, so
    // pixels with a normalised radius between 0.667 and 1 are kept.
    outer = outer/2.0f  + inner/2.0f;

    float[] vertices = new float[] {
            -outer, outer, 0.0f,
            -outer, -outer, 0.0f,
            outer, -outer, 0.0f,
            outer, outer, 0.0f
    };

    //Copy the vertices into float buffer
    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(vertices);
    vertexBuffer.position(0);

    //Generate normals
    float[] normals = new float[] {
            -1f, 1f, 0.0f,
            -1f, -1f, 0.0f,
            1f, -1f, 0.0f,
            1f, 1f, 0.0f
    };

    //Copy the normals into float buffer
    ByteBuffer bb2 = ByteBuffer.allocateDirect(normals.length * 4);
    bb2.order(ByteOrder.nativeOrder());
    FloatBuffer normalsBuffer = bb2.asFloatBuffer();
    normalsBuffer.put(normals);
    normalsBuffer.position(0);

    //Defined the order to connect the vertices
    short[] draw_order = new short[] {
            0,1,2,0,2,3
    };

    //Copy the draw order into buffer
    ByteBuffer dlb = ByteBuffer.allocateDirect(draw_order.length * 2); //2 bytes per short
    dlb.order(ByteOrder.nativeOrder());
    ShortBuffer drawListBuffer = dlb.asShortBuffer();
    drawListBuffer.put(draw_order);
    drawListBuffer.position(0);

    //Activate shader and pass the shader properties
    int program = program_circle.getID();
    program_circle.useProgram();

    float[] color_array = Utilities.getColorArray(color);
    int prop_color =  GLES20.glGetUniformLocation(program, "vColor");
    int mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    GLES20.glUniform4f(prop_color, color_array[0], color_array[1], color_array[2], color_array[3]);
    GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, matrix_translation_applied, 0);
    //Pass the width of the circle to the shader and calculate the inner radius
    int prop_width =  GLES20.glGetUniformLocation(program, "vWidth");
    // The shader works in normalised radius, so the ring thickness is passed as a fraction of the
    // quad half-size.
    GLES20.glUniform1f(prop_width, inner/outer);

    //Prepare the vertices array for the shader
    int handle_vertices = GLES20.glGetAttribLocation(program, "vPosition");
    GLES20.glEnableVertexAttribArray(handle_vertices);
    GLES20.glVertexAttribPointer(handle_vertices, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

    //Prepare the normals array for the shader
    int handle_coords = GLES20.glGetAttribLocation(program, "vNormals");
    GLES20.glEnableVertexAttribArray(handle_coords);
    GLES20.glVertexAttribPointer(handle_coords, 3, GLES20.GL_FLOAT, false, 12, normalsBuffer);

    //Draw
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, draw_order.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

    //Disable again
    GLES20.glDisableVertexAttribArray(handle_vertices);
    GLES20.glDisableVertexAttribArray(handle_coords);
  }

  @Override
  public void drawCircleFilled(float x, float y, float outer, int color)
  {

    float[] matrix_translation = new float[16];
    Matrix.setIdentityM(matrix_translation, 0);
    Matrix.translateM(matrix_translation, 0, x, y, 0);
    float[] matrix_translation_applied = new float[16];
    Matrix.multiplyMM(matrix_translation_applied, 0, matrix_mvp, 0, matrix_translation, 0);

    outer = outer/2.0f;

    float[] vertices = new float[] {
            -outer, outer, 0.0f,
            -outer, -outer, 0.0f,
            outer, -outer, 0.0f,
            outer, outer, 0.0f
    };

    //Copy the vertices into float buffer
    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(vertices);
    vertexBuffer.position(0);

    //Generate normals
    float[] normals = new float[] {
            -1f, 1f, 0.0f,
            -1f, -1f, 0.0f,
            1f, -1f, 0.0f,
            1f, 1f, 0.0f
    };

    //Copy the normals into float buffer
    ByteBuffer bb2 = ByteBuffer.allocateDirect(normals.length * 4);
    bb2.order(ByteOrder.nativeOrder());
    FloatBuffer normalsBuffer = bb2.asFloatBuffer();
    normalsBuffer.put(normals);
    normalsBuffer.position(0);

    //Defined the order to connect the vertices
    short[] draw_order = new short[] {
            0,1,2,0,2,3
    };

    //Copy the draw order into buffer
    ByteBuffer dlb = ByteBuffer.allocateDirect(draw_order.length * 2); //2 bytes per short
    dlb.order(ByteOrder.nativeOrder());
    ShortBuffer drawListBuffer = dlb.asShortBuffer();
    drawListBuffer.put(draw_order);
    drawListBuffer.position(0);

    //Activate shader and pass the shader properties
    int program_id = program_circle_filled.getID();
    program_circle_filled.useProgram();

    float[] color_array = Utilities.getColorArray(color);
    int prop_color =  GLES20.glGetUniformLocation(program_id, "vColor");
    int mMVPMatrixHandle = GLES20.glGetUniformLocation(program_id, "uMVPMatrix");
    GLES20.glUniform4f(prop_color, color_array[0], color_array[1], color_array[2], color_array[3]);
    GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, matrix_translation_applied, 0);

    //Prepare the vertices array for the shader
    int handle_vertices = GLES20.glGetAttribLocation(program_id, "vPosition");
    GLES20.glEnableVertexAttribArray(handle_vertices);
    GLES20.glVertexAttribPointer(handle_vertices, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

    //Prepare the normals array for the shader
    int handle_coords = GLES20.glGetAttribLocation(program_id, "vNormals");
    GLES20.glEnableVertexAttribArray(handle_coords);
    GLES20.glVertexAttribPointer(handle_coords, 3, GLES20.GL_FLOAT, false, 12, normalsBuffer);

    //Draw
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, draw_order.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

    //Disable again
    GLES20.glDisableVertexAttribArray(handle_vertices);
    GLES20.glDisableVertexAttribArray(handle_coords);
  }

  @Override
  public void drawHandle(float x, float y, int type, boolean selected)
  {
    int color = Color.MAGENTA;
    switch (type)
    {
      // Each type code selects a colour pair; any other code is drawn in magenta.
      case HANDLE_SEGMENT:
        color = selected ? handle_color_segment : handle_color_deselected;
        break;
      case HANDLE_FIGURE:
        color = selected ? handle_color_figure : handle_color_figure_deselected;
        break;
      case HANDLE_DISABLED:
        color = selected ? handle_color_segment : handle_color_disabled;
        break;
    }
    drawCircleFilled(x, y, handle_size, color);
  }

  /**
   * Draws the background of the scene.
   */
  private void drawBackground()
  {
    //Reset color if requested and clear view
    if(!background_color_set)
    {
      float[] color = Utilities.getColorArray(background_color);
      GLES20.glClearColor(color[0], color[1], color[2], color[3]); //Background color
      background_color_set = true;
    }
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);  //Clear color and depth buffers

    //Draw a border around the screen
    float ratio = width/height;
    float r0 = -ratio, r1 = ratio, r2 = 2*ratio;
    // The border width is divided by zoom so that it stays the same on screen at any zoom level.
    float w = BACKGROUND_BORDER_WIDTH / camera_zoom;
    float x = -w/2.0f, y = w/2.0f;

    //Draw whole screen
    drawLine(r0 + x, 1 + y, 90, r2 + w, w, border_color);
    // The vertical offset uses x (-w/2), which places the bottom edge just below -1 just as the
    // top edge sits just above +1.
    drawLine(r0 + x, -1 + x, 90, r2 + w, w, border_color);
    drawLine(r0 + x, 1 + y, 180, 2 + w, w, border_color);
    drawLine(r1 + y, 1 + y, 180, 2 + w, w, border_color);
  }

  @Override
  public int getBackgroundColor()
  {
    return background_color;
  }

  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    boolean consumedInput = handleInput(e);
    Touch touch = new Touch(e, this, last_touch, handle_size);
    last_touch = touch;

    if(listener != null)
    {
      if(!consumedInput)
      {
        if(e.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
          // The gesture is forwarded only when the listener accepts the initial DOWN by returning
          // non-null. Later events are sent only while this flag remains set.
          isPropagatingGesture = listener.onStartTouchEvent(touch, false) != null;
        }
        else if(isPropagatingGesture && (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL))
        {
          listener.onEndTouchEvent(touch);
          isPropagatingGesture = false;
        }
        else if(isPropagatingGesture)
        {
          listener.onTouchEvent(touch);
        }
      }
      else
      {
        // When a pinch takes over input, the listener's active gesture is ended so it never sees a
        // half-finished touch.
        if(isPropagatingGesture)
        {
          listener.onEndTouchEvent(touch);
          isPropagatingGesture = false;
        }
      }

      // Only redraws when a listener is set, because the view renders only when dirty.
      requestRender();
    }

    return true;
  }

  public void setOnTouchListener(IInput callback)
  {
    this.listener = callback;
  }

  private boolean handleInput(MotionEvent e)
  {
    switch(e.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        reachedDoubleTouch = false;
        firstPointerDownTime = System.currentTimeMillis();
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        double_touch_start_time = System.currentTimeMillis();
      {
        if(e.getPointerCount() > 1)
        {
          reachedDoubleTouch = true;
          // A second finger counts as pan/zoom only if it lands within 100 ms of the first. Slower
          // second fingers are left to the listener.
          if (System.currentTimeMillis() - firstPointerDownTime < TWO_FINGER_ACCEPT_THRESHOLD)
          {
            isInGesture = true;
          }
        }
        break;
      }

      case MotionEvent.ACTION_POINTER_UP:
      {
        // A pointer count of two or fewer at POINTER_UP means at most one finger will remain, so
        // the pinch ends.
        if(e.getPointerCount() <= 2)
        {
          isInGesture = false;
        }
        if(reachedDoubleTouch)
        {
        }
        break;
      }

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      {
        isInGesture = false;
        // If the whole touch ends within 110 ms of a second finger coming down, the event is
        // treated as a two-finger tap and the view resets.
        if(double_touch_start_time + VIEW_RESET_MAX_TAP_TIME > System.currentTimeMillis())
        {
          setProjectionMatrix(0,0,1);
        }
        break;
      }
    }

    if (isInGesture)
    {
      // The same mapping as screenToWorld, without subtracting the camera offset. Only deltas
      // between events are used, so the offset cancels out.
      float x0 = (e.getX(0) / width * viewport_width - viewport_width/2) / camera_zoom;
      float y0 = (-e.getY(0) / height * 2 + 1) / camera_zoom;
      float x1 = (e.getX(1) / width * viewport_width - viewport_width/2) / camera_zoom;
      float y1 = (-e.getY(1) / height * 2 + 1) / camera_zoom;

      float mid_x = (x0+x1)/2;
      float mid_y = (y0+y1)/2;
      // Multiplying by zoom undoes the earlier division, so the distance is in unzoomed view units
      // and the zoom rate does not depend on the current zoom.
      float distance = (float) Math.sqrt(Math.pow(x1 * camera_zoom  - x0 * camera_zoom, 2) + Math.pow(y1 * camera_zoom - y0 * camera_zoom, 2));

      // On the event where the second finger lands, the reference values are seeded from the
      // current ones, so the first step produces no pan or zoom jump.
      if(e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
      {
        this.input_last_x = mid_x;
        this.input_last_y = mid_y;
        this.input_last_distance = distance;
      }

      float zoom_factor = CAMERA_ZOOM_SPEED;
      float pos_x = mid_x - input_last_x;
      float pos_y = mid_y - input_last_y;
      // Zoom changes linearly with pinch distance. Example: spreading by 0.1 view units raises
      // zoom by 0.13.
      float new_zoom = camera_zoom + (distance - input_last_distance) * zoom_factor;
      setProjectionMatrix(camera_positionX + pos_x, camera_positionY + pos_y, new_zoom);

      input_last_distance = distance;
      input_last_x = mid_x;
      input_last_y = mid_y;
    }

    return isInGesture;


  }
}
