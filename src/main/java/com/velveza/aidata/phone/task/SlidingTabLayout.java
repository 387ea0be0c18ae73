/*
 * Builds one TextView tab per adapter page into the TabStrip, the scroll view's only child, and
 * listens to the pager. While the pager is dragged, onPageScrolled hands the page and fraction to
 * TabStrip.moveIndicator, which stores them and redraws; onDraw then slides the bar between two
 * tabs. When a page settles, onPageSelected runs selectTab, which marks the tab selected, snaps
 * the bar and scrolls the row to it. setDistributeEvenly has to be called before setViewPager,
 * because tab widths are fixed only when the tabs are built.
 */
package com.velveza.aidata.phone.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row above TaskUIContainer's pager: one tab per page, titled by the adapter's page
 * title. Tapping a tab turns the pager to it, and a bar under the tabs follows the pager while it
 * is dragged, in the colour the TabColorizer gives for the page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Asked on every redraw, with the page the bar starts from, so while dragging it gets the left
     * one of the two pages.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private boolean mDistributeEvenly = false;
    private TabColorizer mTabColorizer;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The strip fills the scroll view, so the whole row of tabs scrolls sideways as one piece.
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Tabs share the width equally instead of each taking its title's width. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only when setViewPager builds the tabs; changing it later leaves the tabs already
        // built as they are.
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        // Redraws the strip so the bar takes the new colour at once.
        mTabStrip.invalidate();
    }

    /** Builds the tabs from the pager's adapter, which must be set first, and follows the pager. */
    public void setViewPager(final ViewPager viewPager) {
        // Old tabs are cleared first; with a null pager the row stays empty.
        mTabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left, positionOffset the fraction from 0 to 1 of the
                // way to the next page.
                mTabStrip.moveIndicator(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // 12dp in pixels; at density 2 that is 24 px on each side.
        int padding = dp(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Evenly: width 0 and weight 1, so each of n tabs gets 1/n of the strip. Otherwise
            // each tab is as wide as its padded title.
            LinearLayout.LayoutParams params = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tab, params);
        }
        // Marks the page the pager is already on, since no page change fires for it.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // An offset of 0 puts the bar wholly under this tab.
        mTabStrip.moveIndicator(position, 0f);
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge meets the row's left edge, as far as the scroll range
            // allows.
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    private int dp(int value) {
        // Truncates: 3dp at density 1.5 is 4.5, which gives 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** The row of tabs; it draws the indicator under the tab the pager is on. */
    private final class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mPosition = 0;
        private float mOffset = 0f;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the bar is never drawn.
            setWillNotDraw(false);
        }

        void moveIndicator(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // Example: tab at 0 to 100, next tab at 100 to 250, offset 0.4 gives a bar from 40 to
            // 160. The last tab has no next one, so the bar stays under it.
            if (mOffset > 0f && next != null) {
                left += (next.getLeft() - left) * mOffset;
                right += (next.getRight() - right) * mOffset;
            }
            mPaint.setColor(mTabColorizer != null ? mTabColorizer.getIndicatorColor(mPosition) : Color.DKGRAY);
            // The bar is 3dp tall along the bottom edge of the strip.
            canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), mPaint);
        }
    }
}
