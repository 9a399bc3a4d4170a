package com.minodor.animatemefree.structure.input;

// Interface to allow global input events to be sent.
public interface IInput {
    /**
     * Everything in application that can be touched needs to implement this.
     */
    IInput onStartTouchEvent(Touch touch, boolean outsideHit);

    /**
     * Called for each move while this object holds the touch.
     */
    void onTouchEvent(Touch touch);

    /**
     * Called with the final touch position when the gesture ends.
     */
    void onEndTouchEvent(Touch touch);

    /**
     * Called on the input object that accepted the touch once the input is completed.
     */
    void onFinishTouchEvent();
}
