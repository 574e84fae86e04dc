package com.torlatec.ironking.ui.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker popup: wheels for year, month and day (YEAR_MONTH_DAY), year and month (MONTH) or
 * the year alone (YEAR), under a bar with "取消" and "确定". The day wheel always holds the days of
 * the chosen month. "确定" hands the chosen date (at 00:00, the 1st of the month / of January for
 * the shorter types) to the listener and closes the popup.
 * The wheels and buttons carry the tags "year", "month", "day", "cancel" and "confirm".
 */
public class TimePopupWindow extends PopupWindow {

    public static final int START_YEAR = 1990;
    public static final int END_YEAR = 2100;

    public enum Type {
        YEAR_MONTH_DAY, MONTH, YEAR
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Type mType;
    private final WheelView mYearWheel;
    private final WheelView mMonthWheel;
    private final WheelView mDayWheel;
    private OnTimeSelectListener mOnTimeSelectListener;

    public TimePopupWindow(Context context, Type type) {
        super(context);
        mType = type;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0xFFF2F2F2);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 44)));
        addButton(bar, "取消", "cancel", 0xFF666666).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1f));
        addButton(bar, "确定", "confirm", 0xFF2F8FE6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTimeSelectListener != null) {
                    mOnTimeSelectListener.onTimeSelect(getDate());
                }
                dismiss();
            }
        });
        LinearLayout wheels = new LinearLayout(context);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mYearWheel = addWheel(wheels, "year", "年", new NumericWheelAdapter(START_YEAR, END_YEAR), false, true);
        mMonthWheel = addWheel(wheels, "month", "月", new NumericWheelAdapter(1, 12), true, type != Type.YEAR);
        mDayWheel = addWheel(wheels, "day", "日", new NumericWheelAdapter(1, 31), true, type == Type.YEAR_MONTH_DAY);
        OnWheelChangedListener daysUpdater = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        mYearWheel.addChangingListener(daysUpdater);
        mMonthWheel.addChangingListener(daysUpdater);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        mOnTimeSelectListener = listener;
    }

    /** Shows the popup like showAtLocation(parent, gravity, x, y), its wheels set at date. */
    public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mYearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - START_YEAR);
        mMonthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        updateDays();
        mDayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        showAtLocation(parent, gravity, x, y);
    }

    /** Number of days of the month (1 to 12) in that year. */
    public static int getDaysOfMonth(int year, int month) {
        switch (month) {
            case 2:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    private Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(START_YEAR + mYearWheel.getCurrentItem(),
                mType == Type.YEAR ? Calendar.JANUARY : mMonthWheel.getCurrentItem(),
                mType == Type.YEAR_MONTH_DAY ? mDayWheel.getCurrentItem() + 1 : 1);
        return calendar.getTime();
    }

    /** Gives the day wheel as many days as the chosen month has; a day past them becomes the last. */
    private void updateDays() {
        int days = getDaysOfMonth(START_YEAR + mYearWheel.getCurrentItem(), mMonthWheel.getCurrentItem() + 1);
        if (mDayWheel.getAdapter().getItemsCount() != days) {
            mDayWheel.setAdapter(new NumericWheelAdapter(1, days));
        }
    }

    private static TextView addButton(LinearLayout bar, String text, String tag, int color) {
        TextView button = new TextView(bar.getContext());
        button.setText(text);
        button.setTag(tag);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        int padding = dp(bar.getContext(), 16);
        button.setPadding(padding, 0, padding, 0);
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    /** Makes a wheel; only a shown wheel is added to the row. */
    private static WheelView addWheel(LinearLayout row, String tag, String label, WheelAdapter adapter,
                                      boolean cyclic, boolean shown) {
        WheelView wheel = new WheelView(row.getContext());
        wheel.setTag(tag);
        wheel.setAdapter(adapter);
        wheel.setCyclic(cyclic);
        wheel.setLabel(label);
        if (shown) {
            row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return wheel;
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
