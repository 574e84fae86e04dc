package com.torlatec.ironking;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.ui.activity.MainActivity;
import com.torlatec.framework.volley.CallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh server stand-in for each test and points the app's own https URLs at it through
 * the JVM's proxy settings, as a run does, trusting only the stand-in's certificate; helpers wait
 * for the app's network answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, null);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.tls().getSocketFactory());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network answers arrive from a worker). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the activity starts another one and returns that intent. */
    public static Intent waitForStarted(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Signs in through the app's own LoginManager as the login screen does. */
    protected void login(String username, String password) throws Exception {
        final boolean[] done = {false};
        LoginManager.getInstance().login(username, password, null, "1.0.0", false, new CallBack<Object>() {
            @Override
            public void callBack(Object response) {
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        PreferenceUtils.putString(app, "username", username);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in, opens the main screen as the app does and taps one of its views (a tab). */
    protected MainActivity openMainAndTap(String username, String password, int viewId) throws Exception {
        login(username, password);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(viewId).performClick();
        idle();
        return main;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
