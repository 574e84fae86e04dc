/*
 * Drives the safety tab's devices page and the device analysis screen under Robolectric, using the
 * server and helpers the base class provides. devices() signs in and returns the filled monitor
 * grid, tap() clicks a cell and captures the intent it starts, and analysis() starts
 * SafeWarningDeviceInfoActivity from that intent. cells() flattens a grid into one string of names
 * and colour letters, so a whole grid is checked in one assertion. page(), tab() and chart() reach
 * the analysis screen's ViewPager fragments and their WebView charts. devices() must run before
 * tap(), because tap() reads started activities from the main field it sets.
 */
package com.torlatec.ironking;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.ironking.ui.activity.SafeWarningDeviceInfoActivity;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Safety tab, devices page: the monitors' grid and a device's analysis screen with its curves. */
public class DevicesTest extends AppTestBase {

    /**
     * Set by devices() and read by tap(); the server-stopped test replaces it with a freshly
     * started main screen.
     */
    private MainActivity main;

    /** Signs in, opens the main screen and switches the safety tab to its devices page. */
    private GridView devices() throws Exception {
        main = openMainAndTap("zhangsan", "123456", R.id.llayout_equip);
        final GridView grid = (GridView) main.findViewById(R.id.grid_warning_device);
        // The grid fills after its request is answered, so no cell is read until the adapter has
        // rows.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    /** Taps a device and returns the intent of the screen it opens. */
    private Intent tap(GridView grid, int position) {
        // A freshly built cell view is passed as the clicked view, and the position doubles as the
        // row id, so the listener sees the same index either way.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // The intent is read right after the click, so it belongs to this tap.
        return shadowOf(main).getNextStartedActivity();
    }

    private SafeWarningDeviceInfoActivity analysis(Intent intent) throws Exception {
        final SafeWarningDeviceInfoActivity a = start(SafeWarningDeviceInfoActivity.class, intent);
        // A filled monitor name is taken as the sign that the screen's first load has arrived,
        // before any test reads the category grid or pages.
        waitFor(() -> ((TextView) a.findViewById(R.id.txt_monitor_name)).length() > 0);
        return a;
    }

    /** Grid cells: a device's name and its three dots, or a category's label, value and value colour. */
    private String cells(GridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            // A cell with a device-name view is a device cell; any other cell is read as a
            // category cell with a txt_category and a txt_value.
            if (v.findViewById(R.id.txt_device_name) != null) {
                b.append(text(v, R.id.txt_device_name)).append(' ').append(dot(v, R.id.img_temp_level))
                        .append(dot(v, R.id.img_leakage_level)).append(dot(v, R.id.img_electrify));
            } else {
                TextView value = (TextView) v.findViewById(R.id.txt_value);
                b.append(text(v, R.id.txt_category)).append(' ').append(value.getText()).append(' ')
                        .append(colour(value.getCurrentTextColor()));
            }
            // Every cell ends with ';'. A device whose dots are green, yellow and green gives "水泵房
            // gyg;".
            b.append(';');
        }
        return b.toString();
    }

    private char dot(View v, int id) {
        // The dots are GradientDrawables whose ColorStateList default colour is matched against
        // the palette.
        GradientDrawable d = (GradientDrawable) ((ImageView) v.findViewById(id)).getDrawable();
        return colour(d.getColor().getDefaultColor());
    }

    private char colour(int c) {
        // Index order fixes the letters: green g, blue b, yellow y, orange o, red r. A red value
        // stops at index 4 and returns 'r'.
        int[] ids = {R.color.green, R.color.blue, R.color.yellow, R.color.orange, R.color.red};
        for (int i = 0; i < ids.length; i++) {
            // Only an exact ARGB match counts, so a shade or alpha off the palette falls through.
            if (app.getResources().getColor(ids[i]) == c) return "gbyor".charAt(i);
        }
        // '?' never appears in the expected strings, so any colour outside the palette fails the
        // comparison.
        return '?';
    }

