/*
 * Starts the app in its host, Robolectric, against the server stand-in: MainActivity finds no
 * session and opens Login, the seeded driver logs in, MainActivity loads the driver and the active
 * trip; then the texts on screen are printed and a screenshot is written to target/start.png.
 * Not a test: run it with `mvn test -Dtest=Start`. See README.md.
 */
package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.syvaria.driver.MainActivity;
import in.syvaria.driver.R;
import in.syvaria.driver.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        TaxiServer server = TaxiServer.start(80);
        try {
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            while (!first.isFinishing()) {
                idle();
            }
            Login login = Robolectric.buildActivity(Login.class, shadowOf(first).getNextStartedActivity()).setup().get();
            ((EditText) login.findViewById(R.id.et_email)).setText("ravi@syvaria.in");
            ((EditText) login.findViewById(R.id.et_password)).setText("ravi1234");
            login.findViewById(R.id.btn_login).performClick();
            while (!login.isFinishing()) {
                idle();
            }
            Intent next = shadowOf(login).getNextStartedActivity();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next);
            synchronized (server) {
                // a device draws its first frame (and menu) before the network answers
                controller.setup();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            MainActivity main = controller.get();
            while (!main.findViewById(R.id.ll_trip).isShown()) {
                idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(main.getWindow().getDecorView());
            screenshot(main, "target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
