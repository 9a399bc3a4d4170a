package com.minodor.animatemefree.structure.segments;

import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.figure.IRender;
import com.minodor.animatemefree.structure.input.IInput;

import org.json.JSONObject;

/**
 * The base segment class.
 * A segment is an object that has transform-properties (like length and position) and can
 * have child segments.
 * This class also enables the segment to be rendered (see the IRender interface)
 */
public abstract class Segment extends Transform implements IRender, IInput {

    /**
     * Weight used by blendColors to fade onion-skin drawings toward the background.
     */
    public static final float ONION_SKIN_OPACITY = 0.2f;

    //The multiplier by which a touched handle is made bigger to have to full size in touch
    public static final float HANDLE_TOUCH_SIZE_SCALE = 1f;

    //Internal vars
    private float length = 1f;
    boolean selected = false; //Whether this particular object has been selected for dragging
    boolean isAnimatable = true; //Whether this segment can be animated
    //Edit mode refers to the mode of dragging the segments and allowing them to be changed
    public boolean edit_mode = true;

    /**
     * Sets the length of the segment
     */
    public void setLength(float length) {
        // Stored without scale, like the line width. Example: a length of 2 at scale 2 is stored
        // as 1.
        this.length = length / getScale();
    }

    /**
     * Sets whether the segment can be animated
     */
    public void setAnimatable(boolean animatable) {
        isAnimatable = animatable;
    }

    /**
     * Gets whether this segment can be animated
     */
    public boolean getAnimatable() {
        return isAnimatable;
    }

    /**
     * Rotates the segment so it points towards the given x and y coordinates.
     */
    public void setRotation(float point_x, float point_y) {
        //Correct to center by subtracting displacement from touch
        float real_x = point_x - getStartPositionX();
        float real_y = point_y - getStartPositionY();

        //Find angle
        float world_rotation = 90f - (float) Math.toDegrees(Math.atan2(real_y, real_x));

        //Apply the changes
        setWorldRotation(world_rotation);
    }

    /**
     * Set length and rotation according to the accepted input x and y coordinates.
     */
    public void setWorldPosition(float point_x, float point_y) {
        //Correct to center by subtracting displacement from touch
        float real_x = point_x - getStartPositionX();
        // Offsets are taken from the start point, which stays fixed; only the end point follows
        // the input.
        float real_y = point_y - getStartPositionY();

        //Find length
        float new_length = (float) Math.sqrt(Math.pow(real_x, 2) + Math.pow(real_y, 2));

        //Find angle
        float world_rotation = 90f - (float) Math.toDegrees(Math.atan2(real_y, real_x));

        //Apply the changes
        setWorldRotation(world_rotation);
        // Rotation is set before length, and setLength divides by the scale, so the end point
        // lands on the input point.
        setLength(new_length);
    }

    /**
     * Gets the length of the segment
     */
    public float getLength() {
        return length * getScale();
    }

    /**
     * Gets the world x-coordinate of the end-position of this segment, which is computed based
     * on the start position, the length and angle the segment points to.
     */
    @Override
    public float getEndPositionX() {
        float x = getStartPositionX();
        // sin for x and cos for y follow the rotation measured from the +y axis, which matches
        // setRotation.
        x += getLength() * (float) Math.sin(Math.toRadians(getWorldRotation()));
        return x;
    }

    /**
     * Gets the world y-coordinate of the end-position of this segment, which is computed based
     * on the start position, the length and angle the segment points to.
     */
    @Override
    public float getEndPositionY() {
        float y = getStartPositionY();
        y += getLength() * (float) Math.cos(Math.toRadians(getWorldRotation()));
        return y;
    }

    /**
     * Executes the executor on this Segment AND all its children, and their children etc
     */
    public void execute(SegmentExecutor run_on_each_segment) {
        // Pre-order: the parent runs before its children, and every child must be a Segment or the
        // cast fails.
        run_on_each_segment.execute(this);
        for (int i = 0; i < children.size(); i++)
            ((Segment) children.get(i)).execute(run_on_each_segment);
    }

