package com.minodor.animatemefree.structure.segments;

import android.graphics.Color;

import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.structure.input.Touch;

import org.json.JSONObject;

/**
 * The line segment is the base class for any segment that is drawn with a line (e.g. not a blank
 * segment).
 * A line segment can be handled and manipulated by touch-events and has basic linear properties
 * such as length, width and color.
 */
public abstract class LineSegment extends Segment {

    //Changes smallest and largest line-width
    public static final float MIN_WIDTH = 0.003f, MAX_WIDTH = 2f;
    //Higher value makes size change quicker. Lower values make it slower but give more control
    public static final float WIDTH_TOUCH_SENSITIVITY = 1.5f;

    /**
     * Stored without scale: getters multiply by getScale and setters divide, so the stored value
     * stays the same when the scale changes.
     */
    private float width = 0.1f;
    private int color = Color.BLACK;

    //Internal variables
    boolean touch_included_secondary = false;
    float touch_x_correction;
    float touch_y_correction;
    /**
     * The finger spacing at the previous move event, so each pinch step applies only the change
     * since then.
     */
    float last_touches_distance;

    /**
     * Gets the width of the line (not the height, as thats determined by the length of the line)
     */
    public float getLineWidth() {
        // Example: a stored width of 0.1 at scale 2 is reported as 0.2.
        return width * getScale();
    }

    /**
     * Gets the line color of this segment
     */
    public int getLineColor() {
        return color;
    }

    /**
     * Sets the line width of the segment
     */
    public void setLineWidth(float width) {
        // The clamp applies to the unscaled value, so on screen the limits are MIN_WIDTH and
        // MAX_WIDTH times the scale. A scale of zero would divide by zero.
        this.width = Math.min(Math.max(width / getScale(), MIN_WIDTH), MAX_WIDTH);
    }

    /**
     * Sets the line color of this segment
     */
    public void setLineColor(int color) {
        this.color = color;
    }

    /**
     * Tells the Segment that there is a touch-event.
     * This is called when the primary touch has just fallen on the screen.
     *
     * @param touch The touch-even that occurred
     * @param force If true, the touch will be virtually placed on the handle, no matter where it is
     *              actually placed on the screen.
     */
    @Override
    public IInput onStartTouchEvent(Touch touch, boolean force) {
        // The handle test runs first and the animatable/edit-mode rule can then veto it, so a
        // forced touch is still refused by a non-animatable segment outside edit mode.
        boolean touch_accepted = false;

        //Check if the handle is in the touch radius
        if (touch.canAcceptHandleTouch(getEndPositionX(), getEndPositionY())||force) {
            touch_accepted = true;
        }

        //If the Segment is non-animatable AND not in edit-mode, a click makes no sense
        //so reject it
        if (!getAnimatable() && !getEditMode())
            touch_accepted = false;

        if (touch_accepted) {
            if (!force) {
                // Offset between the finger and the handle at touch start, so dragging keeps the
                // handle at the same distance instead of jumping under the finger.
                touch_x_correction = touch.getPrimaryTouchX() - getEndPositionX();
                touch_y_correction = touch.getPrimaryTouchY() - getEndPositionY();
            } else {
                touch_x_correction = 0f;
                touch_y_correction = 0f;
            }
            setSelected(true);
            // A forced touch moves the segment at once to the touch point.
            if(force) onTouchEvent(touch);
            // A pinch in progress from an earlier gesture must not carry over its old baseline
            // distance.
            touch_included_secondary = false;
            return this;
        } else {
            //If touch-event was not accepted, its likely one of your children accepted it
            //so pass it on to them
            for (int i = 0; i < children.size(); i++) {
                // Children are asked in list order and the first one that accepts wins.
                if (children.get(i) instanceof IInput) {
                    IInput result = ((IInput) children.get(i)).onStartTouchEvent(touch, false);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * When a a touch-event occurs after this segment has been selected.
     * This is called on a touch-move.
     */
    @Override
    public void onTouchEvent(Touch touch) {
        //According to the change of the distance between the two fingers the width can be changed
        if(getEditMode()) {
            // On the first move with two fingers only the baseline distance is recorded, so the
            // width does not jump.
            if(touch.secondaryTouch() && !touch_included_secondary){
                //Set the first distance between the two fingers
                last_touches_distance = touch.getTouchDistance();
                touch_included_secondary = true;
            }
            else if (!touch.secondaryTouch()) {
                // Lifting the second finger resets the pinch, so the next pinch starts from a new
                // baseline.
                touch_included_secondary = false;
            }
            else if(touch_included_secondary){
                //Check how the distance has changed in that time and change the line width
                //accordingly
                setLineWidth(getLineWidth() + (touch.getTouchDistance() - last_touches_distance)*WIDTH_TOUCH_SENSITIVITY);
                // The baseline moves forward every step. Example: a spacing going from 0.20 to
                // 0.24 adds 0.04 times 1.5, so 0.06 of width.
                last_touches_distance = touch.getTouchDistance();
            }

            // The primary finger still drags the end point while pinching.
            setWorldPosition(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
        } else {
            setRotation(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
        }

    }

    /**
     * When a a touch-event occurs after this segment has been selected.
     * This is called when the touch ends.
     */
    @Override
    public void onEndTouchEvent(Touch touch) {
        // The release point is applied once more, but only the position is used and the pinch
        // width is not touched.
        if(getEditMode())
            setWorldPosition(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
        else {
            setRotation(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
        }
    }

    /**
     * Tells the Segment that it has finished a touch-event and unselects it.
     */
    @Override
    public void onFinishTouchEvent() {
        setSelected(false);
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
        super.addDerive(other_segment);
        if(other_segment instanceof LineSegment){
            // The raw fields are copied without scaling, so the derived segment looks the same
            // only when both segments have the same scale.
            this.color = ((LineSegment)other_segment).color;
            this.width = ((LineSegment)other_segment).width;
        }
    }

    /**
     * Adds all relevant properties of the line for serialization to the provided JSONObject.
     * You should override this function to add any properties relevant to the serialization of
     * your object.
     * NOTE, this function __should__ call super.addSerialization(json_object); first.
     */
    @Override
    protected void addSerialization(JSONObject json_object) {
        super.addSerialization(json_object);
        try {
            // The width is stored as raw float bits in an int, so the float value survives reload
            // exactly.
            json_object.put("width", Float.floatToIntBits(width));
            json_object.put("color", color);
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
            // Must use the same bit conversion as addSerialization. If a key is missing, the
            // fields read before it stay loaded.
            width = Float.intBitsToFloat(json_object.getInt("width"));
            color = json_object.getInt("color");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
