/*
 * Represents a figure as the root Transform that owns a world position and forwards rendering and
 * touches to its children. A touch on the figure's handle makes the figure itself the input
 * acceptor: one finger drags it, and a second finger rotates and scales it, with baselines kept in
 * fields between events. Position is stored as raw float bits in both the JSON and the per-frame
 * string maps, so values round-trip exactly. The nested State gathers one Transform.State for each
 * transform the execute callback receives, to be applied, interpolated by transform ID, or written
 * to and read from JSON.
 */
package com.minodor.animatemefree.structure.figure;

import android.graphics.Color;

import com.minodor.animatemefree.rendering.RenderCalls;
import com.minodor.animatemefree.structure.input.IInput;
import com.minodor.animatemefree.structure.input.Touch;
import com.minodor.animatemefree.structure.segments.Segment;
import com.minodor.animatemefree.structure.segments.Transform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main hierarchical structure of the frames information.
 *
 */
public class Figure extends Transform implements IRender, IInput {
    public static final int HANDLE_COLOR = Color.rgb(128, 128, 0);
    public static final int HANDLE_COLOR_ACTIVE = Color.YELLOW;

    /**
     * True while the previous move event had two pointers, so onTouchEvent re-baselines angle and
     * distance exactly once when a second finger arrives.
     */
    boolean lastTouchIncludedSecondTouch = false;

    /**
     * Only Segment transforms take the flag; the callback returns false for every transform it
     * receives.
     */
    public void setEditMode(final boolean editMode) {
        execute(new Transform.IExecutor() {
            @Override
            public boolean execute(Transform t) {
                if (t instanceof Segment) {
                    Segment s = (Segment) t;
                    s.setEditMode(editMode);
                }
                return false;
            }
        });
    }

    public float getStartPositionX() {
        return x;
    }

