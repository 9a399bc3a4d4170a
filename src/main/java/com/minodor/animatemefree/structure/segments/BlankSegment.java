package com.minodor.animatemefree.structure.segments;

import android.graphics.Color;

import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.structure.input.Touch;

/**
 * The blank segment is an invisible segment. It is drawn only when selected.
 * This segment can be selected and manipulated and it can parent children.
 */
public class BlankSegment extends Segment {

    /**
     * Alpha 40 of 255 keeps the selection line faint over whatever is drawn beneath it.
     */
    public static final int SELECTED_LINE_COLOR = Color.argb(40, 0, 0, 0);
    public static final float SELECTED_LINE_WIDTH = 0.01f;

    //Internal vars
    /**
     * Reset on every accepted start touch; this class only writes it and never reads it.
     */
    boolean touch_included_secondary = false;

    /**
     * Offset between the finger and the handle at touch start, so later moves keep the handle at
     * the same distance from the finger instead of jumping under it.
     */
    float touch_x_correction;
    float touch_y_correction;

    /**
     * Draws the blank segment to the canvas
     *
     * @param renderer    the render callback to use
     * @param onion_phase If true, the derived segment will be drawn by the renderer in an
     *                    onion-skin effect.
     */
    @Override
    protected void draw(RenderCalls renderer, boolean onion_phase) {
        // Nothing is drawn outside edit mode or when unselected, so a blank segment stays
        // invisible in the finished animation.
        if (getSelected() && getEditMode())
            renderer.drawLine(getStartPositionX(), getStartPositionY(), getWorldRotation(), getLength(), SELECTED_LINE_WIDTH, SELECTED_LINE_COLOR);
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
                // Example: a finger at (0.52, 0.30) on a handle at (0.50, 0.30) gives corrections
                // of (0.02, 0), and that offset is subtracted on every move.
                touch_x_correction = touch.getPrimaryTouchX() - getEndPositionX();
                touch_y_correction = touch.getPrimaryTouchY() - getEndPositionY();
            } else {
                // A forced touch counts as lying exactly on the handle, so no offset applies.
                touch_x_correction = 0f;
                touch_y_correction = 0f;
            }
            setSelected(true);
            // A forced touch moves the segment at once to the touch point, since no move event may
            // follow it.
            if(force) onTouchEvent(touch);
            touch_included_secondary = false;
            // This segment handles the gesture itself, and its children are not asked.
            return this;
        } else {
            //If touch-event was not accepted, its likely one of your children accepted it
            //so pass it on to them
            for (int i = 0; i < children.size(); i++) {
                // Children are asked in list order and the first one that accepts wins, so earlier
                // children take priority where handles overlap.
                if (children.get(i) instanceof IInput) {
                    IInput result = ((IInput) children.get(i)).onStartTouchEvent(touch, false);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        // Null tells the caller that neither this segment nor any descendant took the touch.
        return null;
    }

    /**
     * When a a touch-event occurs after this segment has been selected.
     * This is called on a touch-move.
     */
    @Override
    public void onTouchEvent(Touch touch) {
        // Edit mode drags both length and angle, while animation mode only rotates and keeps the
        // length.
        if (getEditMode())
            setWorldPosition(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
        else {
            setRotation(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
        }
    }

    /**
     * When a a touch-event occurs after this segment has been selected.
     * This is called when the touch ends.
     */
    @Override
    public void onEndTouchEvent(Touch touch) {
        // The release point is applied once more, so the last finger position is kept even without
        // a final move event.
        if (getEditMode())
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
        // Only selection is cleared here; the correction offsets stay until the next accepted
        // start touch overwrites them.
        setSelected(false);

    }


}
