/*
 * Shows a full-width popup of tag-style buttons, one per ValveTypeModel, placed in a FlowLayout,
 * and reports which type was tapped. The constructor configures the window and the dimming area,
 * then initFlowLayout builds the buttons. lastClickItem holds the button currently drawn as
 * selected, so each tap restyles only the old and new buttons before notifying the listener and
 * closing. The models' checked flags decide only which button is highlighted at first; taps change
 * view styles, not the models.
 */
package com.torlatec.ironking.ui.popwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.ironking.R;
import com.torlatec.ironking.model.ValveTypeModel;
import com.torlatec.ironking.ui.widget.FlowLayout;

import java.util.List;

public class TypePopupWindow extends PopupWindow {
    private OnTypeChangedListener onTypeChangedListener;
    /**
     * Button currently shown filled blue, or null when no model started out checked. With several
     * checked models, this field ends up holding the last of them.
     */
    private TextView lastClickItem;

    public void setOnTypeChangedListener(OnTypeChangedListener onTypeChangedListener) {
        this.onTypeChangedListener = onTypeChangedListener;
    }

    public interface OnTypeChangedListener {
        void onTypeChanged(ValveTypeModel typeModel);
    }

    public TypePopupWindow(Context context, List<ValveTypeModel> list) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_type, null);
        setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // A non-null background lets outside taps and the back key dismiss the popup on older
        // Android.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 点击半透明区域关闭弹出框
        contentView.findViewById(R.id.alpha_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs after setContentView because it finds the FlowLayout through getContentView().
        initFlowLayout(context, list);
    }

    /**
     * Appends one button per model to the FlowLayout. Calling it again adds a second set rather
     * than replacing the first, and a null list adds nothing.
     */
    public void initFlowLayout(Context context, List<ValveTypeModel> list) {
        FlowLayout flowTag = (FlowLayout) getContentView().findViewById(R.id.flowlayout);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final ValveTypeModel typeModel = list.get(i);
                final TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                // A shared minimum width keeps short type names from producing narrow buttons.
                textView.setMinWidth(context.getResources().getDimensionPixelOffset(R.dimen.global_textview_min_width));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setText(typeModel.getTempName());
                // The selected style is white text on a filled blue shape; the unselected style is
                // black text on a blue outline. The click handler swaps between the same two
                // pairs.
                if (typeModel.isChecked()) {
                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                    textView.setBackgroundResource(R.drawable.shape_round_corner_blue_big);
                    lastClickItem = textView;
                } else {
                    textView.setTextColor(Color.parseColor("#000000"));
                    textView.setBackgroundResource(R.drawable.shape_round_corner_blue_big_stroke);
                }
                // Wrap-content params let each button size itself to its text plus the padding set
                // below.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.global_textview_padding_left);
                int paddingRight = context.getResources().getDimensionPixelOffset(R.dimen.global_textview_padding_right);
                int paddingTop = context.getResources().getDimensionPixelOffset(R.dimen.global_textview_padding_top);
                int paddingBottom = context.getResources().getDimensionPixelOffset(R.dimen.global_textview_padding_bottom);
                textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                textView.setLayoutParams(layoutParams);
                //点击事件
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets the previous selection first. If the same button is tapped again,
                        // it is reset and then restyled as selected, so it stays highlighted.
                        if (lastClickItem != null) {
                            lastClickItem.setTextColor(Color.parseColor("#000000"));
                            lastClickItem.setBackgroundResource(R.drawable.shape_round_corner_blue_big_stroke);
                        }
                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                        textView.setBackgroundResource(R.drawable.shape_round_corner_blue_big);
                        lastClickItem = textView;
                        // The model captured with this button is passed on; its checked flag is
                        // not changed here.
                        if (onTypeChangedListener != null)
                            onTypeChangedListener.onTypeChanged(typeModel);
                        dismiss();
                    }
                });
                flowTag.addView(textView);
            }
        }
    }

}