    public float getStartPositionY() {
        return y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void render(RenderCalls renderCalls, boolean ghostly) {
        // Each child is cast to IRender, so a child that does not implement it throws
        // ClassCastException here.
        for (int i = 0; i < children.size(); i++) {
            ((IRender) children.get(i)).render(renderCalls, ghostly);
        }
    }

    @Override
    public void renderOverlay(RenderCalls renderCalls) {
        // Child overlays are drawn first so the figure handle is drawn over them.
        for (int i = 0; i < children.size(); i++) {
            ((IRender) children.get(i)).renderOverlay(renderCalls);
        }

        // Draw handle
        renderCalls.drawHandle(getEndPositionX(), getEndPositionY(), RenderCalls.HANDLE_FIGURE, getSelected());
    }

    public static final float SCALE_MIN = 0.1f;
    public static final float SCALE_MAX = 5f;
    public static final float SCALE_SPEED = 1f;

    /**
     * Offset from figure origin to finger at touch start, and the distance and angle from the last
     * two-finger event.
     */
    float touch_x_correction, touch_y_correction;
    float last_touch_distance, last_touch_rotation;

    @Override
    public IInput onStartTouchEvent(Touch touch, boolean outsideHit) {
        IInput acceptor = this;
        boolean handle_touch = touch.canAcceptHandleTouch(getStartPositionX(), getStartPositionY());
        if (handle_touch) {
            // Set position correction
            touch_x_correction = touch.getPrimaryTouchX() - getStartPositionX();
            touch_y_correction = touch.getPrimaryTouchY() - getStartPositionY();
            setSelected(true);
        } else {
            // Without a handle hit, IInput children are asked in order and the first non-null
            // acceptor wins; null means nothing here took the touch.
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i) instanceof IInput) {
                    acceptor = ((IInput) children.get(i)).onStartTouchEvent(touch, false);
                    if (acceptor != null) return acceptor;
                }
            }
            acceptor = null;
        }

        return acceptor;
    }

    @Override
    public void onTouchEvent(Touch touch) {
        setPosition(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);

        if (touch.secondaryTouch() && !lastTouchIncludedSecondTouch) {
            // Re-baseline two finger movements for scale and rotation
            last_touch_rotation = touch.getTouchAngle();
            last_touch_distance = touch.getTouchDistance();
            lastTouchIncludedSecondTouch = true;
        }

        if (touch.secondaryTouch()) {
            // Rotation and scale correction
            setRotation(getRotation() + touch.getTouchAngle() - last_touch_rotation);
            setScale(Math.max(Math.min(getScale() + (touch.getTouchDistance() - last_touch_distance) * SCALE_SPEED,
                    SCALE_MAX), SCALE_MIN));

            // Re-baseline for scale-rotation updates
            last_touch_rotation = touch.getTouchAngle();
            last_touch_distance = touch.getTouchDistance();
        } else if (lastTouchIncludedSecondTouch) {
            // Clearing the flag after the second finger lifts forces a fresh baseline for the next
            // two-finger gesture.
            lastTouchIncludedSecondTouch = false;
        }
    }

    @Override
    public void onEndTouchEvent(Touch touch) {
        setPosition(touch.getPrimaryTouchX() - touch_x_correction, touch.getPrimaryTouchY() - touch_y_correction);
    }

    @Override
    public void onFinishTouchEvent() {
        // Clears the selection that a handle hit set in onStartTouchEvent.
        setSelected(false);
    }

    @Override
    protected void addSerialization(JSONObject data) {
        super.addSerialization(data);
        try {
            // Floats are stored as their int bit patterns so the value is restored bit for bit; a
            // failed put is printed and ignored.
            data.put("x", Float.floatToIntBits(x));
            data.put("y", Float.floatToIntBits(y));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadDeserialization(JSONObject data) {
        super.loadDeserialization(data);
        try {
            // A missing or non-int key is printed and leaves the remaining coordinates unchanged;
            // x may already be updated when only y fails.
            x = Float.intBitsToFloat(data.getInt("x"));
            y = Float.intBitsToFloat(data.getInt("y"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void addFrameData(Transform.State frameData) {
        super.addFrameData(frameData);
        // Frame maps hold strings, so the bit pattern is written as decimal text.
        frameData.stateValues.put("x", Integer.toString(Float.floatToIntBits(x)));
        frameData.stateValues.put("y", Integer.toString(Float.floatToIntBits(y)));
    }

    @Override
    protected void applyFrameData(Transform.State frameData) {
        super.applyFrameData(frameData);
        // A missing key makes Integer.parseInt throw NumberFormatException, which is not caught
        // here.
        x = Float.intBitsToFloat(Integer.parseInt(frameData.stateValues.get("x")));
        y = Float.intBitsToFloat(Integer.parseInt(frameData.stateValues.get("y")));
    }

    public State getFigureState(){
        State fs = new State();
        fs.saveFigureState();
        return fs;
    }

    /**
     * Errors inside deserialize are printed rather than thrown, so the returned State may be empty
     * or partial.
     */
    public State deserializeFigureState(JSONObject data) throws JSONException {
        State fs = new State();
        fs.deserialize(data);
        return fs;
    }

    /**
     * Snapshot bound to this figure through the inner-class reference; the list holds the states
     * in the order execute supplied the transforms.
     */
    public class State {
        List<Transform.State> states = new ArrayList<Transform.State>();

        protected State() {

        }

        public Figure getFigure(){
            return Figure.this;
        }
        public void saveFigureState() {
            // Clearing first lets a State be captured again without duplicates.
            states.clear();
            Figure.this.execute(new Transform.IExecutor() {
                @Override
                public boolean execute(Transform t) {
                    states.add(t.getState());
                    return false;
                }
            });
        }

        /**
         * Linear search returning the first state whose transform has this ID, or null when none
         * matches.
         */
        private Transform.State getState(int ID) {
            Transform.State select = null;
            for (Transform.State s : states) {
                if (s.getTransform().getID() == ID) {
                    select = s;
                    break;
                }
            }
            return select;
        }

        public void apply() {
            for (Transform.State t : states) {
                t.apply();
            }
        }

        /**
         * The result follows this state's list order; transforms found only in other are dropped,
         * and a missing counterpart reaches Transform.State.interpolate as null.
         */
        public Figure.State interpolate(State other, float value) {
            Figure.State intermediateState = new Figure.State();

            for (Transform.State t : states) {
                Transform.State otherT = other.getState(t.getTransform().getID());
                intermediateState.states.add(t.interpolate(otherT, value));
            }

            return intermediateState;
        }

        /**
         * Builds an object with the figure ID and a children array, each child being the state's
         * JSON plus its transform ID; an exception is printed and whatever was built is returned.
         */
        public JSONObject serialize(){
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("id", Figure.this.getID());
                JSONArray children = new JSONArray();

                for(Transform.State s : states){
                    JSONObject sobj = s.serialize();
                    sobj.put("id", s.getTransform().getID());
                    children.put(sobj);
                }
                jobj.put("children", children);
            } catch(Exception e){
                e.printStackTrace();
            }

            return jobj;
        }

        void deserialize(JSONObject data){
            // Any exception, including the RuntimeException for a figure ID mismatch, is caught
            // below and printed, so states keeps only the entries read before it.
            states.clear();

            try {
                if(data.getInt("id") != Figure.this.getID()){
                    throw new RuntimeException("Wrong frame data applied to figure: figureID!=figureFrameID  !!");
                }

                JSONArray children =data.getJSONArray("children");

                for(int i =0;i<children.length();i++){
                    JSONObject jobj = children.getJSONObject(i);
                    int id = jobj.getInt("id");
                    // Child IDs are resolved within this figure, so the JSON must describe this
                    // figure's own transforms.
                    Transform t = Figure.this.findById(id);
                    Transform.State state = t.deserializeState(jobj);
                    states.add(state);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Figure origin in world coordinates; also the point where the handle is hit tested.
     */
    private float x = 0;
    private float y = 0;
}
