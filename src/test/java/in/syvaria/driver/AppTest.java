package in.syvaria.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import in.syvaria.driver.activity.Login;
import in.syvaria.driver.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.TaxiServer;

/**
 * Starts the server stand-in for each test and does the host's part: permissions, idling the main
 * looper while the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected TaxiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        URI uri = URI.create(app.getString(R.string.url_scheme) + "://" + app.getString(R.string.url_authority));
        server = TaxiServer.start(uri.getPort() < 0 ? 80 : uri.getPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds; fails after five seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Logs the seeded driver in through the Login screen and returns the MainActivity it opens. */
    protected MainActivity loggedIn() throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText("ravi@syvaria.in");
        ((EditText) login.findViewById(R.id.et_password)).setText("ravi1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        return launch(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Starts MainActivity and lets it draw its first frame (and so make its menu) before the
     * server may answer, as on a device where the network is slower than a frame.
     */
    protected MainActivity launch(Intent intent) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent);
        synchronized (server) {
            main.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return main.get();
    }

    protected String token() {
        return Data.getPreferenceString("accessToken", null, app);
    }
}
