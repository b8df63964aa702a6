/*
 * Starts the app in its host, Robolectric, against the server stand-in: MainActivity finds no
 * session and opens Login, the seeded driver logs in, MainActivity loads the driver and the active
 * trip; then the texts on screen are printed and a screenshot is written to target/start.png.
 * AppTest does the host's part (server, services, fixes). Not a test: run it with
 * `mvn test -Dtest=Start`. See README.md.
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
import android.widget.TextView;

import in.syvaria.driver.AppTest;
import in.syvaria.driver.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        // no session stored: MainActivity opens Login
        launch(new Intent(app, MainActivity.class));
        MainActivity main = loggedIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print(main.getWindow().getDecorView());
        screenshot(main, "target/start.png");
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
