package com.torlatec.framework.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the maker's framework piece widget.GlobalLoadAndEmptyView: placed in a layout
 * beside a content view, it shows a spinner while the content loads and "暂无数据" when there is
 * nothing to show, and hides itself once the content is there.
 */
public class GlobalLoadAndEmptyView extends FrameLayout {

    private final ProgressBar progressBar;
    private final TextView emptyTxt;
    private View content;

    public GlobalLoadAndEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        emptyTxt = new TextView(context);
        emptyTxt.setText("暂无数据");
        emptyTxt.setTextColor(Color.GRAY);
        emptyTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyTxt.setVisibility(GONE);
        addView(emptyTxt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /** Takes the content view and shows the loading state: content hidden, spinner shown. */
    public void bindView(View content) {
        this.content = content;
        content.setVisibility(GONE);
        show(true);
    }

    /** The content has loaded: shows it and hides this view. */
    public void success() {
        if (content != null) {
            content.setVisibility(VISIBLE);
        }
        setVisibility(GONE);
    }

    /** Nothing to show: hides the content and shows the empty text. */
    public void showEmptyView() {
        if (content != null) {
            content.setVisibility(GONE);
        }
        show(false);
    }

    private void show(boolean loading) {
        setVisibility(VISIBLE);
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        emptyTxt.setVisibility(loading ? GONE : VISIBLE);
    }
}
