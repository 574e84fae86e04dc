/*
 * Starts the activity named by the package's launch intent and checks its skip text begins with
 * 跳过. It then waits for the countdown to open LoginActivity and finish the welcome screen, and
 * checks that the login screen starts with an empty username.
 */
package com.torlatec.ironking;

import android.app.Activity;
import android.content.Intent;

import com.torlatec.ironking.ui.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsWelcomeThenLoginAfterCountdown() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = start(type, launch);
        assertTrue(text(welcome.getWindow().getDecorView(), R.id.txt_skip).startsWith("跳过"));

        Intent next = waitForStarted(welcome);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        Activity login = start(LoginActivity.class, next);
        assertEquals("", text(login.getWindow().getDecorView(), R.id.edt_username));
    }
}