    /**
     * Renders this segment to the current canvas using the renderer provided,
     * and then renders all its children
     *
     * @param renderer        the render callback to use
     * @param onion_phase     If true, the derived segment will be drawn by the renderer in an
     *                        onion-skin effect.
     */
    @Override
    public void render(RenderCalls renderer, boolean onion_phase) {
        //Render self
        draw(renderer, onion_phase);
        //Render all children
        for (int i = 0; i < children.size(); i++)
            ((IRender) children.get(i)).render(renderer, onion_phase);
    }

    /**
     * Renders the handles of this segment (for touch control) on top of the handles of its
     * children.
     *
     * @param renderer The render callback to use.
     */
    @Override
    public void renderOverlay(RenderCalls renderer) {
        //Render all children
        for (int i = 0; i < children.size(); i++)
            ((IRender) children.get(i)).renderOverlay(renderer);
        //And render this object on top of it
        if (getEditMode() || getAnimatable()) {
            //Animatable and non-animatable segments use different handle types
            int type_id = RenderCalls.HANDLE_DISABLED;
            // The renderer picks the handle colours by type; animatable segments use HANDLE_SEGMENT.
            // Nothing is drawn for a non-animatable segment outside edit mode.
            if(getAnimatable()) type_id = RenderCalls.HANDLE_SEGMENT;
            renderer.drawHandle(getEndPositionX(), getEndPositionY(), type_id, getSelected());
        }
    }

    /**
     * Adds all relevant properties of the segment for serialization to the provided JSONObject.
     * You should override this function to add any properties relevant to the serialization of
     * your object.
     * NOTE, this function __should__ call super.addSerialization(json_object); first.
     */
    @Override
    protected void addSerialization(JSONObject json_object) {
        super.addSerialization(json_object);
        try {
            // Raw unscaled length stored as float bits for an exact round trip.
            json_object.put("length", Float.floatToIntBits(length));
            json_object.put("animatable", isAnimatable);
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
            // Must use the same bit conversion and key names as addSerialization.
            length = Float.intBitsToFloat(json_object.getInt("length"));
            isAnimatable = json_object.getBoolean("animatable");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When this Segment is derived by an already existing segment, the animatable status,
     * length and rotation are copied.
     * You should override this function to do any extra derivation of properties relevant to
     * your type of Segment.
     * NOTE, this function __should__ call super.addDerive(segment);
     */
    protected void addDerive(Segment other_segment) {
        this.isAnimatable = other_segment.isAnimatable;
        this.length = other_segment.length;
        // The rotation is copied through the getter and setter rather than the raw field, unlike
        // the length.
        this.setRotation(other_segment.getRotation());
    }

    /**
     * Derives the properties of the segment in the parameter into this segment.
     *
     * @param other_segment The segment to derive properties from
     */
    public void derive(Segment other_segment) {
        // Runs the whole subclass chain of addDerive; subclasses extend that chain rather than
        // this method.
        addDerive(other_segment);
    }

    /**
     * Draws this segment to the canvas
     * @param renderer        the render callback to use
     * @param onion_phase     If true, the derived segment will be drawn by the renderer in an
     *                        onion-skin effect.
     */
    protected abstract void draw(RenderCalls renderer, boolean onion_phase);

    /**
     * Sets whether this Segment can be dragged around on the canvas
     * Use this to enable/disable pointing mode for this segment, like
     * in animation-mode or in segment point mode. You can disable and enable point mode in a
     * progress of touch fluidly, this wont affect the selected status of the segment.
     */
    public void setEditMode(boolean edit_mode) {
        this.edit_mode = edit_mode;
    }

    /**
     * Gets whether this Segment can be dragged around on the canvas
     */
    public boolean getEditMode() {
        return edit_mode;
    }
}
