/*
 * FlowLayout measures and places its children with one shared row-breaking walk, flow(). onMeasure
 * first measures every child that is not GONE, then calls flow() without placing anything to learn
 * the content size. onLayout calls flow() again at the final width, now placing children. Both
 * passes must use the same rules, or rows break differently from what was measured. Every child
 * carries MarginLayoutParams, which flow() casts to.
 */
package com.torlatec.ironking.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit in
 * the width. Children keep their measured size and margins; rows are as tall as their tallest
 * child, and a small spacing separates children and rows.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Gap in pixels between neighbours in a row and between rows: 8dp, e.g. 16 px at density 2.
     */
    private final int mSpacing;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSpacing = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child goes into a single row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Used width 0 lets each child take the full width less padding and its margins;
                // this must come before flow(), which reads the measured sizes.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        int[] size = flow(maxWidth, false);
        int width = size[0] + getPaddingLeft() + getPaddingRight();
        int height = size[1] + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the content size under UNSPECIFIED, caps it under AT_MOST and takes
        // the spec's size under EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The final bounds may be wider than the measured content, so rows can break differently
        // here than in onMeasure.
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the measured children in rows no wider than maxWidth, laying them out when asked;
     * returns the width used and the height of all rows.
     */
    private int[] flow(int maxWidth, boolean layout) {
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test keeps a child wider than maxWidth on the current row instead of
            // leaving an empty row. With maxWidth 300, spacing 16 and three 120-wide children, x
            // runs 0, 136, 272, and 272 + 120 > 300 moves the third child to a new row.
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            // Taken before the spacing is added, so trailing spacing is never counted; in the
            // example above usedWidth is 256.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // Height is the last row's top plus its height; with no visible children the result is {0,
        // 0}.
        return new int[]{usedWidth, y + rowHeight};
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // A false result makes addView convert the params through generateLayoutParams(p), so the
        // cast in flow() always succeeds.
        return p instanceof MarginLayoutParams;
    }
}
