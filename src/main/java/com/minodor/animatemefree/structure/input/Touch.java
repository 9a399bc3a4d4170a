/*
 * Wraps one MotionEvent, converting pointer positions to world coordinates through the view and
 * tracking the primary pointer by ID across events so it stays the same finger as others go down
 * and up. Two-pointer distance and angle feed gesture handling, and the hit tests check pointer
 * index 0 against a target.
 */
package com.minodor.animatemefree.structure.input;

import android.view.MotionEvent;

import com.minodor.animatemefree.rendering.opengl.MyGLSurfaceView;

public class Touch {
    private MotionEvent motionEvent;
    float handle_touch_radius = 0;
    private MyGLSurfaceView renderer;
    private int primary_pointer_id = -1;

    public Touch(MotionEvent e, MyGLSurfaceView r, Touch previousTouch, float handle_radius) {
        motionEvent = e;
        renderer = r;
        handle_touch_radius = handle_radius;
        // A new gesture, or no history, takes pointer index 0 as primary.
        if (getAction() == MotionEvent.ACTION_DOWN || previousTouch == null) {
            primary_pointer_id = motionEvent.getPointerId(0);

            primary_touch_x = renderer.screenToWorldX(motionEvent, 0);
            primary_touch_y = renderer.screenToWorldY(motionEvent, 0);
        } else if (previousTouch != null) {
            primary_pointer_id = previousTouch.primary_pointer_id;

            // Pointer indices shift between events, so the stored ID is mapped back to an index;
            // if that pointer is gone, the last known position is kept.
            int p = motionEvent.findPointerIndex(previousTouch.primary_pointer_id);
            if (p != -1) {
                primary_pointer_id = previousTouch.primary_pointer_id;
                primary_touch_x = renderer.screenToWorldX(motionEvent, p);
                primary_touch_y = renderer.screenToWorldY(motionEvent, p);
            } else {
                primary_touch_x = previousTouch.primary_touch_x;
                primary_touch_y = previousTouch.primary_touch_y;
            }
        }

        // The secondary position is read from pointer index 1.
        if (secondaryTouch()) {
            secondary_touch_x = renderer.screenToWorldX(motionEvent, 1);
            secondary_touch_y = renderer.screenToWorldY(motionEvent, 1);
        }
    }

    float primary_touch_x = 0, primary_touch_y = 0;
    float secondary_touch_x = 0, secondary_touch_y = 0;

    public float getPrimaryTouchX() {
        return primary_touch_x;
    }

    public float getPrimaryTouchY() {
        return primary_touch_y;
    }

    // WARNING: Only call these methods if they exist
    public float getSecondaryTouchX() {
        return secondary_touch_x;
    }

    public float getSecondaryTouchY() {
        return secondary_touch_y;
    }

    public float getTouchDistance() {
        float distance = (float) Math.sqrt(Math.pow(getSecondaryTouchX() - getPrimaryTouchX(), 2f)
                + Math.pow(getSecondaryTouchY() - getPrimaryTouchY(), 2f));
        // Example: points (0, 0) and (3, 4) are 5 apart, which becomes 10 at camera scale 2.
        return distance * renderer.getCameraScale();
    }

    public float getTouchAngle() {
        if (!secondaryTouch()) {
            throw new UnsupportedOperationException("You cannot call this method unless there is a secondary touch.");
        }
        float dx = getSecondaryTouchX() - getPrimaryTouchX();
        float dy = getSecondaryTouchY() - getPrimaryTouchY();

        // Arguments are (dx, dy), so 0 degrees points along +y and 90 along +x; results lie in
        // -180..180.
        return (float) Math.toDegrees(Math.atan2(dx, dy));
    }

    public boolean secondaryTouch() {
        int adj = 0;
        // During ACTION_POINTER_UP the lifting pointer is still counted, so two pointers with one
        // lifting report no secondary touch.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            adj = -1;
        }
        return (motionEvent.getPointerCount() + adj) > 1;
    }

    public boolean canAcceptTouch(float target_x, float target_y, float size) {
        float x = renderer.screenToWorldX(motionEvent, 0);
        float y = renderer.screenToWorldY(motionEvent, 0);

        float distance = (float) Math.sqrt(Math.pow(target_x - x, 2.0) + Math.pow(target_y - y, 2.0));

        // Strict comparison: a point exactly size away is a miss.
        return distance < size;
    }

    public boolean canAcceptHandleTouch(float target_x, float target_y) {
        float x = renderer.screenToWorldX(motionEvent, 0);
        float y = renderer.screenToWorldY(motionEvent, 0);

        float distance = (float) Math.sqrt(Math.pow(target_x - x, 2.0) + Math.pow(target_y - y, 2.0));

        // Accepts within half of handle_touch_radius, for example 20 world units when the radius
        // value is 40.
        return distance < handle_touch_radius / 2;
    }

    public int getAction() {
        // The masked action drops the pointer index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP compare directly.
        return motionEvent.getActionMasked();
    }
}
