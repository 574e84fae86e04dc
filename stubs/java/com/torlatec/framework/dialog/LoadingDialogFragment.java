package com.torlatec.framework.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the maker's framework piece dialog.LoadingDialogFragment: a dialog with a spinner
 * and a message, shown while a request runs.
 */
public class LoadingDialogFragment extends DialogFragment {

    private static final String ARG_MSG = "msg";

    public static LoadingDialogFragment newInstance(String msg) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSG, msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getActivity()));
        TextView msgTxt = new TextView(getActivity());
        msgTxt.setText(getArguments().getString(ARG_MSG));
        msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msgTxt.setPadding(padding, 0, 0, 0);
        layout.addView(msgTxt);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
