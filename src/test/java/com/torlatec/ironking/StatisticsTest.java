/*
 * Drives the main screen's statistics tab against the server's seeded readings, signing in through
 * `openStatistics` and keeping the tab's view in `root`. `state` turns the screen into one string:
 * either the list rows or the empty-view text. `expect` polls that string until it matches.
 * `popup`, `choose` and `pick` open the type, cycle and date popups and act on them. `set` and
 * `wheels` write and read the date picker's wheels, and `date` builds expected dates relative to
 * today. One test also uses `TimePopupWindow` directly to check month lengths and the dates it
 * returns.
 */
package com.torlatec.ironking;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.ironking.ui.fragment.StatisticsFragment;
import com.torlatec.ironking.ui.pickerview.TimePopupWindow;
import com.torlatec.ironking.ui.pickerview.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The statistics tab of the main screen (issue 5) against the server stand-in's seed readings. */
public class StatisticsTest extends AppTestBase {

    /**
     * Rows are written as `state` builds them: equipment name, type, maximum value and standard
     * value, with rows joined by "|".
     */
    private static final String TODAY = "1#配电柜 温度异常 75.00 60|2#配电柜 温度异常 105.00 60|燃气调压站 温度异常 55.00 50";
    private static final String YESTERDAY = "1#配电柜 温度异常 61.00 60|2#配电柜 温度异常 72.00 60";
    private static final String EMPTY = "暂无数据";
    /**
     * The statistics fragment's view from the latest `openStatistics`; every helper reads from it.
     */
    private View root;

    @Test
    public void firstLoadShowsTodaysTemperatureRowsOrTheEmptyView() throws Exception {
        openStatistics("zhangsan", "123456");
        expect(TODAY);
        // On first load the header shows the first type, the day cycle and today's date.
        assertEquals("温度异常 日 " + date(0, "yyyy-MM-dd"), text(root, R.id.txt_type) + " "
                + text(root, R.id.txt_cycle) + " " + text(root, R.id.txt_time));
        assertEquals("最大异常值℃ 标准值℃", text(root, R.id.txt_max_title) + " " + text(root, R.id.txt_standard_title));

        // A second account has no readings, so the empty view's text appears instead of rows.
        openStatistics("wangwu", "111111");
        expect(EMPTY);
    }

