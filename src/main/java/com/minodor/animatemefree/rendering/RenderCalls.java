/*
 * Declares the drawing operations a renderer must supply (lines, outlined and filled circles,
 * editor handles and a background color), plus integer codes for handle types.
 */
package com.minodor.animatemefree.rendering;

public interface RenderCalls {
	
	public int HANDLE_SEGMENT = 3154;
	public int HANDLE_FIGURE = 5741;
	public int HANDLE_DISABLED = 4348;

	public void drawLine(float x, float y, float rotation, float length, float width, int color);
	public void drawCircle(float x, float y, float size, float width, int color);
	public void drawCircleFilled(float x, float y, float size, int color);
	public void drawHandle(float x, float y, int type, boolean selected);
	
	public int getBackgroundColor();
}
