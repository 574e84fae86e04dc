/*
 * Drives the threshold screens end to end under Robolectric: each test signs in, opens the monitor
 * list from the main screen's settings tab, and moves into the detail screen and the add or edit
 * screen by taking the intent each screen starts and launching it with start. The fields main,
 * detail and detailIntent are set by openList and openDetail and read by later helpers, so
 * reopenList, editAction and saveAndReturn need one of those called earlier in the same test.
 * saveAndReturn hands the add screen's result back to the detail screen so its list refreshes as
 * it would on a device. Assertions read adapter rows through getView, toasts, dialog buttons and
 * view visibility.
 */
package com.torlatec.ironking;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.ironking.bizz.ValveManager;
import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.ironking.ui.activity.ValveActivity;
import com.torlatec.ironking.ui.activity.ValveAddActivity;
import com.torlatec.ironking.ui.activity.ValveDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: threshold list, detail, add, edit and delete against the server stand-in. */
public class ThresholdsTest extends AppTestBase {

    /**
     * Begin and end inputs for levels one to three in that order; fill takes its six values in
     * this order, and the validation test expects the missing-field toasts in the same order.
     */
    private static final int[] FIELDS = {R.id.edt_first_begin, R.id.edt_first_end, R.id.edt_second_begin,
            R.id.edt_second_end, R.id.edt_third_begin, R.id.edt_third_end};
    /**
     * The three range labels of a detail row, first to third level, compared in order by
     * assertRanges.
     */
    private static final int[] RANGES = {R.id.txt_valve_tValue, R.id.txt_valve_sValue, R.id.txt_valve_thValue};

    /**
     * Set by openList and reused by reopenList to tap the settings entry again, so reopenList only
     * works after openList in the same test.
     */
    private MainActivity main;
    private ValveDetailActivity detail;
    /**
     * Kept so a test can start a second detail screen from the same intent and see what the server
     * now returns.
     */
    private Intent detailIntent;

    @Test
    public void listShowsEachMonitorSetOrUnsetAndNoDataForAnEmptyAccount() throws Exception {
        ListView list = rows(openList("zhangsan", "123456"));
        // One row per monitor of the account, whether or not it has a threshold.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("1#配电柜", text(row(list, 0), R.id.txt_valve_listname));
        assertEquals("未设置", text(row(list, 0), R.id.txt_valve_listhint));
        assertEquals("2#配电柜", text(row(list, 1), R.id.txt_valve_listname));
        assertEquals("已设置", text(row(list, 1), R.id.txt_valve_listhint));

        // Not wrapped in rows(), because rows() waits for at least one row and this account's list
        // stays empty.
        ValveActivity empty = openList("wangwu", "111111");
        waitForToast("暂无数据");
        assertEquals(0, ((ListView) empty.findViewById(R.id.list_valve)).getAdapter().getCount());
    }

    @Test
    public void listLabelsOnlyTheFirstRowOfEachCategoryInPowerGasWaterCoalHeatOrder() throws Exception {
        ListView list = rows(openList("zhangsan", "123456"));
        // 3#配电柜 comes last from the server but belongs to power; steam shows as heat, after coal.
        String[] names = {"1#配电柜", "2#配电柜", "3#配电柜", "燃气调压站", "水泵房", "煤场输送带", "锅炉房"};
        // A null label means the row belongs to the same category as the row above it, so its
        // label must be hidden.
        String[] labels = {"电", null, null, "气", "水", "煤", "热"};
        View recycled = null;
        for (int i = 0; i < names.length; i++) {
            // each row reuses the previous row's view, so a label must be hidden again
            View row = list.getAdapter().getView(i, recycled, list);
            assertEquals(names[i], text(row, R.id.txt_valve_listname));
            View label = row.findViewById(R.id.txt_monitor_type);
            // The row name is the failure message, so a failing assertion says which row broke.
            assertEquals(names[i], labels[i] == null ? View.GONE : View.VISIBLE, label.getVisibility());
            if (labels[i] != null) {
                assertEquals(labels[i], text(row, R.id.txt_monitor_type));
            }
            recycled = row;
        }
    }

