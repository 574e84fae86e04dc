package com.torlatec.ironking.ui.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel showing five items of a WheelAdapter, the current one in the middle between
 * two lines, followed by an optional label. Dragging moves the wheel one whole item at a time;
 * every change of the current item is reported to the changing listeners, and each drag to the
 * scrolling listeners. A cyclic wheel goes round from the last item to the first.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final int mItemHeight;
    private WheelAdapter mAdapter;
    private int mCurrentItem;
    private boolean mCyclic;
    private String mLabel;
    /** How far the items are dragged down from their resting place, in pixels. */
    private float mOffset;
    private float mLastY;
    private boolean mScrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        mItemHeight = (int) (textSize * 2);
        mItemPaint.setTextSize(textSize);
        mItemPaint.setTextAlign(Paint.Align.CENTER);
        mItemPaint.setColor(0xFFAAAAAA);
        mCenterPaint.set(mItemPaint);
        mCenterPaint.setColor(0xFF333333);
        mLabelPaint.set(mCenterPaint);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        mLinePaint.setColor(0xFFDDDDDD);
    }

    public WheelAdapter getAdapter() {
        return mAdapter;
    }

    /** Sets the items; a current item past the new end moves to the last item, unreported. */
    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, getCount() - 1));
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    /** Text drawn after the current item, e.g. a unit. */
    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** Makes index the current item (wrapped round on a cyclic wheel, else kept in range). */
    public void setCurrentItem(int index) {
        mOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private void changeCurrentItem(int index) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        index = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /** The text of the item index places from the start, or null where there is none. */
    private String itemText(int index) {
        int count = getCount();
        if (mCyclic && count > 0) {
            index = (index % count + count) % count;
        }
        return index >= 0 && index < count ? mAdapter.getItem(index) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = mAdapter == null ? 0 : mAdapter.getMaximumLength();
        float width = length * mCenterPaint.measureText("0") + mItemHeight;
        if (mLabel != null) {
            width += 2 * mLabelPaint.measureText(mLabel);
        }
        int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
        float baseline = -(mCenterPaint.ascent() + mCenterPaint.descent()) / 2;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            String text = itemText(mCurrentItem + i);
            if (text != null) {
                float y = centerY + i * mItemHeight + mOffset + baseline;
                canvas.drawText(text, centerX, y, i == 0 ? mCenterPaint : mItemPaint);
            }
        }
        String current = itemText(mCurrentItem);
        if (mLabel != null && current != null) {
            float x = centerX + mCenterPaint.measureText(current) / 2 + mCenterPaint.measureText(" ");
            canvas.drawText(mLabel, x, centerY + baseline, mLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                drag(event.getY() - mLastY);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    /** Moves the items down by dy pixels; the item nearest the middle becomes the current one. */
    private void drag(float dy) {
        mOffset += dy;
        int steps = Math.round(mOffset / mItemHeight);
        if (steps != 0) {
            int old = mCurrentItem;
            changeCurrentItem(mCurrentItem - steps);
            mOffset -= (mCyclic ? steps : old - mCurrentItem) * mItemHeight;
        }
        if (!mCyclic) {
            // No dragging past the first or the last item.
            if (mCurrentItem == 0) {
                mOffset = Math.min(mOffset, 0);
            }
            if (mCurrentItem == getCount() - 1) {
                mOffset = Math.max(mOffset, 0);
            }
        }
        invalidate();
    }
}
