package com.minodor.animatemefree.structure.segments;

import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.rendering.RenderCalls;

/**
 * The line is a very basic type of segment. It only draws a line of a certain width and color
 */
public class Line extends LineSegment {
    /**
     * Identifies this segment type and must not match another segment type's id.
     */
    public static final int SEGMENT_TYPE_ID = 1;
    /**
     * Draws the line to the canvas
     * @param renderer        the render callback to use
     * @param onion_phase If true, the derived segment will be drawn by the renderer in an
     *                        onion-skin effect.
     */
    @Override
    public void draw(RenderCalls renderer, boolean onion_phase) {
        // The onion phase draws the same geometry with only the colour faded toward the
        // background.
        if(onion_phase) {
            //Override draw color to mix in with the current background color
            int draw_color = getLineColor();
            draw_color = Utilities.blendColors(draw_color, renderer.getBackgroundColor(), ONION_SKIN_OPACITY);
            //Draw line
            renderer.drawLine(getStartPositionX(), getStartPositionY(), getWorldRotation(), getLength(), getLineWidth(), draw_color);
        }
        else {
            //Draw line
            renderer.drawLine(getStartPositionX(), getStartPositionY(), getWorldRotation(), getLength(), getLineWidth(), getLineColor());
        }
    }
}