    @Test
    public void detailShowsRangesEditTogglesDeleteControlsAndDeleteRemovesTheRow() throws Exception {
        ListView rows = openDetail(1);
        assertEquals("温度异常", text(row(rows, 0), R.id.txt_valve_type));
        assertRanges(row(rows, 0), "60.0~70.0", "70.0~85.0", "85.0~100.0");
        // Outside edit mode the delete icon is hidden, and performItemClick returns false because
        // no item click listener ran.
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.img_delete).getVisibility());
        assertFalse(tap(rows));

        // The action bar's first action view is the text that switches edit mode on and off.
        TextView edit = editAction();
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_valve_delete).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_valvedetail_add).getVisibility());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.img_delete).getVisibility());
        // In edit mode a listener is attached, and tapping a row starts the add screen to edit
        // that threshold.
        assertTrue(tap(rows));
        started(detail, ValveAddActivity.class);

        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.view_valve_delete).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_valvedetail_add).getVisibility());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.img_delete).getVisibility());
        assertFalse(tap(rows));

        // A third click enters edit mode again so the delete icon is shown and can be tapped.
        edit.performClick();
        row(rows, 0).findViewById(R.id.img_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("删除第1记录成功");
        // The adapter is now empty: monitor 2's only threshold was removed.
        assertEquals(0, rows.getAdapter().getCount());
        // A fresh list from the server now reports monitor 2 as unset, so the delete reached the
        // server and was not only local.
        assertEquals("未设置", text(row(rows(reopenList()), 1), R.id.txt_valve_listhint));
    }

    @Test
    public void addPicksATypeFromThePopupSavesAndTheRowAndSetStateAppear() throws Exception {
        ListView rows = openDetail(0);
        assertEquals(0, rows.getAdapter().getCount());
        detail.findViewById(R.id.btn_valvedetail_add).performClick();
        // getNextStartedActivity takes the intent off the queue, so the same start cannot be
        // picked up again later.
        Intent addIntent = shadowOf(detail).getNextStartedActivity();
        ValveAddActivity add = start(ValveAddActivity.class, addIntent);
        assertEquals("1#配电柜添加阀值", title(add));

        ViewGroup tags = openTypes(add);
        // The popup holds three type tags; tapping one closes the popup and copies its text into
        // the type field.
        assertEquals(3, tags.getChildCount());
        assertEquals("电流异常", ((TextView) tags.getChildAt(2)).getText().toString());
        tags.getChildAt(1).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("漏电异常", text(add.findViewById(android.R.id.content), R.id.txt_type));

        fill(add, "0.3", "0.5", "0.5", "0.8", "0.8", "1.2");
        // The toast is checked before the result is handed back, and the detail list must then
        // show the new row without being reopened.
        saveAndReturn(addIntent, add, "保存成功");
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("漏电异常", text(row(rows, 0), R.id.txt_valve_type));
        assertRanges(row(rows, 0), "0.3~0.5", "0.5~0.8", "0.8~1.2");
        assertEquals("已设置", text(row(rows(reopenList()), 0), R.id.txt_valve_listhint));
    }

    @Test
    public void editOpensPrefilledAndSavingReplacesThatRowOnTheServer() throws Exception {
        login("zhangsan", "123456");
        // A one-element array lets the lambda store the callback's value, since a lambda can only
        // capture effectively final locals.
        final Object[] added = {null}; // a second threshold on monitor 2
        String[] v = {"0.1", "0.2", "0.2", "0.4", "0.4", "0.6"};
        ValveManager.getInstance().addValve("1", "2", "1", "2", v[0], v[1], v[2], v[3], v[4], v[5], m -> added[0] = m);
        // Waits for the add callback so the detail screen below loads both thresholds.
        waitFor(() -> added[0] != null);
        ListView rows = openDetail(1);
        editAction().performClick();
        // Row 1 is the threshold added above; the existing one stays at row 0, as the range check
        // further down shows.
        rows.performItemClick(row(rows, 1), 1, 1);
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        ValveAddActivity edit = start(ValveAddActivity.class, editIntent);
        View root = edit.findViewById(android.R.id.content);
        assertEquals("2#配电柜修改阀值", title(edit));
        assertEquals("漏电异常", text(root, R.id.txt_type));
        // Each prefilled input must match the value sent to the server, in FIELDS order.
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(v[i], text(root, FIELDS[i]));
        }

        fill(edit, "0.1", "0.3", "0.3", "0.4", "0.4", "0.6");
        saveAndReturn(editIntent, edit, "修改成功");
        // Besides the save toast, a second toast names record 2.
        assertTrue(ShadowToast.showedToast("修改第2记录成功"));
        assertEquals(2, rows.getAdapter().getCount());
        assertRanges(row(rows, 0), "60.0~70.0", "70.0~85.0", "85.0~100.0");
        assertRanges(row(rows, 1), "0.1~0.3", "0.3~0.4", "0.4~0.6");
        // A new detail screen built from the saved intent reloads from the server, so the edit has
        // to have been stored there.
        assertRanges(row(detailList(start(ValveDetailActivity.class, detailIntent)), 1), "0.1~0.3", "0.3~0.4", "0.4~0.6");
    }

    @Test
    public void saveToastsTheFirstMissingFieldTypeFirstThenEachValueInOrder() throws Exception {
        openDetail(0);
        detail.findViewById(R.id.btn_valvedetail_add).performClick();
        ValveAddActivity add = start(ValveAddActivity.class, shadowOf(detail).getNextStartedActivity());
        View save = add.findViewById(R.id.btn_valve_save);

        // With no type chosen, the type toast appears even after every value is filled, so the
        // type is checked before any value.
        save.performClick();
        assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());
        fill(add, "1", "2", "3", "4", "5", "6");
        save.performClick();
        assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());

        openTypes(add).getChildAt(0).performClick();
        String[] missing = {"请输入一级预警开始值", "请输入一级预警结束值", "请输入二级预警开始值",
                "请输入二级预警结束值", "请输入三级预警开始值", "请输入三级预警结束值"};
        // Each pass refills every field and blanks only field i with one space; the expected toast
        // names field i, so a space alone counts as missing and earlier fields pass.
        for (int i = 0; i < FIELDS.length; i++) {
            fill(add, "1", "2", "3", "4", "5", "6");
            ((EditText) add.findViewById(FIELDS[i])).setText(" ");
            save.performClick();
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
        }
        // With every field empty only the first field's toast appears, so checking stops at the
        // first missing field.
        fill(add, "", "", "", "", "", "");
        save.performClick();
        assertEquals(missing[0], ShadowToast.getTextOfLatestToast());
        // nothing was sent
        idle();
        assertFalse(add.isFinishing());
        assertEquals("未设置", text(row(rows(reopenList()), 0), R.id.txt_valve_listhint));
    }

    /** Signs in, opens the settings tab of the main screen and taps "阀值设置". */
    private ValveActivity openList(String user, String pwd) throws Exception {
        main = openMainAndTap(user, pwd, R.id.llayout_setting);
        return reopenList();
    }

    private ValveActivity reopenList() throws Exception {
        main.findViewById(R.id.rlayout_setting_earlywarn).performClick();
        // started checks the target class before start launches it, so wrong navigation fails
        // here.
        return start(ValveActivity.class, started(main, ValveActivity.class));
    }

    private static ListView rows(ValveActivity valve) throws Exception {
        final ListView list = (ListView) valve.findViewById(R.id.list_valve);
        // Returns only once the server's rows have reached the adapter.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static Intent started(Activity from, Class<?> type) throws Exception {
        Intent intent = waitForStarted(from);
        // Comparing the component class makes a wrong navigation fail at the step that caused it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the list row as a user does and opens the detail screen it starts. */
    private ListView openDetail(int position) throws Exception {
        ListView list = rows(openList("zhangsan", "123456"));
        // The position is passed as both position and row id.
        list.performItemClick(row(list, position), position, position);
        // The list's context is the list activity that starts the detail screen.
        detailIntent = started((Activity) list.getContext(), ValveDetailActivity.class);
        return detailList(detail = start(ValveDetailActivity.class, detailIntent));
    }

    private static ListView detailList(Activity screen) throws Exception {
        final ListView rows = (ListView) screen.findViewById(R.id.list_valve);
        // Waits only for an adapter, not for rows, because a monitor with no threshold yields an
        // empty list and rows() would never return.
        waitFor(() -> rows.getAdapter() != null);
        return rows;
    }

    private TextView editAction() {
        return (TextView) ((ActionBar) detail.findViewById(R.id.actionbar)).getActionView(0);
    }

    private static boolean tap(ListView rows) {
        // True only if an item click listener ran for row 0.
        return rows.performItemClick(row(rows, 0), 0, 0);
    }

    /** Taps the type row until the types have arrived and the popup shows; returns its tags. */
    private ViewGroup openTypes(ValveAddActivity add) throws Exception {
        final View typeRow = add.findViewById(R.id.rlayout_valveadd_type);
        // The tap sits inside the condition and is repeated, because the popup only opens after
        // the types have arrived and an earlier tap shows nothing.
        waitFor(() -> {
            typeRow.performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        return (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.flowlayout);
    }

    private static void fill(Activity add, String... values) {
        // values needs at least six entries, one per field, or the index runs past its end.
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) add.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    /** Saves and hands the finished screen's result to the detail screen as the OS does. */
    private void saveAndReturn(Intent request, final Activity add, String toast) throws Exception {
        add.findViewById(R.id.btn_valve_save).performClick();
        // The screen finishing is the sign that the save went through.
        waitFor(add::isFinishing);
        assertTrue(ShadowToast.showedToast(toast));
        // receiveResult delivers the add screen's result code and intent to the detail screen's
        // onActivityResult for the request that started it.
        shadowOf(detail).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    private static View row(ListView list, int position) {
        // A null convertView builds a fresh view on each call, so these checks never change views
        // the list itself shows.
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertRanges(View row, String... ranges) {
        for (int i = 0; i < RANGES.length; i++) {
            assertEquals(ranges[i], text(row, RANGES[i]));
        }
    }

    private static String title(Activity activity) {
        ActionBar bar = (ActionBar) activity.findViewById(R.id.actionbar);
        // The title is taken as the last child of the action bar.
        return ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString();
    }
}