    @Test
    public void typePickerSwitchesColumnTitlesAndReloads() throws Exception {
        openStatistics("zhangsan", "123456");
        expect(TODAY);
        // Position 1 of the type popup switches to the other reading type, whose units change from
        // ℃ to A.
        choose(R.id.llayout_type, 1);
        expect("1#配电柜 漏电异常 0.60 0.5|2#配电柜 漏电异常 0.80 0.5|水泵房 漏电异常 0.70 0.5");
        idle(); // the reload's loading dialog went with its answer
        assertNull(((FragmentActivity) root.getContext()).getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("漏电异常 最大异常值A 标准值A", text(root, R.id.txt_type) + " "
                + text(root, R.id.txt_max_title) + " " + text(root, R.id.txt_standard_title));
        choose(R.id.llayout_type, 0);
        expect(TODAY);
        assertEquals("最大异常值℃ 标准值℃", text(root, R.id.txt_max_title) + " " + text(root, R.id.txt_standard_title));
    }

    @Test
    public void cyclePickerRestoresEachCyclesLastDateAndReloads() throws Exception {
        openStatistics("zhangsan", "123456");
        // Picks yesterday while the cycle is still "day".
        pick(date(-1, "yyyy-MM-dd"));
        expect(YESTERDAY);
        choose(R.id.llayout_cycle, 1);
        // Switching to the month cycle starts at the current month, not at the month of
        // yesterday's pick.
        assertEquals("月 " + date(0, "yyyy-MM"), text(root, R.id.txt_cycle) + " " + text(root, R.id.txt_time));
        expect(TODAY);
        // The month picker has no day wheel.
        assertNull(pick("2000-03").getContentView().findViewWithTag("day"));
        expect(EMPTY);
        // Going back to day restores yesterday's pick, and going back to month restores 2000-03:
        // each cycle keeps its own last date.
        choose(R.id.llayout_cycle, 0);
        assertEquals("日 " + date(-1, "yyyy-MM-dd"), text(root, R.id.txt_cycle) + " " + text(root, R.id.txt_time));
        expect(YESTERDAY);
        choose(R.id.llayout_cycle, 1);
        assertEquals("2000-03", text(root, R.id.txt_time));
        expect(EMPTY);
        // The year cycle, used here for the first time, starts at the current year.
        choose(R.id.llayout_cycle, 2);
        assertEquals("年 " + date(0, "yyyy"), text(root, R.id.txt_cycle) + " " + text(root, R.id.txt_time));
        // A reading 40 days back may fall in this year too and add a row after these.
        waitFor(() -> state().startsWith(TODAY));
    }

    @Test
    public void datePickerOpensAtLastChosenDateAndReloadsOnConfirm() throws Exception {
        openStatistics("zhangsan", "123456");
        expect(TODAY);
        PopupWindow picker = popup(R.id.llayout_time);
        // The picker opens at today's date; cancel closes it without changing the date.
        assertEquals(date(0, "yyyy-MM-dd"), wheels(picker));
        picker.getContentView().findViewWithTag("cancel").performClick();
        assertFalse(picker.isShowing());

        pick(date(-1, "yyyy-MM-dd"));
        assertEquals(date(-1, "yyyy-MM-dd"), text(root, R.id.txt_time));
        expect(YESTERDAY);
        // After a confirm, the picker reopens at the date just chosen.
        assertEquals(date(-1, "yyyy-MM-dd"), wheels(popup(R.id.llayout_time)));

        choose(R.id.llayout_cycle, 2);
        picker = pick("2000");
        // In the year cycle the picker has no month wheel.
        assertNull(picker.getContentView().findViewWithTag("month"));
        assertEquals("2000", text(root, R.id.txt_time));
        expect(EMPTY);
        assertEquals("2000", wheels(popup(R.id.llayout_time)));
    }

    @Test
    public void datePickerWheelsFollowMonthLengthAndReturnMidnight() throws Exception {
        // 2024 is divisible by 4, so February has 29 days; 1900 is a century not divisible by 400,
        // so 28; 2000 is divisible by 400, so 29.
        assertEquals(29, TimePopupWindow.getDaysOfMonth(2024, 2));
        assertEquals(28, TimePopupWindow.getDaysOfMonth(2023, 2));
        assertEquals(28, TimePopupWindow.getDaysOfMonth(1900, 2));
        assertEquals(29, TimePopupWindow.getDaysOfMonth(2000, 2));
        assertEquals(30, TimePopupWindow.getDaysOfMonth(2023, 11));
        assertEquals(31, TimePopupWindow.getDaysOfMonth(2023, 12));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date leapDay = format.parse("2024-02-29 15:30:00");
        final Date[] chosen = new Date[1];
        // The month and year pickers return the first of the month or year at midnight, for i = 1
        // and i = 2.
        String[] expected = {"2024-02-01 00:00:00", "2024-01-01 00:00:00"};
        TimePopupWindow.Type[] types = TimePopupWindow.Type.values();
        for (int i = 0; i < types.length; i++) {
            TimePopupWindow picker = new TimePopupWindow(host, types[i]);
            picker.setOnTimeSelectListener(date -> chosen[0] = date);
            picker.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0, leapDay);
            // `substring(0, 10 - 3 * i)` gives "2024-02-29", "2024-02" and "2024" for i = 0, 1 and
            // 2, which assumes the types are ordered day, month, year.
            assertEquals("2024-02-29".substring(0, 10 - 3 * i), wheels(picker));
            if (i == 0) {
                WheelView day = (WheelView) picker.getContentView().findViewWithTag("day");
                assertEquals(29, day.getAdapter().getItemsCount());
                set(picker, "2023");
                assertEquals("2023-02-28", wheels(picker));
                assertEquals(28, day.getAdapter().getItemsCount());
                set(picker, "2023-03");
                assertEquals(31, day.getAdapter().getItemsCount());
                set(picker, "2023-02");
            }
            picker.getContentView().findViewWithTag("confirm").performClick();
            assertFalse(picker.isShowing());
            // The day picker returns 2023-02-28 with the 15:30 dropped to midnight.
            assertEquals(i == 0 ? "2023-02-28 00:00:00" : expected[i - 1], format.format(chosen[0]));
        }
    }

