/*
 * Base class for Robolectric app tests. Before each test it starts a TaxiServer on the port of the
 * app's configured URL, grants location and phone permissions, and enables GPS. Tests drive the
 * app through loggedIn, launch, select and fix. They wait with waitFor, which in each round idles
 * the main looper and runs by hand the services the app asked to start, because Robolectric only
 * records startService calls. Each round runs while holding the server's monitor. After each test
 * the upload loop is told to stop, both service controllers are destroyed, and the server is
 * stopped.
 */
package in.syvaria.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import in.syvaria.driver.activity.Login;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.service.FetchAddressIntentService;
import in.syvaria.driver.service.LocationService;
import in.syvaria.driver.service.LocationUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import server.TaxiServer;

/**
 * Starts the server stand-in for each test and does the host's part: permissions, GPS fixes, the
 * geocoder's address, running the services the app starts, idling the main looper while the
 * server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The application Robolectric built for this test. Its resources, preferences and shadow are
     * used throughout.
     */
    protected Application app;
    protected TaxiServer server;
    /** What the geocoder answers; null: no address. */
    protected String address = "12 MG Road, Bengaluru";
    /**
     * Kept across rounds so repeated start commands reach the same LocationService instance. It is
     * destroyed in stopServer.
     */
    protected ServiceController<LocationService> locationService;
    protected IntentServiceController<LocationUploadService> uploadService;
    /**
     * The thread running the upload service's onHandleIntent. It is null when no upload run is
     * active, and at most one runs at a time.
     */
    private Thread uploadWorker;
    /** The last MainActivity that launch started. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only scheme and authority are combined, and the base path is ignored. getPort returns -1
        // when the authority has no port, so the server then listens on 80. An authority such as
        // host:8080 gives 8080.
        URI uri = URI.create(app.getString(R.string.url_scheme) + "://" + app.getString(R.string.url_authority));
        server = TaxiServer.start(uri.getPort() < 0 ? 80 : uri.getPort());
        grantPermissions();
        // Marks the GPS provider enabled on the shadow LocationManager before any app code asks
        // for it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * protected so a subclass can grant a different set of permissions before the app starts.
     */
    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopServer() throws Exception {
        try {
            // a command without its extra stops the upload loop
            app.sendBroadcast(new Intent(LocationService.TO_SERVICE_COMMAND));
            // Idles the main looper for up to three seconds so the upload thread can receive the
            // main-thread answers it waits on and end.
            long deadline = System.currentTimeMillis() + 3000;
            while (uploadWorker != null && uploadWorker.isAlive() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Each controller exists only if that service was started during the test, hence the
            // null checks.
            if (locationService != null) {
                locationService.destroy();
            }
            if (uploadService != null) {
                uploadService.destroy();
            }
        } finally {
            // Runs in finally so the port is freed even when destroying a service throws, letting
            // the next test start its server.
            server.stop();
        }
    }

    /**
     * Idles the main looper and runs the services the app started until the condition holds;
     * fails after five seconds. The server answers only between two rounds, as a network is
     * slower than the main thread.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling and running services both happen inside the lock, so nothing else
            // synchronised on server can run in the middle of a round.
            synchronized (server) {
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
            }
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so at least one round always runs, and
            // a condition that becomes true on the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private void runStartedServices() {
        // A dead worker means onHandleIntent has returned. Clearing uploadWorker lets the next
        // recorded start launch a new run.
        if (uploadWorker != null && !uploadWorker.isAlive()) {
            // its work done, an IntentService stops itself
            uploadService.destroy();
            uploadWorker = null;
        }
        Intent intent;
        // Drains every start recorded since the last round, in the order the app made them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FetchAddressIntentService.class.getName())) {
                IntentServiceController<FetchAddressIntentService> fetch =
                        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create();
                // create must come first because onCreate builds the service's Geocoder.
                // Reflection then fetches it so its shadow can be given the answer before
                // handleIntent runs.
                Geocoder geocoder = ReflectionHelpers.getField(fetch.get(), "geocoder");
                Address found = new Address(Locale.getDefault());
                found.setAddressLine(0, address);
                // A null address produces an empty list, which the service reports as
                // FAILURE_RESULT.
                shadowOf(geocoder).setFromLocation(address == null
                        ? Collections.<Address>emptyList() : Collections.singletonList(found));
                fetch.handleIntent().destroy();
            } else if (name.equals(LocationService.class.getName())) {
                // Built and created once. Later starts reuse it, as a real running service
                // receives onStartCommand again. The startId passed is always 1.
                if (locationService == null) {
                    locationService = Robolectric.buildService(LocationService.class, intent).create();
                }
                locationService.withIntent(intent).startCommand(0, 1);
            } else if (uploadWorker == null) {
                // LocationUploadService works on its own thread and waits for the main thread's answers
                uploadService = Robolectric.buildIntentService(LocationUploadService.class, intent).create();
                final LocationUploadService service = uploadService.get();
                final Intent work = intent;
                // onHandleIntent is protected, which is why it is called through
                // ReflectionHelpers.
                uploadWorker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, work)));
                uploadWorker.start();
            }
        }
    }

    /** A GPS fix, ten seconds after the last one. */
    protected void fix(double latitude, double longitude) throws Exception {
        // The first wait settles pending work. idleFor then advances the main looper's clock, so
        // delayed posts due within that span run before the fix arrives.
        waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Stamped with the clocks as they stand after idleFor, so each fix is newer than the one
        // before it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The trailing wait lets the app handle the fix and runs any service it started in
        // response.
        waitFor(() -> true);
    }

    /** Logs the seeded driver in through the Login screen and returns the MainActivity it opens. */
    protected MainActivity loggedIn() throws Exception {
        // setup takes the activity through create, start, resume and visible, so the button can be
        // clicked.
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText("ravi@syvaria.in");
        ((EditText) login.findViewById(R.id.et_password)).setText("ravi1234");
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes only after a successful sign-in, so a failed login ends with the
        // timed-out assertion in waitFor.
        waitFor(() -> login.isFinishing());
        // The intent Login passed to startActivity is read back from its shadow and actually
        // started through launch.
        return launch(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Starts MainActivity, lets it draw its first frame (and so make its menu) and waits until it
     * has loaded the driver and the active trip.
     */
    protected MainActivity launch(Intent intent) throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class, intent);
        // setup and a 50 ms idle run while holding the server's lock, so the first frame is drawn
        // before anything synchronised on the server can run.
        synchronized (server) {
            mainController.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        final MainActivity main = mainController.get();
        // Done as soon as the activity finishes, shows a snackbar, or shows the trip layout.
        waitFor(() -> main.isFinishing() || snackbar(main) != null || main.findViewById(R.id.ll_trip).isShown());
        return main;
    }

    /** Picks an item of the drawer. */
    protected void select(MainActivity main, int item) throws Exception {
        // Calls the selection handler directly with the drawer menu's item, skipping any touch on
        // the drawer itself.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        waitFor(() -> true);
    }

    protected String token() {
        // Returns null when no token is stored, for example before login or after
        // clearAllPreferences.
        return Data.getPreferenceString("accessToken", null, app);
    }

    protected static String snackbar(android.app.Activity activity) {
        // Returns null when the activity's views hold no snackbar text view.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected static String dialogMessage() {
        // Only the latest dialog Robolectric recorded is checked. The result is null when there is
        // no dialog or it has no message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
