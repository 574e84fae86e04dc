/*
 * Drives the settings tab of the main screen end to end under Robolectric, after a real sign-in
 * through the login screen. `openSettings` and `settings` reach the screen and its fragment, and
 * `write` seeds files of a chosen size in the app's files and cache directories. `gateway` sets up
 * a local HTTP responder and routes HTTPS traffic to it. The tests check the profile and logo,
 * cache size and clearing, version checks, navigation rows and how request errors are reported.
 * The main looper's clock is moved by hand to reach delayed steps.
 */
package com.torlatec.ironking;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.torlatec.framework.dialog.LoadingDialogFragment;
import com.torlatec.framework.volley.ParseError;
import com.torlatec.framework.volley.TimeoutError;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.ironking.bizz.VersionManager;
import com.torlatec.ironking.ui.activity.FeedBackActivity;
import com.torlatec.ironking.ui.activity.HelpActivity;
import com.torlatec.ironking.ui.activity.JpushSetActivity;
import com.torlatec.ironking.ui.activity.LoginActivity;
import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.ironking.ui.activity.ValveActivity;
import com.torlatec.ironking.ui.fragment.SettingFragment;
import com.torlatec.ironking.util.BitmapZipUtils.BitmapHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * A double, so fractional megabyte sizes can be scaled: `write(f, 0.3)` gives (long)(0.3 *
     * 1048576) = 314572 bytes.
     */
    private static final double MB = 1024 * 1024;

    /** Signs in on the login screen (user null: no login), then opens the main screen's settings tab. */
    private FragmentActivity openSettings(String user, String pwd) throws Exception {
        // Without a user, the main screen starts from this plain intent and no login takes place.
        Intent main = new Intent(app, MainActivity.class);
        if (user != null) {
            FragmentActivity login = start(LoginActivity.class, null);
            ((EditText) login.findViewById(R.id.edt_username)).setText(user);
            ((EditText) login.findViewById(R.id.edt_password)).setText(pwd);
            login.findViewById(R.id.btn_login).performClick();
            // The main screen is then started with the intent that `waitForStarted` returns for
            // the login screen, not with the plain one.
            main = waitForStarted(login);
        }
        FragmentActivity activity = start(MainActivity.class, main);
        activity.findViewById(R.id.llayout_setting).performClick();
        // Lets the tab switch's fragment transaction run, so the settings views exist when the
        // caller looks them up.
        idle();
        return activity;
    }

    private static SettingFragment settings(FragmentActivity main) {
        // Takes the first `SettingFragment` among the attached fragments; the `AssertionError`
        // fails the test rather than returning null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) {
                return (SettingFragment) f;
            }
        }
        throw new AssertionError("no settings fragment");
    }

    private static int logoResId(FragmentActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.img_logo)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for Picasso to set the logo (its dispatcher hands results over after 200 ms of the clock). */
    private static ImageView waitForLogo(FragmentActivity main) throws Exception {
        final ImageView logo = (ImageView) main.findViewById(R.id.img_logo);
        // Each poll moves the main looper's clock on by 50 ms, so a delayed hand-off can run and
        // the wait does not depend on wall time.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return logo.getDrawable() != null;
        });
        return logo;
    }

    private static void write(File file, double mb) throws Exception {
        // Creates nested parents such as "x/y" or "images" first, since `RandomAccessFile` cannot
        // create them.
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Setting the length alone gives the file its size without writing any data.
        out.setLength((long) (mb * MB));
        out.close();
    }

    /** A gateway in front of the server answering every request with this HTTP status and body. */
    private StandInServer gateway(final int code, final String body) throws Exception {
        StandInServer gateway = new StandInServer().listen(0, ex -> {
            byte[] b = body.getBytes("UTF-8");
            // An empty body is announced with length -1 rather than 0.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        // Points the JVM's `https.proxyPort` property at the gateway's port, so HTTPS requests
        // that follow the JVM proxy settings reach it; callers `stop` it afterwards.
        System.setProperty("https.proxyPort", String.valueOf(gateway.port()));
        return gateway;
    }

    @Test
    public void profileShowsUserVersionAndSiteLogo() throws Exception {
        FragmentActivity main = openSettings("zhangsan", "123456");
        View root = main.getWindow().getDecorView();
        assertEquals("张三", text(root, R.id.txt_companyname));
        assertEquals("用户名:zhangsan", text(root, R.id.txt_username));
        assertEquals("V1.0.0", text(root, R.id.txt_setting_version));
        ImageView logo = waitForLogo(main);
        // the server's 48x48 disc, not the launcher icon
        assertNotEquals(R.mipmap.ic_launcher, logoResId(main));
        // Width 48 confirms the bitmap came from the server's image.
        assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void logoFallsBackToLauncherIcon() throws Exception {
        // Without a login the launcher icon is set at once, so no wait is needed.
        assertEquals(R.mipmap.ic_launcher, logoResId(openSettings(null, null)));
        FragmentActivity main = openSettings("wangwu", "111111");
        // For this account the load is awaited as well, and the result is still the launcher icon.
        waitForLogo(main);
        assertEquals(R.mipmap.ic_launcher, logoResId(main));
    }

    @Test
    public void cacheSizeShownAndClearEmptiesBoth() throws Exception {
        write(new File(app.getFilesDir(), "a.bin"), 0.3);
        write(new File(app.getCacheDir(), "images/b.bin"), 0.2);
        FragmentActivity main = openSettings("zhangsan", "123456");
        // 0.3 MB in files plus 0.2 MB in the cache's images folder show as "0.5M", so both trees
        // and their subfolders are counted.
        assertEquals("0.5M", text(main.getWindow().getDecorView(), R.id.txt_ache_value));

        main.findViewById(R.id.rlayout_setting_clear).performClick();
        idle();
        // The confirm dialog is shown as a fragment under the tag "dialog".
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both directories are already empty right after the confirm tap.
        assertEquals(0, app.getFilesDir().list().length);
        assertEquals(0, app.getCacheDir().list().length);
        // A loading dialog now holds the same tag that the confirm dialog used.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LoadingDialogFragment);
        // At 900 ms the toast has not appeared and the loading dialog is still shown; it takes the
        // further 100 ms, 1000 ms in all, for the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(ShadowToast.showedToast("清除完成"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog").isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowToast.showedToast("清除完成"));
        // After clearing, the size text is empty rather than "0.0M", and the loading dialog is
        // gone.
        assertEquals("", text(main.getWindow().getDecorView(), R.id.txt_ache_value));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void cacheSizeRounding() throws Exception {
        // Nothing seeded yields 0.0.
        assertEquals(0.0, BitmapHelper.getAccurateDirSize(app), 0);
        write(new File(app.getCacheDir(), "one"), 1 / MB);
        // A single byte still reads 0.1, so any non-empty cache shows at least 0.1.
        assertEquals(0.1, BitmapHelper.getAccurateDirSize(app), 0);
        write(new File(app.getFilesDir(), "x/y/big"), 1.24);
        // 1.24 MB plus one byte gives 1.2, which shows rounding to the nearest tenth rather than
        // rounding up.
        assertEquals(1.2, BitmapHelper.getAccurateDirSize(app), 0);
        write(new File(app.getCacheDir(), "images/more"), 0.03);
        // Adding 0.03 MB makes about 1.27, which rounds to 1.3.
        assertEquals(1.3, BitmapHelper.getAccurateDirSize(app), 0);
    }

    @Test
    public void versionCheckToastsWhenCurrentAndOffersNewer() throws Exception {
        FragmentActivity main = openSettings("zhangsan", "123456");
        View row = main.findViewById(R.id.rlayout_setting_version);
        row.performClick(); // the server's 1.0 is older than 1.0.0
        waitForToast("您已经更新到最新版本了");
        ShadowToast.reset();
        // An equal version also counts as current and gives the same toast.
        server.setVersion("1.0.0", "0");
        row.performClick();
        waitForToast("您已经更新到最新版本了");

        // Only a newer version opens the update dialog.
        server.setVersion("1.0.1", "0");
        row.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Its positive button starts an `ACTION_VIEW` intent for the download address.
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://m.server.example/download/ironking.apk", download.getDataString());
    }

    @Test
    public void versionsAreComparedPartByPartAsNumbers() throws Exception {
        // Installed 1.9.0 against 1.10.0: compared as text, "1.10.0" sorts before "1.9.0", but as
        // numbers 10 > 9, so an update dialog must appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        server.setVersion("1.10.0", "0");
        FragmentActivity main = openSettings("zhangsan", "123456"); // the main screen checks on start
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The dialog from startup is dismissed and cleared, so the next wait only sees the dialog
        // from the tap.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        main.findViewById(R.id.rlayout_setting_version).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // No toast at all means neither check reported the app as up to date.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void entriesOpenTheirScreensAndHelpBackCloses() throws Exception {
        FragmentActivity main = openSettings("zhangsan", "123456");
        // Parallel arrays: each row at index i must start the screen at the same index.
        int[] rows = {R.id.rlayout_setting_earlywarn, R.id.rlayout_setting_jpush, R.id.rlayout_feedback, R.id.rlayout_help};
        Class<?>[] screens = {ValveActivity.class, JpushSetActivity.class, FeedBackActivity.class, HelpActivity.class};
        Intent intent = null;
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // `getNextStartedActivity` takes the intent off the queue, so each pass only sees the
            // intent from its own tap.
            intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        // Reuses the last intent from the loop, the one from the help row.
        FragmentActivity help = start(HelpActivity.class, intent);
        ViewGroup bar = (ViewGroup) help.findViewById(R.id.actionbar);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void requestErrorsToastOnSettingsScreen() throws Exception {
        View row = openSettings("zhangsan", "123456").findViewById(R.id.rlayout_setting_version);
        // With the server stopped, the request cannot connect, which maps to the network error
        // text.
        server.stop();
        row.performClick();
        waitForToast(app.getString(R.string.error_network_msg));

        // A 503 with no body maps to the server error text.
        StandInServer gateway = gateway(503, "");
        row.performClick();
        waitForToast(app.getString(R.string.error_server_msg));
        gateway.stop();

        // A 200 answer whose status is "0" shows its `msg` as the toast.
        gateway = gateway(200, "{\"status\":\"0\",\"msg\":\"系统维护中\"}");
        row.performClick();
        waitForToast("系统维护中");
        gateway.stop();
    }

    @Test
    public void errorMappingAndAnswerValidation() throws Exception {
        SettingFragment fragment = settings(openSettings("zhangsan", "123456"));
        // A timeout maps to the network text, a parse error to the server text, and any other
        // `VolleyError` to its own message.
        fragment.onEventMainTread(new TimeoutError(new SocketTimeoutException()));
        assertEquals(app.getString(R.string.error_network_msg), ShadowToast.getTextOfLatestToast());
        fragment.onEventMainTread(new ParseError(new IllegalStateException()));
        assertEquals(app.getString(R.string.error_server_msg), ShadowToast.getTextOfLatestToast());
        fragment.onEventMainTread(new VolleyError("登录信息已过期"));
        assertEquals("登录信息已过期", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        VersionManager manager = VersionManager.getInstance();
        // Only status "1" passes validation.
        assertTrue(manager.validateHttpString("{\"status\":\"1\",\"msg\":\"ok\"}"));
        assertFalse(manager.validateHttpString("{\"status\":\"0\"}"));
        // A status of "0" with no message, or an empty body, fails without any toast.
        assertFalse(manager.validateHttpString(""));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // a body that is not JSON, such as an error page, reaches the screen as a server error
        assertFalse(manager.validateHttpString("<html>"));
        idle();
        assertEquals(app.getString(R.string.error_server_msg), ShadowToast.getTextOfLatestToast());
    }
}
