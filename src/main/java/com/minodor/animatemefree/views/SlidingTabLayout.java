package com.minodor.animatemefree.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title, tapping a tab selects its page. An indicator
 * follows the pager under the selected tab, and dividers are drawn between the tabs.
 */
public class SlidingTabLayout extends LinearLayout {

    ViewPager viewPager;
    ViewPager.OnPageChangeListener listener;

    /**
     * Must hold at least one colour, because dispatchDraw indexes it with a modulo.
     */
    int[] indicatorColors = {Color.WHITE};
    int[] dividerColors = {Color.GRAY};
    Paint paint = new Paint();

    // Page under the indicator and how far (0..1) the pager has scrolled towards the next page.
    int selectedPosition;
    float selectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Colours cycle over the tabs: tab i uses colors[i % colors.length].
     */
    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    public void setDividerColors(int... colors) {
        dividerColors = colors;
        invalidate();
    }

    /**
     * The listener receives the pager's page changes after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Tabs from an earlier pager are dropped.
        removeAllViews();
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        // Needs the pager's adapter set first; the titles are read once, so later adapter changes
        // are not shown.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(16);
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the strip.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        selectedPosition = pager.getCurrentItem();
        // Added rather than set, so the pager's other listeners keep working.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                selectedPosition = position;
                // For example, halfway from page 1 to page 2 gives position 1 and offset 0.5.
                selectionOffset = positionOffset;
                invalidate();
                if (listener != null) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A selection without scrolling (e.g. setCurrentItem without animation) still
                // moves the indicator.
                selectedPosition = position;
                selectionOffset = 0;
                invalidate();
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the dividers and the indicator sit on top of the tabs.
        super.dispatchDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int height = getHeight();

        // Dividers: a line between each pair of tabs, over the middle half of the strip.
        paint.setStrokeWidth(density);
        // n tabs have n - 1 dividers, with none after the last tab.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View tab = getChildAt(i);
            paint.setColor(dividerColors[i % dividerColors.length]);
            canvas.drawLine(tab.getRight(), height / 4f, tab.getRight(), height * 3 / 4f, paint);
        }

        // Indicator: under the selected tab, slid towards the next tab by the scroll offset.
        if (selectedPosition < getChildCount()) {
            View tab = getChildAt(selectedPosition);
            float left = tab.getLeft();
            float right = tab.getRight();
            if (selectionOffset > 0 && selectedPosition + 1 < getChildCount()) {
                View next = getChildAt(selectedPosition + 1);
                // For example, tabs at 0..100 and 100..200 with offset 0.25 put the indicator at
                // 25..125.
                left += (next.getLeft() - left) * selectionOffset;
                right += (next.getRight() - right) * selectionOffset;
            }
            // The colour follows the page under the indicator and does not blend while sliding.
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // A bar 3 dp tall along the bottom edge.
            canvas.drawRect(left, height - 3 * density, right, height, paint);
        }
    }
}
