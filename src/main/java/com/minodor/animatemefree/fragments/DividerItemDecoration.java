/*
 * Adds uniform spacing around RecyclerView items: a fixed pixel gap below every item, optionally
 * on both sides, and above only the first item or the first grid row so neighbouring items never
 * get a doubled gap.
 */
package com.minodor.animatemefree.fragments;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    boolean useLeftandRight = false, padTop;

    public DividerItemDecoration(int space, boolean padSide, boolean padTop) {
        useLeftandRight = padSide;
        this.space = space;
        this.padTop = padTop;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (useLeftandRight)
            outRect.left = space;

        if (useLeftandRight)
            outRect.right = space;

        outRect.bottom = space;

        // Add top margin only for the first item (or first grid row) to avoid double space between items
        if(padTop && parent.getChildPosition(view) == 0) {
            outRect.top = space;
        } else if(
                parent.getLayoutManager() instanceof GridLayoutManager
                && parent.getChildPosition(view) < ((GridLayoutManager)parent.getLayoutManager()).getSpanCount()) {
            // In a GridLayoutManager, positions below the span count form the first row; with 3
            // spans, positions 0 to 2 get top space, even when padTop is false.
            outRect.top = space;
        }
    }
}
