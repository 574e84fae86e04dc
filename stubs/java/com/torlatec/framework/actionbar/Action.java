package com.torlatec.framework.actionbar;

import android.view.View;

/**
 * Stand-in for the maker's framework piece actionbar.Action: one button of the ActionBar, shown
 * as an image (resId is a drawable) or as a text (resId is a string).
 */
public interface Action {

    enum ActionMode {
        Image, Text
    }

    ActionMode getMode();

    int getResId();

    View.OnClickListener getOnClickListener();
}
