/*
 * Covers sign-in, demo login, auto-login from the welcome screen, logout, session expiry and the
 * loading dialog under Robolectric, using the base class's server. Small helpers tap views and
 * idle the main looper, type into fields, and read what PreferenceUtils stores under keys such as
 * cookie, username, password and the login flags. Each test drives the screens, then checks what
 * was stored and which screen opened. loading() finds a LoadingDialogFragment by the "dialog" tag
 * and reads its message. clickAnsweredBeforeTheNextFrame() uses the request worker's one-at-a-time
 * order to hold the main looper until the tap's answer has been posted.
 */
package com.torlatec.ironking;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlatec.framework.dialog.LoadingDialogFragment;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.framework.volley.toolbox.StringRequest;
import com.torlatec.ironking.bizz.FeedBackManager;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.ui.activity.LoginActivity;
import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.ironking.ui.activity.ValveActivity;
import com.torlatec.ironking.ui.activity.WelcomeActivity;
import com.torlatec.ironking.ui.fragment.StatisticsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTestBase {

    /**
     * The app-wide singleton whose login and auto-login state the tests check after the screens
     * run.
     */
    private static final LoginManager LOGIN = LoginManager.getInstance();

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, such as toasts, fragment transactions and started
        // activities, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static boolean selected(Activity activity, int id) {
        return activity.findViewById(id).isSelected();
    }

    private String pref(String key) {
        // Missing keys read as null, so a removed value and one never written look alike.
        return PreferenceUtils.getString(app, key, null);
    }

    private boolean flag(String key) {
        // Missing flags read as false.
        return PreferenceUtils.getBoolean(app, key, false);
    }

    /** The message of the loading dialog on the screen, null while none is there. */
    private static String loading(FragmentActivity screen) {
        // Idling first lets a pending show or dismiss take effect. The message is the dialog
        // view's second child.
        idle();
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog instanceof LoadingDialogFragment ? ((TextView) ((ViewGroup) dialog.getView()).getChildAt(1)).getText().toString() : null;
    }

    /** Taps the view and lets the request's answer reach the main thread before it runs on and draws. */
    private static void clickAnsweredBeforeTheNextFrame(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        final CountDownLatch answered = new CountDownLatch(1);
        // the worker runs requests in turn: it starts this one once the tap's answer is posted
        RequestManager.addRequest(new StringRequest(Request.Method.GET, "https://m.server.example/", null, null) {
            @Override
            public Map<String, String> getHeaders() {
                answered.countDown();
                return null;
            }
        }, null);
        // Ten seconds bound the wait. Failing here means the worker never got past the tap's
        // request.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Only now does the main looper run, so the answer is handled before any frame of the
        // dialog.
        idle();
    }

    private static void assertOpened(Activity from, Intent next, Class<?> type) {
        // Checks both that the expected screen was started and that the old one finished itself.
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void loginChecksFieldsShowsServerMessageAndStoresTheRightOne() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // An empty username is rejected by toast before any request is made; a blank password is
        // rejected the same way.
        click(login, R.id.btn_login);
        assertEquals("用户名输入错误", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_username, " zhangsan ");
        type(login, R.id.edt_password, "   ");
        click(login, R.id.btn_login);
        assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
        // No dialog under "dialog" means no request was started.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("dialog"));

        type(login, R.id.edt_password, "wrong");
        click(login, R.id.btn_login);
        // The server's rejection text is shown as the toast, the login stays off and no screen
        // opens.
        waitForToast("用户名或密码错误");
        assertFalse(LOGIN.isLogin());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edt_password, "123456");
        // Ticking auto-login alone is enough for both the remember-password and auto-login flags
        // to end up stored.
        click(login, R.id.always_logined_cbx);
        click(login, R.id.btn_login);
        assertOpened(login, waitForStarted(login), MainActivity.class);
        assertTrue(pref("cookie").startsWith("userkey="));
        // The username is stored trimmed; the real name comes from the server's answer.
        assertEquals("zhangsan", pref("username"));
        assertEquals("张三", pref("realname"));
        assertEquals("123456", pref("password"));
        assertTrue(flag("isRememberPassword") && flag("isAlwaysLogined") && !flag("isExpLogin"));
    }

    @Test
    public void signInTravelsOnlyInsideTls() throws Exception {
        // a plain-HTTP proxy, as anyone on a shared network could run, sees no request at all
        List<String> seen = new CopyOnWriteArrayList<>();
        // A loopback HTTP server on a free port records every request that reaches it and answers
        // 404.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        plain.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plain.getAddress().getPort()));
        try {
            LOGIN.login("zhangsan", "123456", null, "1.0.0", false, null);
            // Waits for either outcome: a finished login or a request caught by the proxy.
            waitFor(() -> LOGIN.isLogin() || !seen.isEmpty());
        } finally {
            // Cleared in finally, so later tests do not inherit the proxy even if the wait fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            plain.stop(0);
        }
        // Comparing the list's string puts any captured request into the failure message.
        assertEquals("[]", seen.toString());
        assertTrue(LOGIN.isLogin());
    }

    @Test
    public void checkboxesCoupleAndLoginWithoutRememberDropsThePassword() throws Exception {
        // Saved credentials and both flags fill in the password and tick both boxes.
        PreferenceUtils.putString(app, "username", "zhangsan");
        PreferenceUtils.putString(app, "password", "123456");
        PreferenceUtils.putBoolean(app, "isRememberPassword", true);
        PreferenceUtils.putBoolean(app, "isAlwaysLogined", true);
        LoginActivity login = start(LoginActivity.class, null);
        assertEquals("123456", text(login.getWindow().getDecorView(), R.id.edt_password));
        assertTrue(selected(login, R.id.remember_password_cbx) && selected(login, R.id.always_logined_cbx));

        // Unticking auto-login also unticks remember-password, while ticking remember-password
        // alone leaves auto-login off.
        click(login, R.id.always_logined_cbx);
        assertFalse(selected(login, R.id.remember_password_cbx) || selected(login, R.id.always_logined_cbx));
        click(login, R.id.remember_password_cbx);
        assertTrue(selected(login, R.id.remember_password_cbx) && !selected(login, R.id.always_logined_cbx));
        click(login, R.id.remember_password_cbx);

        click(login, R.id.btn_login);
        waitForStarted(login);
        // Logging in with both boxes off removes the stored password and both flags. The username
        // is kept and shown on the next login screen.
        assertNull(pref("password"));
        assertFalse(flag("isRememberPassword") || flag("isAlwaysLogined"));

        LoginActivity next = start(LoginActivity.class, null);
        assertEquals("zhangsan", text(next.getWindow().getDecorView(), R.id.edt_username));
        assertEquals("", text(next.getWindow().getDecorView(), R.id.edt_password));
    }

    @Test
    public void demoLoginOpensMainAndTheNextLoginScreenIsBlank() throws Exception {
        PreferenceUtils.putString(app, "username", "zhangsan");
        PreferenceUtils.putString(app, "password", "123456");
        PreferenceUtils.putBoolean(app, "isRememberPassword", true);
        LoginActivity login = start(LoginActivity.class, null);
        // Demo login needs no credentials. It signs in as demo with the real name 体验用户 and sets
        // isExpLogin.
        click(login, R.id.txt_exp_login);
        assertOpened(login, waitForStarted(login), MainActivity.class);
        assertTrue(LOGIN.isLogin() && flag("isExpLogin"));
        assertEquals("demo", pref("username"));
        assertEquals("体验用户", pref("realname"));

        // After a demo login, the next login screen shows neither the demo name nor the earlier
        // remembered account.
        LoginActivity next = start(LoginActivity.class, null);
        assertEquals("", text(next.getWindow().getDecorView(), R.id.edt_username));
        assertEquals("", text(next.getWindow().getDecorView(), R.id.edt_password));
        assertFalse(selected(next, R.id.remember_password_cbx));
    }

    @Test
    public void demoLoginGoesOnOnceThePhonePermissionIsGranted() throws Exception {
        // Without READ_PHONE_STATE the demo tap first starts the permission request. Passing the
        // granted result back continues to MainActivity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.txt_exp_login);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpened(login, waitForStarted(login), MainActivity.class);
        assertEquals("demo", pref("username"));
    }

    @Test
    public void welcomeGoesToMainOnlyWithAutoLoginAndCookie() throws Exception {
        // A signed-in user with auto-login on reaches MainActivity after the countdown and also
        // when skipping.
        login("zhangsan", "123456");
        PreferenceUtils.putBoolean(app, "isAlwaysLogined", true);
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        assertOpened(welcome, waitForStarted(welcome), MainActivity.class);

        welcome = start(WelcomeActivity.class, null);
        click(welcome, R.id.txt_skip);
        assertOpened(welcome, shadowOf(welcome).getNextStartedActivity(), MainActivity.class);

        // With auto-login off, skipping opens the login screen.
        PreferenceUtils.putBoolean(app, "isAlwaysLogined", false);
        welcome = start(WelcomeActivity.class, null);
        click(welcome, R.id.txt_skip);
        assertOpened(welcome, shadowOf(welcome).getNextStartedActivity(), LoginActivity.class);

        PreferenceUtils.putBoolean(app, "isAlwaysLogined", true);
        // An empty cookie sends the welcome screen to login even with auto-login on.
        LOGIN.setCookie("");
        welcome = start(WelcomeActivity.class, null);
        assertOpened(welcome, waitForStarted(welcome), LoginActivity.class);
    }

    /** Settings tab, 退出登录, 确认: returns the screen that opens. */
    private static Intent logout(MainActivity main) throws Exception {
        click(main, R.id.llayout_setting);
        click(main, R.id.btn_setting_logout);
        // The confirmation is a DialogFragment under the "dialog" tag; its positive button
        // confirms.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitForStarted(main);
        assertOpened(main, next, LoginActivity.class);
        return next;
    }

    @Test
    public void logoutFromSettingsEndsTheSessionAndOpensLogin() throws Exception {
        login("zhangsan", "123456");
        // A notification posted before logout must be cleared by it.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        String cookie = pref("cookie");
        logout(start(MainActivity.class, null));
        assertFalse(LOGIN.isLogin());
        assertEquals(0, shadowOf(notifications).size());

        // the server ended that session: a request with its cookie is refused and drops it
        LOGIN.setCookie(cookie);
        FeedBackManager.getInstance().getForpage("zhangsan", 1, "", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !LOGIN.isLogin();
            }
        });
    }

    @Test
    public void expiredSessionShowsTheMessageDropsTheSavedLoginAndLogoutStillOpensLogin() throws Exception {
        login("zhangsan", "123456");
        PreferenceUtils.putBoolean(app, "isAlwaysLogined", true);
        // Expiring the session on the server makes the main screen's first request fail with the
        // expiry toast, which clears both the login and auto-login.
        server.expire("zhangsan");
        MainActivity main = start(MainActivity.class, null);
        waitForToast("登录信息已过期，请退出重新登录");
        assertFalse(LOGIN.isLogin() || LOGIN.isAlwaysLogined());

        // Logout still opens the login screen after the session was already dropped, and a normal
        // login then works again.
        LoginActivity login = start(LoginActivity.class, logout(main));
        assertFalse(LOGIN.isLogin() || LOGIN.isAlwaysLogined());
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "123456");
        click(login, R.id.btn_login);
        assertOpened(login, waitForStarted(login), MainActivity.class);
        assertTrue(LOGIN.isLogin());
    }

    @Test
    public void loadingDialogGoesWhenDismissedBeforeItsShowRanAndAfterTheScreenIsRecreated() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.showLoadingDialog("正在登录...");
        // Dismissing right after show, before the looper ran the show, must still leave no dialog.
        login.dismissLoadingDialog();
        assertNull(loading(login));
        login.showLoadingDialog("正在登录...");
        // Recreating the activity restores the dialog fragment with its message, and dismissing on
        // the new instance must remove it.
        login = controller.recreate().get();
        assertEquals("正在登录...", loading(login));
        login.dismissLoadingDialog();
        assertNull(loading(login));
        controller.pause().stop().destroy();

        MainActivity main = openMainAndTap("zhangsan", "123456", R.id.llayout_statistics);
        waitFor(() -> loading(main) == null); // the tab's first load is answered
        // The same show-then-dismiss on the main screen's StatisticsFragment must leave no dialog
        // either.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof StatisticsFragment) {
                ((StatisticsFragment) tab).showLoadingDialog("正在加载");
                ((StatisticsFragment) tab).dismissLoadingDialog();
            }
        }
        assertNull(loading(main));
    }

    @Test
    public void loadingDialogGoesWithAnAnswerHandledBeforeItsFirstFrame() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "wrong");
        // The wrong-password answer is handled before the dialog's first frame, yet the toast
        // shows and the dialog is gone.
        clickAnsweredBeforeTheNextFrame(login, R.id.btn_login);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(loading(login));

        type(login, R.id.edt_password, "123456");
        clickAnsweredBeforeTheNextFrame(login, R.id.btn_login);
        // With the right password, MainActivity opens the same way and no dialog remains.
        assertOpened(login, shadowOf(login).getNextStartedActivity(), MainActivity.class);
        assertNull(loading(login));
        ValveActivity thresholds;
        synchronized (server) { // holds the answer back
            thresholds = start(ValveActivity.class, null);
            // While the lock is held, the thresholds screen shows 正在加载...; once released, the
            // answer arrives and the dialog must go.
            assertEquals("正在加载...", loading(thresholds));
        }
        waitFor(() -> loading(thresholds) == null);
    }
}