    private View page(FragmentActivity a, int i) {
        // Uses the tag FragmentPagerAdapter gives its page fragments, "android:switcher:<pager
        // id>:<position>". A page the adapter has not created yet has no fragment, and getView()
        // then fails on null.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
    }

    private static WebView web(View page) {
        return (WebView) page.findViewById(R.id.webview_warning_graph);
    }

    /** The load/empty view shows its empty text (its second child), not its spinner. */
    private static boolean empty(View v) {
        // Checking the container's own visibility first stops a hidden load/empty view from
        // counting as empty.
        return v.getVisibility() == View.VISIBLE && ((ViewGroup) v).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /** The screen's own load/empty view, beside the tabs and pages (the pages hold their own). */
    private static View screenEmpty(FragmentActivity a) {
        // Two parents up from the pager is the container that holds tabs and pager; its second
        // child is the screen-wide load/empty view.
        return ((ViewGroup) a.findViewById(R.id.pager).getParent().getParent()).getChildAt(1);
    }

    private static void tab(FragmentActivity a, int i) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the page's curve, checks the chart page loads, then lets it finish loading. */
    private String chart(final View page) throws Exception {
        waitFor(() -> shadowOf(web(page)).getLastLoadedUrl() != null);
        // The chart HTML asset must be the first URL loaded into the page's WebView.
        assertEquals("file:///android_asset/echart/single_line_simple.html", shadowOf(web(page)).getLastLoadedUrl());
        // Robolectric's WebView runs no pages, so onPageFinished is called on the screen's
        // WebViewClient by hand. The client then loads a javascript: URL, and that becomes the
        // last loaded URL returned here.
        shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), shadowOf(web(page)).getLastLoadedUrl());
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    @Test
    public void devicesGridShowsMonitorsWithGradeDotsAndTapOpensAnalysis() throws Exception {
        GridView grid = devices();
        // Tapping llayout_equip leaves the main ViewPager on item 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        // Positions follow this order, so position 3 is 2#配电柜 with a red, an orange and a green
        // dot.
        assertEquals("燃气调压站 bgg;水泵房 gyg;1#配电柜 ygg;2#配电柜 rog;3#配电柜 ggg;锅炉房 ggg;", cells(grid));
        Intent intent = tap(grid, 3);
        assertEquals(SafeWarningDeviceInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Both extras are strings, not ints.
        assertEquals("2", intent.getStringExtra("monitorId"));
        assertEquals("1", intent.getStringExtra("mType"));
    }

    @Test
    public void analysisShowsCategoriesTabsAndDrawsTheShownPagesCurve() throws Exception {
        // Position 2 is 1#配电柜 in the grid order checked above.
        SafeWarningDeviceInfoActivity a = analysis(tap(devices(), 2));
        View root = a.findViewById(android.R.id.content);
        assertEquals("1#配电柜", text(root, R.id.txt_monitor_name));
        // Values keep one decimal place, and only B相温度 at 75.0 is coloured yellow.
        assertEquals("A相温度(℃) 58.0 g;B相温度(℃) 75.0 y;漏电流(A) 0.4 g;电流(A) 180.0 g;",
                cells((GridView) a.findViewById(R.id.grid_warning_category)));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
        // Four tabs, one per category in the grid; the fourth is 电流.
        assertEquals(4, tabs.getChildCount());
        assertEquals("电流", ((TextView) tabs.getChildAt(3)).getText().toString());

        // Only the shown page 0 draws on arrival: four readings against hourly labels, with unit
        // ℃.
        assertEquals("javascript:createChart([45,52.5,63.2,58,],['01:00','03:00','05:00','07:00',],'℃');",
                chart(page(a, 0)));
        // Page 3 already exists but has loaded nothing, because its curve waits until its tab is
        // shown.
        assertNull(shadowOf(web(page(a, 3))).getLastLoadedUrl());
        tab(a, 3);
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("javascript:createChart([120,150,210,180,],['01:00','03:00','05:00','07:00',],'A');",
                chart(page(a, 3)));

        a.findViewById(R.id.ibtn_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The help dialog is a DialogFragment under the tag "dialog"; its message is the help
        // text, and the positive button closes it.
        DialogFragment help = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) help.getDialog();
        assertEquals("帮助文字内容帮助文字内容帮助文字内容帮助文字内容帮助文字内容",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void categoryValuesHaveOneDecimalAndAlarmLevelColours() throws Exception {
        GridView grid = devices();
        // Both intents are taken from the same grid (2#配电柜 at 3, 燃气调压站 at 0) and started
        // afterwards.
        Intent second = tap(grid, 3);
        Intent gas = tap(grid, 0);
        // level 4 (past the threshold's last range) red, 3 orange, 1 blue; values keep one decimal
        assertEquals("A相温度(℃) 105.0 r;漏电流(A) 0.8 o;电流(A) 150.0 g;",
                cells((GridView) analysis(second).findViewById(R.id.grid_warning_category)));
        // The gas station's single category is blue, like the first dot of its grid cell "bgg".
        assertEquals("管道温度(℃) 55.0 b;", cells((GridView) analysis(gas).findViewById(R.id.grid_warning_category)));
    }

    @Test
    public void monitorWithoutReadingsShowsEmptyPages() throws Exception {
        // Position 4 is 3#配电柜, whose cell shows three green dots.
        SafeWarningDeviceInfoActivity a = analysis(tap(devices(), 4));
        // no alarm level: green
        assertEquals("A相温度(℃) 0.0 g;电流(A) 0.0 g;", cells((GridView) a.findViewById(R.id.grid_warning_category)));
        final View temp = page(a, 0);
        // Page 0 shows its empty text, hides the WebView and never loads a chart.
        waitFor(() -> empty(temp.findViewById(R.id.empty_view)));
        assertEquals(View.GONE, web(temp).getVisibility());
        assertNull(shadowOf(web(temp)).getLastLoadedUrl());
        // Page 1, created or shown only after the tap, reaches the same empty state on its own
        // load.
        tab(a, 1);
        final View power = page(a, 1);
        waitFor(() -> empty(power.findViewById(R.id.empty_view)));
        assertNull(shadowOf(web(power)).getLastLoadedUrl());
    }

    @Test
    public void serverStoppedShowsEmptyViews() throws Exception {
        GridView grid = devices();
        // The first analysis screen loads with the server up, so it has data before the failure.
        Intent first = tap(grid, 2);
        SafeWarningDeviceInfoActivity a = analysis(first);
        chart(page(a, 0));
        server.stop();
        // With the server stopped, only the newly shown page 1 fails: it shows its empty view and
        // the network error toast.
        tab(a, 1);
        final View page = page(a, 1);
        waitFor(() -> empty(page.findViewById(R.id.empty_view)));
        waitForToast(app.getString(R.string.error_network_msg));
        // data already loaded stays
        assertEquals(View.GONE, screenEmpty(a).getVisibility());

        // Restarting the same intent with the server down leaves nothing loaded, so the
        // screen-wide empty view shows and the category grid has no rows.
        final SafeWarningDeviceInfoActivity again = start(SafeWarningDeviceInfoActivity.class, first);
        waitFor(() -> empty(screenEmpty(again)));
        assertEquals(0, ((GridView) again.findViewById(R.id.grid_warning_category)).getAdapter().getCount());

        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        final GridView none = (GridView) main.findViewById(R.id.grid_warning_device);
        // The devices grid's empty view is a sibling found through the grid's parent; on failure
        // the grid itself is hidden.
        final View gridEmpty = ((View) none.getParent()).findViewById(R.id.empty_view);
        waitFor(() -> empty(gridEmpty));
        assertEquals(View.GONE, none.getVisibility());
    }
}
