package com.torlatec.framework.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.framework.R;

/**
 * Stand-in for the maker's framework piece actionbar.ActionBar: a title bar used in layouts,
 * with a home action on the left, the title in the middle and added actions on the right. A
 * text action is a TextView with id action_tt, an image action an ImageView.
 */
public class ActionBar extends RelativeLayout {

    private final FrameLayout homeLayout;
    private final LinearLayout actionsLayout;
    private final TextView titleTxt;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(dp(48));
        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#3F6FD0"));
        }

        homeLayout = new FrameLayout(context);
        LayoutParams homeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        homeParams.addRule(ALIGN_PARENT_LEFT);
        homeParams.addRule(CENTER_VERTICAL);
        addView(homeLayout, homeParams);

        actionsLayout = new LinearLayout(context);
        actionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams actionsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        actionsParams.addRule(ALIGN_PARENT_RIGHT);
        actionsParams.addRule(CENTER_VERTICAL);
        addView(actionsLayout, actionsParams);

        titleTxt = new TextView(context);
        titleTxt.setTextColor(Color.WHITE);
        titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTxt.setSingleLine(true);
        titleTxt.setMaxWidth(dp(220));
        titleTxt.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleTxt, titleParams);
    }

    public void setActionbarTitle(String title) {
        titleTxt.setText(title);
    }

    public void setHomeAction(Action action) {
        homeLayout.removeAllViews();
        homeLayout.addView(createActionView(action));
    }

    public void addAction(Action action) {
        actionsLayout.addView(createActionView(action));
    }

    /** The view of the index-th action added by addAction. */
    public View getActionView(int index) {
        return actionsLayout.getChildAt(index);
    }

    private View createActionView(Action action) {
        View view;
        if (action.getMode() == Action.ActionMode.Text) {
            TextView text = new TextView(getContext());
            text.setId(R.id.action_tt);
            text.setText(action.getResId());
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setGravity(Gravity.CENTER);
            view = text;
        } else {
            ImageView image = new ImageView(getContext());
            image.setImageResource(action.getResId());
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setMinimumWidth(dp(48));
            view = image;
        }
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setOnClickListener(action.getOnClickListener());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
