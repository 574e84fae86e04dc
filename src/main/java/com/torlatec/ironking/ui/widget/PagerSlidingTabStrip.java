/*
 * PagerSlidingTabStrip keeps a row of tabs in step with a ViewPager. setViewPager registers the
 * page listener and builds the tabs; nothing shows until it is called, because
 * notifyDataSetChanged reads mPager. As the pager scrolls, the listener stores the position and
 * offset and redraws, and onDraw slides the indicator between two tabs. When a page is selected,
 * the listener recolours the titles and scrolls the strip toward that tab.
 */
package com.torlatec.ironking.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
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
 * A scrollable row of tabs, one per page title of a ViewPager's adapter. Tapping a tab shows its
 * page; a line under the tabs follows the pager as it scrolls, and the selected tab's title takes
 * the line's colour while the others use the text colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Used both for the indicator and for the selected tab's title.
     */
    private static final int INDICATOR_COLOR = 0xFF2F8FE6;

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTabPadding;
    private ViewPager mPager;
    private int mTextColor = 0xFF666666;
    /**
     * Page left of the visible area and the fraction, from 0 to 1, scrolled toward the next page,
     * as the pager reports them.
     */
    private int mCurrentPosition;
    private float mCurrentOffset;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles();
            View tab = mTabsContainer.getChildAt(position);
            if (tab != null) {
                // Aims to centre the tab: for a 400 px strip and a 100 px tab at left 500 the
                // target is 350, putting the tab at 150..250 on screen; HorizontalScrollView
                // clamps targets past either end.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (3 * density);
        mTabPadding = (int) (12 * density);
        mIndicatorPaint.setColor(INDICATOR_COLOR);
        // Stretches the tab row to the strip's width, so weighted tabs fill it when their total is
        // narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Lets onDraw run, since that is where the indicator is painted.
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows one tab per page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager pager) {
        if (mPager != null) {
            // An earlier pager would otherwise keep moving this strip's indicator.
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        // Places the indicator on the current page before any scroll event arrives.
        mCurrentPosition = pager.getCurrentItem();
        mCurrentOffset = 0;
        notifyDataSetChanged();
    }

    /** Colour of the titles of the tabs that are not selected. */
    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    private void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        // Without an adapter no tabs are made, and onDraw then draws nothing.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A final copy for the click listener to capture.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Weight 1 shares any spare width evenly; when the tabs are wider than the strip they
            // keep their natural widths and the strip scrolls.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabStyles();
        invalidate();
    }

    private void updateTabStyles() {
        // -1 when there is no pager, so no tab gets the selected colour.
        int selected = mPager == null ? -1 : mPager.getCurrentItem();
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextColor(i == selected ? INDICATOR_COLOR : mTextColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null when the position has no tab, e.g. before any tabs exist.
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // Interpolates both edges: a tab at 0..100 and the next at 100..250 with offset 0.5 give a
        // line from 50 to 175.
        if (next != null && mCurrentOffset > 0f) {
            left += (next.getLeft() - left) * mCurrentOffset;
            right += (next.getRight() - right) * mCurrentOffset;
        }
        int height = getHeight();
        // Drawn along the bottom in content coordinates, so the line scrolls with the tabs.
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
    }
}
