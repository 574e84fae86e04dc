package com.torlatec.framework.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * The content is the fragment's view (not a view set on the dialog), so isVisible() is true
     * while the dialog shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        getDialog().setCanceledOnTouchOutside(false);
        return layout;
    }
}
