/*
 * Draws figures and animation frames onto an offscreen ARGB bitmap through an Android Canvas,
 * converting normalized coordinates to pixels. Callers must call beginRender, then the draw or
 * render methods, then endRender. endRender returns the bitmap and drops the canvas. The draw
 * methods throw outside that span.
 */
package com.minodor.animatemefree.rendering.software;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.animation.Animation;
import com.minodor.animatemefree.structure.figure.Figure;

public class SoftwareRenderer implements RenderCalls {

	Canvas canvas;
	Bitmap bitmap;

	boolean isRunningRender = false;
	int background_color = Color.WHITE;

	public void beginRender(int width, int height) {
		isRunningRender = true;

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap);
	}

	public Bitmap endRender() {
		isRunningRender = false;

		Bitmap result = bitmap;

		canvas = null;
		bitmap = null;

		return result;
	}

	/**
	 * y spans -1..1 and x is scaled by the aspect ratio. For example, width 200 and height 100
	 * give aspect 2, so x = 1 maps to (1 + 0.5) / 2 * 200 = 150.
	 */
	private float mapX(float x) {
		float aspect = (float) bitmap.getWidth() / bitmap.getHeight();

		return ((1f + x / aspect) / 2f) * bitmap.getWidth();
	}

	/**
	 * Flips y so that +1 is the top row. With height 100, y = 1 gives 0 and y = -1 gives 100.
	 */
	private float mapY(float y) {
		return bitmap.getHeight() - bitmap.getHeight() * (1f + y) / 2f;
	}

	public void drawLine(float x, float y, float rotation, float length,
			float width, int color) {
		if (!isRunningRender)
			throw new RuntimeException(
					"You must only use this method between calls to beginRender and endRender");

		// Rotation is in degrees, measured from +y toward +x. For example, 90 degrees with length
		// 1 ends one unit to the right.
		float endX = x + ((float) Math.sin(Math.toRadians(rotation)) * length);
		float endY = y + ((float) Math.cos(Math.toRadians(rotation)) * length);

		canvas.drawLine(mapX(x), mapY(y), mapX(endX), mapY(endY),
				createPaint(color, width, false));

		// Circles with a diameter equal to the stroke width round off both ends.
		drawCircleFilled(x, y, width, color);
		drawCircleFilled(endX, endY, width, color);
	}

	public void drawCircle(float x, float y, float size, float width, int color) {
		if (!isRunningRender)
			throw new RuntimeException(
					"You must only use this method between calls to beginRender and endRender");

		// Size acts as a diameter in height units, so size 2 spans the full bitmap height.
		canvas.drawCircle(mapX(x), mapY(y),
				bitmap.getHeight() / 2f * (size / 2f), createPaint(color, width, false));
	}

	public void drawCircleFilled(float x, float y, float size, int color) {
		if (!isRunningRender)
			throw new RuntimeException(
					"You must only use this method between calls to beginRender and endRender");

		canvas.drawCircle(mapX(x), mapY(y),
				bitmap.getHeight() / 2f * (size / 2f), createPaint(color, 0.0f, true));
	}
	
	public void drawHandle(float x, float y, int type, boolean selected) {
		if (!isRunningRender)
			throw new RuntimeException(
					"You must only use this method between calls to beginRender and endRender");
		
		throw new RuntimeException("This is not supported by the software renderer");		
	}

	public void renderFigure(Figure figure) {
		figure.render(this, false);
	}

	/**
	 * Needs beginRender first because it paints the whole canvas in the animation's background
	 * color before drawing the first frame.
	 */
	public void renderAnimationStartFrame(Animation animation) {
		animation.gotoStart();
		background_color = animation.getBackgroundColor();
		
		canvas.drawColor(background_color);
		animation.render(this, false);
	}
	
	private Paint createPaint(int color, float width, boolean filled)
	{
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		
		if(filled)
			paint.setStyle(Paint.Style.FILL);
		else
		{
			paint.setStrokeWidth(bitmap.getHeight() * (width/2f));
			paint.setStyle(Paint.Style.STROKE);
		}
		
		return paint;
	}
	
	public int getBackgroundColor()
	{
		return background_color;
	}
}
