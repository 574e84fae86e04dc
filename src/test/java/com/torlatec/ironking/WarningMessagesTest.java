/*
 * Sends push broadcasts into the app's receiver and checks what lands in the local warning table,
 * in the notification manager, and in the main screen's list, badge, tabs and dialogs. push builds
 * the push SDK's message-received intent, while alarm and attr build its JSON extra, a SAFE_ALARM
 * whose attrs value is itself JSON array text. main() signs in, turns the "isAnti" preference off
 * and waits for the list to lay out; the quiet-hours test shows that with that preference on,
 * pushes at night raise no notification. rows reads the rows stored for the signed-in account
 * name, notifications reads every posted notification, and confirm, touch and pushAt drive
 * dialogs, swipes and the time of day.
 */
package com.torlatec.ironking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.ironking.bizz.VersionManager;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.db.dao.JPushDao;
import com.torlatec.ironking.event.UpdateUnReadMessageCountEvent;
import com.torlatec.ironking.jpush.JpushMessageReceiver;
import com.torlatec.ironking.ui.activity.FeedBackActivity;
import com.torlatec.ironking.ui.activity.JpushSetActivity;
import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.ironking.ui.activity.MessageActivity;
import com.torlatec.ironking.ui.fragment.SafeWarningFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WarningMessagesTest extends AppTestBase {

    /**
     * Fixed epoch milliseconds used for both the alarm's expTime and each attribute's getTime.
     */
    private static final long T1 = 1500000000000L;

    /** Sends a push as the push SDK does: its broadcast, delivered to the manifest's receiver. */
    private void push(String msg, String extra) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_TITLE, "t");
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, msg);
        // A null extra leaves the key off the intent, which the dropped-push test relies on to
        // cover a push with no extra.
        if (extra != null) {
            intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        }
        // Going through sendBroadcast reaches whichever receiver the manifest registers; idle then
        // runs it and any work it posts to the main looper.
        app.sendBroadcast(intent);
        idle();
    }

    private static String attr(String id, String msg, long time) throws Exception {
        // getTime is sent as a string; level and energyFlag are the same for every attribute.
        return new JSONObject().put("id", id).put("msg", msg).put("getTime", "" + time).put("level", "2")
                .put("energyFlag", "1").toString();
    }

    private static String alarm(String terminalId, String name, String... attrs) throws Exception {
        // monitorId is "m" followed by the terminal id, so terminal T1 yields the "mT1" checked in
        // the first test.
        return new JSONObject().put("msgType", "SAFE_ALARM").put("terminalId", terminalId).put("terminalName", name)
                .put("monitorId", "m" + terminalId).put("expTime", "" + T1).put("energyFlag", 1)
                .put("attrs", "[" + String.join(",", attrs) + "]").toString();
    }

    private List<JPushTable> rows() {
        return JPushDao.getInstance().getWarnData("zhangsan");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private MainActivity main() throws Exception {
        login("zhangsan", "123456");
        PreferenceUtils.putBoolean(app, "isAnti", false);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // Later checks use getChildAt, so this waits until every row is laid out as a child of the
        // list.
        waitFor(() -> list(main).getChildCount() >= list(main).getCount());
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.list_jpush);
    }

    /** The unread badge's text, or "" while it is hidden. */
    private static String badge(MainActivity main) {
        View v = main.findViewById(R.id.txt_unread);
        // The text is read through the root view so a hidden badge gives "" rather than stale
        // text.
        return v.getVisibility() == View.VISIBLE ? text(v.getRootView(), R.id.txt_unread) : "";
    }

    private static String rowText(MainActivity main, int i, int id) {
        return text(list(main).getChildAt(i), id);
    }

    /** Clicks the confirm dialog's first button (the list page shows it from its own manager). */
    private static void confirm(MainActivity main) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now with meta state 0; recycle hands the event back to
        // the pool once dispatch has returned.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Runs the receiver while the default time zone shows the clock's time of day as hh:mm. */
    private void pushAt(int hh, int mm, String extra) throws Exception {
        long day = 24 * 3600000L;
        // The target time of day minus the current UTC time of day, folded into the range from
        // -12h up to 12h. Example: target 23:30 is 84,600,000 ms and now at 10:00 UTC is
        // 36,000,000, giving 48,600,000 (13.5h); adding 24h and 12h makes 49.5h, mod 24h leaves
        // 1.5h, and minus 12h gives -10.5h, so the zone is UTC-10:30 and local time is 23:30.
        long offset = (hh * 3600000L + mm * 60000L - new Date().getTime() % day + day + day / 2) % day - day / 2;
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        try {
            push("m", extra);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void pushIsStoredNotifiedAndShownInOpenListAndBadge() throws Exception {
        MainActivity main = main();
        // Nothing is unread yet, so the badge is hidden.
        assertEquals("", badge(main));
        push("msg1", alarm("T1", "box1", attr("a1", "hot", T1)));
        assertEquals("mT1", rows().get(0).getMonitorId());
        assertEquals("msg1", rowText(main, 0, R.id.txt_content));
        assertEquals("1", badge(main));
        Notification n = notifications().get(0);
        assertEquals("msg1", shadowOf(n).getContentText());
        // getSavedIntent returns the intent wrapped by the notification's PendingIntent, the one a
        // tap would launch.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(JpushMessageReceiver.NOTIFY_ACTION, open.getAction());
        assertEquals("T1", ((JPushTable) open.getSerializableExtra("jpushTable")).getTerminalId());
        // a second alarm's notification opens its own alarm and leaves the first one's as it was
        push("msg2", alarm("T2", "box2", attr("b1", "leak", T1)));
        // Checking every notification catches a second alarm whose intent replaced the first one's
        // extras.
        for (Notification each : notifications()) {
            Intent opens = shadowOf(each.contentIntent).getSavedIntent();
            assertEquals(shadowOf(each).getContentText().equals("msg1") ? "T1" : "T2",
                    ((JPushTable) opens.getSerializableExtra("jpushTable")).getTerminalId());
        }
    }

    @Test
    public void recreatedMainScreenStillShowsItsWarningPages() throws Exception {
        login("zhangsan", "123456");
        push("A", alarm("T1", "A", attr("a1", "hot", T1)));
        // setup takes the screen through create, start and resume; recreate then builds a new
        // instance the way a configuration change does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        MainActivity main = controller.recreate().get();
        idle();
        // the restored tab and the one the new screen adds each show their own pages
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof SafeWarningFragment) {
                ListView pages = (ListView) tab.getView().findViewById(R.id.list_jpush);
                assertEquals("A", text(pages.getChildAt(0), R.id.txt_equipment));
            }
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void mainScreenTabsBackAndVersionDialog() throws Exception {
        // A server version below the app's, so the startup check should raise no dialog.
        server.setVersion("0.9", "0");
        MainActivity main = main();
        // Only the selected tab's text has this colour.
        int on = main.getResources().getColor(R.color.txt_msg_time_color);
        int[] tabs = {R.id.flayout_safe, R.id.llayout_statistics, R.id.llayout_setting};
        int[] texts = {R.id.txt_safe, R.id.txt_statistics, R.id.txt_setting};
        String[] fragments = {"SafeWarningFragment", "StatisticsFragment", "SettingFragment"};
        // Visits tabs 1, 2 and then 0, so every tab is selected once and the warning tab ends up
        // selected again.
        for (int t : new int[]{1, 2, 0}) {
            main.findViewById(tabs[t]).performClick();
            idle();
            for (int i = 0; i < 3; i++) {
                assertEquals(i == t, ((TextView) main.findViewById(texts[i])).getCurrentTextColor() == on);
            }
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only fragments in the content container are checked, and only the selected tab's
                // fragment may be visible.
                if (f.getId() == R.id.main_id_content) {
                    assertEquals(f.getClass().getSimpleName().equals(fragments[t]), f.isVisible());
                }
            }
        }
        // an older server version: no dialog (answers come in order)
        final boolean[] answered = {false};
        // Answers arrive in request order, so once this extra request is answered the startup
        // check's answer has been handled too, and the missing dialog is not just a late one.
        VersionManager.getInstance().getVersion(r -> answered[0] = true);
        waitFor(() -> answered[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // The first back press only toasts; the second one finishes the screen.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        for (String impose : new String[]{"0", "1"}) {
            server.setVersion("9.0", impose);
            // Cleared so the dialog read below comes from this launch.
            ShadowDialog.reset();
            start(MainActivity.class, new Intent(app, MainActivity.class));
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Only impose "0" gives a cancelable dialog with a visible negative button; with "1"
            // the update cannot be dismissed.
            assertEquals(impose.equals("0"), shadowOf(dialog).isCancelable());
            assertEquals(impose.equals("0"), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void messageListOpensDeletesAndMarksRead() throws Exception {
        MainActivity main = main();
        push("A", alarm("T1", "A", attr("a1", "hot", T1)));
        push("B", alarm("T2", "B", attr("b1", "leak", T1)));
        push("C", alarm("T3", "C", attr("c1", "leak", T1), attr("c2", "off", T1 + 60000)));
        // The newest alarm is listed first, so C is at row 0 and A at row 2.
        assertEquals("C", rowText(main, 0, R.id.txt_equipment));
        assertEquals("A", rowText(main, 2, R.id.txt_equipment));
        assertEquals("3", badge(main));

        ListView lv = list(main);
        // Opening C marks it read: the badge drops to 2 and its unread dot is hidden.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle();
        assertEquals("2", badge(main));
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.img_unread).getVisibility());
        Intent next = shadowOf(main).getNextStartedActivity();
        ListView entries = (ListView) start(MessageActivity.class, next).findViewById(R.id.list_msg);
        // C carries two attributes, so its message screen lists two entries.
        assertEquals(2, entries.getCount());
        View second = entries.getAdapter().getView(1, null, entries);
        assertEquals("off", text(second, R.id.tv_msg));
        // The time is formatted in the default zone with this pattern, so the expected text is
        // built the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(T1 + 60000)), text(second, R.id.txt_time));

        // swipe row 1 (B) left, tap its delete button, confirm
        View row = lv.getChildAt(1);
        // The vertical centre of row 1 in list coordinates, used for every event of the swipe.
        float y = row.getTop() + row.getHeight() / 2f;
        // Dragging from near the right edge to the middle is a leftward swipe.
        touch(lv, MotionEvent.ACTION_DOWN, lv.getWidth() - 20, y);
        touch(lv, MotionEvent.ACTION_MOVE, lv.getWidth() / 2f, y);
        touch(lv, MotionEvent.ACTION_UP, lv.getWidth() / 2f, y);
        // A positive scroll means the row slid left to show its hidden buttons.
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) row).getChildAt(1).performClick();
        confirm(main);
        // B is gone from the table, A moves up to row 1, and the badge drops to 1 because only A
        // is still unread.
        assertEquals(2, rows().size());
        assertEquals("A", rowText(main, 1, R.id.txt_equipment));
        assertEquals("1", badge(main));

        // edit: check boxes, no tab bar; deleting none toasts; the checked row goes
        main.findViewById(R.id.txt_edit).performClick();
        idle();
        // In edit mode ll_all, the tab bar, is hidden and each row shows a check box.
        assertEquals(View.GONE, main.findViewById(R.id.ll_all).getVisibility());
        assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.ck_box).getVisibility());
        main.findViewById(R.id.txt_delete).performClick();
        // Deleting with no box checked only toasts.
        assertEquals("请选择要删除的项", ShadowToast.getTextOfLatestToast());
        // Ticks row 0, which is C.
        lv.getChildAt(0).findViewById(R.id.ck_box).performClick();
        // marking all read rebinds the rows: the tick stays, on its own row
        main.findViewById(R.id.txt_readed).performClick();
        confirm(main);
        assertEquals("", badge(main));
        assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.ck_box)).isChecked());
        assertFalse(((CheckBox) lv.getChildAt(1).findViewById(R.id.ck_box)).isChecked());
        main.findViewById(R.id.txt_delete).performClick();
        confirm(main);
        // Deleting the checked row removes C, leaving only A (T1) in the table and the list.
        assertEquals("T1", rows().get(0).getTerminalId());
        assertEquals(1, lv.getCount());
        main.findViewById(R.id.txt_edit).performClick();
        // Leaving edit mode shows the tab bar again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_all).getVisibility());
    }

    @Test
    public void mainScreenOpenedWithStoredWarningsShowsEditAtOnce() throws Exception {
        login("zhangsan", "123456");
        PreferenceUtils.putBoolean(app, "isAnti", false);
        push("A", alarm("T1", "A", attr("a1", "hot", T1)));
        // No wait for the list here: the edit action has to be laid out and usable as soon as the
        // screen starts with stored warnings.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        TextView edit = (TextView) main.findViewById(R.id.txt_edit);
        assertEquals("编辑", edit.getText().toString());
        assertTrue(edit.isShown() && edit.getWidth() > 0 && edit.getHeight() > 0);
        edit.performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.ll_all).getVisibility());
        assertEquals(View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.ck_box).getVisibility());
    }

    @Test
    public void pushSettingsShowSaveAndHide() throws Exception {
        login("zhangsan", "123456");
        JpushSetActivity set = start(JpushSetActivity.class, new Intent(app, JpushSetActivity.class));
        int[] rowIds = {R.id.rlayout_push, R.id.rlayout_vibration, R.id.rlayout_voice, R.id.rlayout_anti_harass};
        int[] imgIds = {R.id.img_push, R.id.img_vibration, R.id.img_voice, R.id.img_anti_harass};
        String[] keys = {"isMsgPush", "isVibration", "isVoice", "isAnti"};
        // The values each preference shows before any tap: push, vibration and anti-harass on,
        // voice off.
        boolean[] state = {true, true, false, true};
        // Rows are toggled from anti-harass back to push, so push is turned off last and the other
        // rows are still shown while they are tapped.
        for (int i = 3; i >= 0; i--) {
            for (int k = 0; k < 2; k++) {
                // == binds tighter than ^, so this is state[i] ^ (k == 1): the default on the
                // first pass and the flipped value after the tap.
                assertEquals(state[i] ^ k == 1 ? R.mipmap.toggle_btn_checked : R.mipmap.toggle_btn_unchecked,
                        shadowOf(((ImageView) set.findViewById(imgIds[i])).getDrawable()).getCreatedFromResId());
                // state[i] is the default when nothing is stored, so the first pass also confirms
                // the screen saved nothing on opening.
                assertEquals(state[i] ^ k == 1, PreferenceUtils.getBoolean(app, keys[i], state[i]));
                if (k == 0) {
                    set.findViewById(rowIds[i]).performClick();
                }
            }
        }
        // Turning push off hides the other setting rows.
        assertEquals(View.GONE, set.findViewById(R.id.llayout_views).getVisibility());
        push("A", alarm("T1", "A", attr("a1", "x", T1)));
        // With push off an alarm is neither stored nor notified.
        assertEquals(0, rows().size());
        assertEquals(0, notifications().size());

        set = start(JpushSetActivity.class, new Intent(app, JpushSetActivity.class));
        // A new settings screen turns push back on and shows the other rows again.
        set.findViewById(R.id.rlayout_push).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.llayout_views).getVisibility());
        push("A", alarm("T1", "A", attr("a1", "x", T1)));
        assertEquals(1, rows().size());
        int sound = Notification.DEFAULT_SOUND;
        // Voice was tapped from off to on and vibration from on to off, so of the two flags only
        // DEFAULT_SOUND is set.
        assertEquals(sound, notifications().get(0).defaults & (sound | Notification.DEFAULT_VIBRATE));
    }

    @Test
    public void secondPushForATerminalJoinsAttrsAndIsUnreadAgain() throws Exception {
        MainActivity main = main();
        push("A1", alarm("T1", "A", attr("a1", "hot", T1), attr("a2", "leak", T1)));
        push("B1", alarm("T2", "B", attr("b1", "leak", T1)));
        // Row 1 is the older alarm A, so opening it leaves only B unread.
        list(main).performItemClick(list(main).getChildAt(1), 1, 0);
        assertEquals("1", badge(main));

        // The same terminal again with a new name and one more attribute.
        push("A2", alarm("T1", "A1", attr("a3", "off", T1)));
        // No new row: the push updates terminal T1's existing row.
        assertEquals(2, rows().size());
        JPushTable a = rows().get(1);
        // Message and name take the latest push's values, and isRead goes back to 0.
        assertEquals("A2|A1|0", a.getMsg() + "|" + a.getTerminalName() + "|" + a.getIsRead());
        JSONArray attrs = new JSONArray(a.getAttrs());
        // Attributes are appended, a1 and a2 first and then a3, not replaced.
        assertEquals(3, attrs.length());
        assertEquals("a1", attrs.getJSONObject(0).getString("id"));
        assertEquals("a3", attrs.getJSONObject(2).getString("id"));
        // A is unread again, so the badge counts it beside B.
        assertEquals("2", badge(main));
        // The row keeps its place at index 1 but shows the new message.
        assertEquals("A2", rowText(main, 1, R.id.txt_content));
    }

    @Test
    public void badgeHiddenAtZeroCountsTo99ThenShows99Plus() throws Exception {
        MainActivity main = main();
        String[] users = {"lisi", "zhangsan"};
        int stored = 0;
        // stored counts every row saved so far across all targets, so each pass only adds the
        // difference.
        for (int target : new int[]{1, 2, 100, 101}) {
            for (; stored < target; stored++) {
                JPushTable row = new JPushTable();
                // The first row goes to the other account name, so the signed-in account has
                // target minus one rows.
                row.setUsername(users[stored == 0 ? 0 : 1]);
                row.setTerminalId("T" + stored);
                JPushDao.getInstance().save(row);
            }
            // Posting the event makes the main screen recount unread rows.
            BusProvider.getInstance().post(new UpdateUnReadMessageCountEvent());
            // Target 1 leaves 0 own rows and a hidden badge; 2 shows "1"; 100 shows "99"; 101
            // gives 100 rows and "99+".
            assertEquals(target == 1 ? "" : target == 101 ? "99+" : "" + (target - 1), badge(main));
        }
    }

    @Test
    public void quietHoursSuppressOnlyTheNotification() throws Exception {
        login("zhangsan", "123456");
        String extra = alarm("T1", "A", attr("a1", "x", T1));
        // "isAnti" is not turned off here, so 23:30 and 06:30 both fall in quiet hours and raise
        // no notification.
        pushAt(23, 30, extra);
        pushAt(6, 30, extra);
        assertEquals(0, notifications().size());
        // Both quiet pushes were still stored and merged into one row with two attributes.
        assertEquals(2, new JSONArray(rows().get(0).getAttrs()).length());
        // At noon the same push notifies.
        pushAt(12, 0, extra);
        assertEquals(1, notifications().size());
        PreferenceUtils.putBoolean(app, "isAnti", false);
        // With the preference off, 23:30 notifies too.
        pushAt(23, 30, extra);
        assertEquals(2, notifications().size());
    }

    @Test
    public void droppedPushesStoreNothing() throws Exception {
        login("zhangsan", "123456");
        PreferenceUtils.putBoolean(app, "isAnti", false);
        // An empty extra, invalid JSON, no extra and an unknown msgType each store nothing and
        // raise no notification.
        push("m", "");
        push("m", "{not json");
        push("m", null);
        push("m", new JSONObject().put("msgType", "OTHER").put("terminalId", "T1").toString());
        assertEquals(0, rows().size());
        assertEquals(0, notifications().size());

        // a support reply, feedback screen closed: no row, a notification that opens it
        push("hi", new JSONObject().put("msgType", "IM_REPLY").toString());
        assertEquals(0, rows().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FeedBackActivity.class.getName(), open.getComponent().getClassName());

        // Without the stored cookie an alarm stores no row, and the notification count stays at
        // the reply's one.
        PreferenceUtils.remove(app, "cookie");
        push("m", alarm("T1", "A", attr("a1", "x", T1)));
        assertEquals(0, rows().size());
        assertEquals(1, notifications().size());
    }
}
