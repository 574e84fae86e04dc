package com.torlatec.framework.actionbar;

import android.view.View;

/**
 * Stand-in for the maker's framework piece actionbar.ActionItem: an Action made of its mode,
 * resource and click listener.
 */
public class ActionItem implements Action {

    private final ActionMode mode;
    private final int resId;
    private final View.OnClickListener listener;

    public ActionItem(ActionMode mode, int resId, View.OnClickListener listener) {
        this.mode = mode;
        this.resId = resId;
        this.listener = listener;
    }

    @Override
    public ActionMode getMode() {
        return mode;
    }

    @Override
    public int getResId() {
        return resId;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return listener;
    }
}
