/*
 * Drives MainActivity under Robolectric from launch to logout: session checks, the active trip
 * panel and map, the online switch, starting, tracking and completing a trip, payment history and
 * the location permission. Most tests first edit server trip records or stored preferences and
 * then call loggedIn, so that the first load already sees that state. Location fixes are fed in
 * with fix. Results are read back from the views, the local DBManager store and the server's
 * records, which is how a test shows what the app sent. The action button's meaning follows the
 * trip status: it accepts a new trip, starts one at status 3 and completes one at status 6.
 */
package in.syvaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import in.syvaria.driver.activity.Login;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.data.database.DBManager;
import in.syvaria.driver.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivityTest extends AppTest {

    /**
     * Fails with a ClassCastException if the view is not a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void expiredSessionClearsPreferencesAndOpensLogin() throws Exception {
        // Both preferences are stored before launch; the expired token makes the first request
        // fail, and tripID is checked afterwards to have been reset to 0.
        Data.setPreference("accessToken", "expired", app);
        Data.setPreference("tripID", 4, app);
        MainActivity main = launch(new Intent(app, MainActivity.class));
        assertEquals("Session Expired", snackbar(main));
        assertTrue(main.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, (int) Data.getPreferenceInteger("tripID", app));
    }

    /**
     * A valid session fills the drawer header from the driver's profile and starts
     * LocationService, whose static flag is read here.
     */
    @Test
    public void startWithSessionShowsDriverAndStartsLocationService() throws Exception {
        MainActivity main = loggedIn();
        assertEquals("Ravi Kumar", text(main, R.id.tv_driver_name));
        assertEquals("ravi@syvaria.in", text(main, R.id.tv_driver_email));
        assertTrue(LocationService.isServiceRunning);
        assertTrue(main.findViewById(R.id.fab_action).isShown());
    }

    /**
     * With the server stopped before the activity is built, the alert appears and the activity
     * stays open; the expected message ends in a space.
     */
    @Test
    public void unreachableServerShowsAlert() throws Exception {
        server.stop();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Server Unreachable ".equals(dialogMessage()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void activeTripShowsPanelAndPassengerMarker() throws Exception {
        final MainActivity main = loggedIn();
        assertTrue(text(main, R.id.tv_passenger).startsWith("Asha Menon (9845011111)"));
        // not started: the booked time
        String booked = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm").format(new Date(1796115600000L));
        // Formatted with the JVM's default locale and time zone, so the expected text follows the
        // machine running the test.
        assertTrue(text(main, R.id.tv_passenger).endsWith("At:" + booked));
        // Distance is shown in kilometres with three decimals, here zero for a trip not yet
        // driven.
        assertEquals("0.000KMs", text(main, R.id.tv_distance));
        // a new trip takes no reading yet
        assertFalse(main.findViewById(R.id.et_reading).isShown());
        // The map is read from the activity's private mMap field; its first marker is the pickup
        // point.
        GoogleMap map = ReflectionHelpers.getField(main, "mMap");
        assertEquals("Passenger", map.getMarkers().get(0).getTitle());
        assertEquals(12.9756, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    /**
     * A started trip is resumed from the server: its distance, last registered position and start
     * time feed the panel and the preferences instead of starting from zero.
     */
    @Test
    public void resumedTripTakesDistanceAndBaselineFromServer() throws Exception {
        server.trip(1).addProperty("status", 6);
        server.trip(1).addProperty("lastRegisteredTime", "1796115600000");
        server.trip(1).addProperty("lastRegisteredLatitude", "12.98");
        server.trip(1).addProperty("lastRegisteredLongitude", "77.59");
        // 2500 metres is shown as 2.500KMs.
        server.trip(1).addProperty("distanceTravelled", 2500f);
        // startTime is in seconds: 3725 s back is 1 h 2 min 5 s, shown unpadded, so only the
        // prefix 1:2: is checked while the seconds keep running.
        server.trip(1).addProperty("startTime", System.currentTimeMillis() / 1000 - 3725);
        final MainActivity main = loggedIn();
        assertEquals("2.500KMs", text(main, R.id.tv_distance));
        assertEquals("12.98", Data.getPreferenceString("LAST_REG_LATITUDE", "0", app));
        waitFor(() -> text(main, R.id.tv_time).startsWith("1:2:"));

        // the timer ends with the screen
        mainController.pause().stop().destroy();
        // Clearing the text and waiting 1.5 s in real time gives a timer that is still running the
        // chance to write it again; idling the main looper runs anything it posted, so an empty
        // text shows that the timer stopped with the activity.
        final TextView time = main.findViewById(R.id.tv_time);
        time.setText("");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", time.getText().toString());
    }

    @Test
    public void noActiveTripSaysSo() throws Exception {
        // With both trips canceled no trip is active: a snackbar says so and the trip panel is
        // gone.
        server.trip(1).addProperty("status", 5);
        server.trip(2).addProperty("status", 5);
        MainActivity main = loggedIn();
        assertEquals("No Active Trip", snackbar(main));
        assertEquals(View.GONE, main.findViewById(R.id.ll_trip).getVisibility());
    }

    /**
     * Accepting sets the server status to 3, after which the reading field for the start appears.
     */
    @Test
    public void acceptNewTrip() throws Exception {
        final MainActivity main = loggedIn();
        main.findViewById(R.id.fab_action).performClick();
        waitFor(() -> server.trip(1).get("status").getAsInt() == 3);
        waitFor(() -> main.findViewById(R.id.et_reading).isShown());
    }

    /**
     * Going online swaps the offline menu item for the online one; with the server stopped, going
     * back offline fails and the switch is turned back on.
     */
    @Test
    public void switchGoesOnlineAndAnErrorRevertsIt() throws Exception {
        MainActivity main = loggedIn();
        SwitchCompat online = main.findViewById(R.id.switch_driver_status);
        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_offline).isVisible());
        online.setChecked(true);
        waitFor(() -> menu.findItem(R.id.menu_online).isVisible());
        assertFalse(menu.findItem(R.id.menu_offline).isVisible());

        server.stop();
        online.setChecked(false);
        waitFor(() -> "Server Unreachable ".equals(dialogMessage()));
        // The failed request leaves the switch checked again.
        assertTrue(online.isChecked());
    }

    /**
     * At status 3 the action button starts the trip, but only with a reading: an empty field gets
     * an error and nothing is sent.
     */
    @Test
    public void startTripFromReadingFixAndAddress() throws Exception {
        server.trip(1).addProperty("status", 3);
        MainActivity main = loggedIn();
        EditText reading = main.findViewById(R.id.et_reading);
        main.findViewById(R.id.fab_action).performClick();
        assertEquals("Enter speedometer reading", reading.getError().toString());

        reading.setText("12345");
        // a second tap before the fix, and a later fix
        main.findViewById(R.id.fab_action).performClick();
        main.findViewById(R.id.fab_action).performClick();
        fix(12.9700, 77.5900);
        waitFor(() -> server.trip(1).get("status").getAsInt() == 6);
        // The two taps together yield one start taken from the first fix: this later fix at
        // 12.9710 does not change startLatActual.
        fix(12.9710, 77.5900);
        assertEquals(address, server.trip(1).get("startAddressActual").getAsString());
        // 12.9700 is sent as 12.97, the double's shortest string form.
        assertEquals("12.97", server.trip(1).get("startLatActual").getAsString());
        assertEquals("12345", server.trip(1).get("startReading").getAsString());
        // The started trip's id is kept in preferences.
        assertEquals(1, (int) Data.getPreferenceInteger("tripID", app));
    }

    @Test
    public void failedGeocodeShowsNoAddressFound() throws Exception {
        // With no address found the start is not sent, and the trip stays at status 3.
        address = null;
        server.trip(1).addProperty("status", 3);
        MainActivity main = loggedIn();
        ((EditText) main.findViewById(R.id.et_reading)).setText("12345");
        main.findViewById(R.id.fab_action).performClick();
        fix(12.9700, 77.5900);
        waitFor(() -> app.getString(R.string.no_address_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.trip(1).get("status").getAsInt());
    }

    /**
     * At status 6 each fix is stored locally, added to the distance and uploaded.
     */
    @Test
    public void tripRouteIsStoredAddedUpAndUploaded() throws Exception {
        server.trip(1).addProperty("status", 6);
        final MainActivity main = loggedIn();
        fix(12.9700, 77.5900);
        // 0.0100 degrees of latitude, about 1.1 km, counts as a step from the first fix.
        fix(12.9800, 77.5900);
        // two short steps add up to one that counts
        fix(12.9805, 77.5900);
        fix(12.9810, 77.5900);
        float[] moved = new float[1];
        float[] then = new float[1];
        Location.distanceBetween(12.9800, 77.5900, 12.9700, 77.5900, moved);
        Location.distanceBetween(12.9810, 77.5900, 12.9800, 77.5900, then);
        // The expected total is that large step plus the distance from 12.9800 to 12.9810, about
        // 111 m, shown in kilometres to three decimals.
        float total = moved[0] + then[0];
        assertEquals(String.format("%.3fKMs", total / 1000), text(main, R.id.tv_distance));
        DBManager db = new DBManager(app).open();
        // The latest stored point for trip 1 is the last fix.
        assertEquals("12.981", db.fetchLastInserted(1).getLatitude());
        // Done once the server has a position and no row of trip 1 is left to upload.
        waitFor(() -> server.trip(1).has("lastRegisteredLatitude") && db.fetchNextToUpload(1) == null);
        db.close();
        assertEquals("12.981", server.trip(1).get("lastRegisteredLatitude").getAsString());
        // The server's distance matches the local total to within 0.01.
        assertEquals(total, server.trip(1).get("distanceTravelled").getAsFloat(), 0.01);
    }

    /**
     * At status 6 the action button completes the trip from the end reading and a fix, then asks
     * in an alert how the trip closes; the negative button picks closing type 1, and the fare that
     * comes back is shown.
     */
    @Test
    public void completeTripAsDoubleSideShowsFare() throws Exception {
        server.trip(1).addProperty("status", 6);
        final MainActivity main = loggedIn();
        ((EditText) main.findViewById(R.id.et_reading)).setText("12400");
        main.findViewById(R.id.fab_action).performClick();
        fix(12.9900, 77.6000);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> main.findViewById(R.id.tv_fare).isShown());
        assertEquals("Rs.100", text(main, R.id.tv_fare));
        assertEquals(7, server.trip(1).get("status").getAsInt());
        assertEquals(1, server.trip(1).get("closingType").getAsInt());
        assertEquals("12400", server.trip(1).get("endReading").getAsString());
    }

    /**
     * The payment history menu item asks for a start date and an end date, then reports the
     * earnings in that range together with the overall total.
     */
    @Test
    public void paymentHistoryShowsEarningsInRangeAndTotal() throws Exception {
        MainActivity main = loggedIn();
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_payment_history));
        // Month 11 is December, since DatePicker months count from zero, hence December in the
        // message.
        pickDate(2026, 11, 4);
        pickDate(2026, 11, 6);
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("Earnings"));
        assertTrue(dialogMessage(), dialogMessage().contains("2026-12-04 and 2026-12-06"));
        assertTrue(dialogMessage(), dialogMessage().contains("Earnings :Rs.438/-"));
        assertTrue(dialogMessage(), dialogMessage().contains("Total earnings :Rs.1760/-"));
    }

    /**
     * Sets and confirms the latest date picker, then idles the main looper so that whatever the
     * confirmation opens, the end date picker or the result, is in place before the next step.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logout stops the location service, drops the token and the stored points, and opens Login as
     * the only started activity.
     */
    @Test
    public void logoutClearsEverythingAndStopsTracking() throws Exception {
        MainActivity main = loggedIn();
        DBManager db = new DBManager(app).open();
        // A stored point that logout has to delete.
        db.insert(1, 12.97, 77.59, "1");
        select(main, R.id.nav_logout);
        waitFor(() -> shadowOf(locationService.get()).isStoppedBySelf());
        assertNull(token());
        assertNull(db.fetchLastInserted(1));
        db.close();
        assertTrue(main.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No second activity follows Login.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The camera buttons center on the pickup point, or on the latest fix at zoom 13, and the
     * other two buttons start navigation to the pickup point and a direct call to the passenger.
     */
    @Test
    public void mapButtonsFocusCallAndNavigate() throws Exception {
        MainActivity main = loggedIn();
        GoogleMap map = ReflectionHelpers.getField(main, "mMap");
        fix(12.9900, 77.6100);
        fix(12.9950, 77.6100);
        main.findViewById(R.id.fab_passenger).performClick();
        assertEquals(12.9756, map.getCameraPosition().target.latitude, 1e-9);
        main.findViewById(R.id.fab_driver).performClick();
        assertEquals(12.9950, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13, map.getCameraPosition().zoom, 0);

        main.findViewById(R.id.fab_map).performClick();
        assertEquals("google.navigation:q=12.9756,77.6050&mode=d", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.fab_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9845011111", call.getDataString());
    }

    /**
     * Returning to the map from a list hides and empties the fragment frame and loads the active
     * trip again, shown by a phone number changed on the server in the meantime.
     */
    @Test
    public void backToMapReloadsActiveTrip() throws Exception {
        final MainActivity main = loggedIn();
        select(main, R.id.nav_trip_list);
        assertFalse(main.findViewById(R.id.ll_main).isShown());
        server.trip(1).addProperty("passengerPhone", "9000000000");
        main.findViewById(R.id.fab_main).performClick();
        waitFor(() -> text(main, R.id.tv_passenger).contains("9000000000"));
        assertTrue(main.findViewById(R.id.ll_main).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.content_frame).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /**
     * A refused location permission leaves LocationService stopped; the denial result brings a
     * snackbar whose action opens the app's settings screen.
     */
    @Test
    public void deniedLocationPermissionOffersSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = loggedIn();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(LocationService.isServiceRunning);
        // The result is fed in directly, in the form the system would deliver it after the
        // permission dialog.
        main.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> app.getString(R.string.permission_denied_explanation).equals(snackbar(main)));
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * When the platform asks for a rationale, the snackbar explains first and its action requests
     * the permission again.
     */
    @Test
    public void deniedBeforeShowsRationale() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity main = loggedIn();
        waitFor(() -> app.getString(R.string.permission_rationale).equals(snackbar(main)));
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
