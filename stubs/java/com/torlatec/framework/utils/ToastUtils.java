package com.torlatec.framework.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the maker's framework piece utils.ToastUtils: shows a short toast.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
