package com.torlatec.ironking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.torlatec.ironking.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, as a phone would (not one of the tests: run it with
 * mvn test -Dtest=AppStart [-Duser=zhangsan -Dpassword=123456]). It starts the server stand-in,
 * launches the manifest's launcher activity, follows each screen that the app opens and saves a
 * PNG of each in target/screens; with a user it signs in on the login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String user = System.getProperty("user");
        for (int screen = 1; intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = start(type, intent);
            View root = activity.getWindow().getDecorView();
            save(root, screen + "-" + type.getSimpleName());
            System.out.println("AppStart: showing " + type.getSimpleName());
            EditText name = (EditText) root.findViewById(R.id.edt_username);
            if (name != null && user != null) {
                name.setText(user);
                ((EditText) root.findViewById(R.id.edt_password)).setText(System.getProperty("password", ""));
                root.findViewById(R.id.btn_login).performClick();
            } else if (!(activity instanceof WelcomeActivity)) {
                break;
            }
            intent = waitForStarted(activity);
        }
    }

    private static void save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