    /** Signs in, starts the main screen and taps its statistics tab. */
    private void openStatistics(String user, String pwd) throws Exception {
        MainActivity main = openMainAndTap(user, pwd, R.id.llayout_statistics);
        // Keeps the view of the last `StatisticsFragment` found.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatisticsFragment) {
                root = f.getView();
            }
        }
    }

    /** The shown rows joined by "|", the empty view's text, or "" while loading. */
    private String state() {
        StringBuilder b = new StringBuilder();
        // While a load is in progress, neither the list nor the empty view may be shown, and
        // `state` returns "".
        if (root.findViewById(R.id.llayout_list).getVisibility() == View.VISIBLE) {
            ListView list = (ListView) root.findViewById(R.id.list_statistics);
            for (int i = 0; i < list.getCount(); i++) {
                // Passing a null convert view makes the adapter build a fresh row for each index.
                View row = list.getAdapter().getView(i, null, list);
                b.append(i > 0 ? "|" : "").append(text(row, R.id.txt_equipname)).append(' ').append(text(row, R.id.txt_type))
                        .append(' ').append(text(row, R.id.txt_max)).append(' ').append(text(row, R.id.txt_standard));
            }
        } else {
            ViewGroup empty = (ViewGroup) root.findViewById(R.id.empty_view);
            // `isShown` is part of the loop condition, so a hidden empty view adds nothing.
            for (int i = 0; i < empty.getChildCount() && empty.isShown(); i++) {
                if (empty.getChildAt(i) instanceof TextView && empty.getChildAt(i).getVisibility() == View.VISIBLE) {
                    b.append(((TextView) empty.getChildAt(i)).getText());
                }
            }
        }
        return b.toString();
    }

    private void expect(final String rows) throws Exception {
        try {
            // If polling runs out, the check is repeated with `assertEquals`, so the failure shows
            // the expected string next to the actual one.
            waitFor(() -> state().equals(rows));
        } catch (AssertionError e) {
            assertEquals(rows, state());
        }
    }

    private PopupWindow popup(int entry) {
        root.findViewById(entry).performClick();
        // Lets the tap's work run before the app's shadow is asked for the most recent popup.
        idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Taps the row of the type or cycle popup. */
    private void choose(int entry, int position) {
        PopupWindow popup = popup(entry);
        ((ListView) popup.getContentView().findViewById(R.id.list_type)).performItemClick(null, position, position);
        assertFalse(popup.isShowing());
    }

    /** Opens the date picker, turns its wheels to the date and confirms. */
    private PopupWindow pick(String date) {
        PopupWindow picker = popup(R.id.llayout_time);
        set(picker, date);
        picker.getContentView().findViewWithTag("confirm").performClick();
        assertFalse(picker.isShowing());
        return picker;
    }

    private static void set(PopupWindow picker, String date) {
        // Date parts go to the year, month and day wheels in that order, so "2000-03" sets only
        // the year and month.
        String[] parts = date.split("-");
        String[] tags = {"year", "month", "day"};
        for (int i = 0; i < parts.length; i++) {
            WheelView wheel = (WheelView) picker.getContentView().findViewWithTag(tags[i]);
            // The index is the value minus the wheel's first item: a wheel starting at 2000 puts
            // 2023 at index 23. This assumes the items are consecutive integers.
            wheel.setCurrentItem(Integer.parseInt(parts[i]) - Integer.parseInt(wheel.getAdapter().getItem(0)));
        }
    }

    /** The shown wheels' values as the date field writes them ("yyyy-MM-dd", "yyyy-MM" or "yyyy"). */
    private static String wheels(PopupWindow picker) {
        StringBuilder b = new StringBuilder();
        for (String tag : new String[]{"year", "month", "day"}) {
            WheelView wheel = (WheelView) picker.getContentView().findViewWithTag(tag);
            if (wheel != null) {
                int value = Integer.parseInt(wheel.getAdapter().getItem(wheel.getCurrentItem()));
                // The first value is written as is and the others as "-%02d", so month 2 becomes
                // "-02".
                b.append(String.format(b.length() == 0 ? "%d" : "-%02d", value));
            }
        }
        return b.toString();
    }

    private static String date(int days, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // `Calendar.add` carries over across months and years, so -1 on the first of a month gives
        // the last day of the month before.
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
