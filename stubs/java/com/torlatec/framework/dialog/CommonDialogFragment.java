package com.torlatec.framework.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the maker's framework piece dialog.CommonDialogFragment: a dialog with a title, a
 * message and one or two buttons. The first button is the positive one and calls the listener
 * set by setOnPositiveClickListener; the second only closes the dialog.
 */
public class CommonDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MSG = "msg";
    private static final String ARG_BUTTONS = "buttons";

    private DialogInterface.OnClickListener positiveListener;

    public static CommonDialogFragment newInstance(String title, String msg, String... buttons) {
        CommonDialogFragment fragment = new CommonDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MSG, msg);
        args.putStringArray(ARG_BUTTONS, buttons);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] buttons = args.getStringArray(ARG_BUTTONS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MSG));
        if (buttons != null && buttons.length > 0) {
            builder.setPositiveButton(buttons[0], positiveListener);
        }
        if (buttons != null && buttons.length > 1) {
            builder.setNegativeButton(buttons[1], null);
        }
        return builder.create();
    }
}
