package com.minodor.animatemefree.structure.segments;

import com.minodor.animatemefree.Utilities;
import com.minodor.animatemefree.rendering.RenderCalls;

import org.json.JSONObject;

/**
 * The circle is a segment that is drawn as a circle rather than a straight line.
 * The length of the segment is used as the diameter.
 * When the line width is large enough, the circle is drawn filled.
 */
public class Circle extends LineSegment {

    //The factor of the length of the radius vs the line-width of the circle.
    //If the line width is greater than this amount, the circle becomes filled
    public static final float BECOME_FILLED_SIZE_FRACTION = 0.5f;
    /**
     * Identifies this segment type and must not match another segment type's id.
     */
    public static final int SEGMENT_TYPE_ID = 8;

    //Internal vars
    boolean filled = false;

    /**
     * Gets whether the circle is filled
     */
    public boolean getFilled() {
        // Also changed as a side effect of setLineWidth, so a later width change can undo an
        // explicit setFilled.
        return filled;
    }

    /**
     * Sets whether the circle is filled or not
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    /**
     * Draws the circle to the canvas
     *
     * @param renderer        the render callback to use
     * @param onion_phase     If true, the derived segment will be drawn by the renderer in an
     *                        onion-skin effect.
     */
    @Override
    public void draw(RenderCalls renderer, boolean onion_phase) {
        // The circle is drawn around its center, which lies halfway between the start and
        // end position of the segment.
        float display_origin_x = (getStartPositionX() + getEndPositionX()) / 2f;
        // The renderers take the size as a diameter, so the circle passes through start and end.
        float display_origin_y = (getStartPositionY() + getEndPositionY()) / 2f;

        //Set drawing color
        int draw_color = getLineColor();
        if (onion_phase) {
            // True fades the colour toward the background by ONION_SKIN_OPACITY, which is the
            // onion-skin look.
            draw_color = Utilities.blendColors(draw_color, renderer.getBackgroundColor(), ONION_SKIN_OPACITY);
        }

        //Check for filled circle
        if (this.filled) {
            // A filled circle ignores the line width entirely.
            renderer.drawCircleFilled(display_origin_x, display_origin_y, getLength(), draw_color);
        } else {
            renderer.drawCircle(display_origin_x, display_origin_y, getLength(), getLineWidth(), draw_color);
        }
    }

    /**
     * When this Segment is derived by an already existing segment, only the overlapping
     * properties are directly copied, like animation-type.
     * You should override this function to do any extra derivation of properties relevant to
     * your type of Segment.
     * NOTE, this function __should__ call super.addDerive(segment);
     */
    @Override
    public void addDerive(Segment other_segment) {
        // The base part runs first so that common and line properties are copied before the
        // circle-only flag.
        super.addDerive(other_segment);
        // Deriving from a circle copies its filled flag; from any other type the current flag is
        // kept.
        if (other_segment instanceof Circle) {
            setFilled(((Circle) other_segment).getFilled());
        }
    }

    /**
     * Sets the line width of the segment
     */
    @Override
    public void setLineWidth(float new_width) {
        // The filled flag follows the requested width rather than the clamped one. Example: with
        // length 1 a request of 0.5 or more fills the circle.
        if (new_width >= getLength() * BECOME_FILLED_SIZE_FRACTION)
            setFilled(true);
        else setFilled(false);

        //Add a bit of margin to allow the circle to become completely filled if it needs to
        super.setLineWidth(Math.min(Math.max(new_width, MIN_WIDTH), getLength() * BECOME_FILLED_SIZE_FRACTION*1.01f));
    }

    /**
     * Adds all relevant properties of the circle for serialization to the provided JSONObject.
     * You should override this function to add any properties relevant to the serialization of
     * your object.
     * NOTE, this function __should__ call super.addSerialization(json_object); first.
     */
    @Override
    protected void addSerialization(JSONObject json_object) {
        // The key "filled" must match the one read in loadDeserialization.
        super.addSerialization(json_object);
        try {
            json_object.put("filled", filled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back the properties serialized in addSerialization() from the json_object that's been
     * passed to it.
     * You should override this function to read back any extra properties relevant to your
     * type of segment; They have to match exactly the property-names as you set them in
     * addSerialization();
     * NOTE, this function __should__ call super.loadDeserialization(json_object); first.
     */
    @Override
    protected void loadDeserialization(JSONObject json_object) {
        super.loadDeserialization(json_object);
        try {
            // If the key is missing, the exception is caught and filled keeps its previous value,
            // while the base fields are already loaded.
            filled = json_object.getBoolean("filled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
