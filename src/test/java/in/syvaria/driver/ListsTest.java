/*
 * Exercises the drawer's trip and invoice lists of a logged-in MainActivity under Robolectric, and
 * the TripSummary screen that a tapped row opens. The helper list selects a drawer entry and waits
 * until rows are loaded or the loading dialog is gone. The helper column reads one text view from
 * each laid-out row, and open taps a row and builds TripSummary from the intent that the tap
 * started, so both rely on list having run first. Tests change trip records through server.trip
 * before or during a run to steer what the app loads, and read them back to see what it sent.
 */
package in.syvaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import in.syvaria.driver.activity.TripSummary.TripSummary;
import in.syvaria.driver.fragment.TripList.TripAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The drawer's lists, and the trip summary a row opens. */
public class ListsTest extends AppTest {

    /**
     * Looks up rv_trip after the selection, so it gets the list of the section that was just
     * opened.
     */
    private RecyclerView list(final MainActivity main, int item) throws Exception {
        select(main, item);
        final RecyclerView rows = main.findViewById(R.id.rv_trip);
        // The second condition ends the wait for a section with no rows: its count stays 0, so
        // waiting on the count alone would never be satisfied, while a section with rows returns
        // as soon as the first page arrives.
        waitFor(() -> rows.getAdapter().getItemCount() > 0 || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // a frame, so that the rows are laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rows;
    }

    /**
     * Covers only the children currently laid out, in screen order, so index 0 is the adapter's
     * first item only while the list is unscrolled; a child without the given id ends in a
     * NullPointerException.
     */
    private static List<String> column(RecyclerView rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Position is a child index, not an adapter position; the click must start an activity, and
     * its intent is handed to a freshly built TripSummary taken through setup, so the summary runs
     * with the extras the list put in it.
     */
    private TripSummary open(RecyclerView rows, int position, MainActivity main) {
        rows.getChildAt(position).performClick();
        Intent summary = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TripSummary.class, summary).setup().get();
    }

    @Test
    public void tripListPagesOnScrollAndRefreshes() throws Exception {
        MainActivity main = loggedIn();
        final RecyclerView rows = list(main, R.id.nav_trip_list);
        // The first page holds ten trips; the scroll below brings in four more.
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals("Asha Menon", column(rows, R.id.tv_title).get(0));
        assertEquals("Waiting For Your Approval", column(rows, R.id.tv_status).get(0));
        // In the third row the status column carries an amount rather than a status text.
        assertEquals("Rs. 122", column(rows, R.id.tv_status).get(2));

        // Scrolling far past the end reaches the bottom of the list, after which the count grows
        // to 14.
        rows.scrollBy(0, 10000);
        waitFor(() -> rows.getAdapter().getItemCount() == 14);

        // Changed only after the first load, so the name read after the refresh shows that the
        // list was fetched again.
        server.trip(1).addProperty("passengerName", "Asha Rao");
        // The listener is read from the layout's private mListener field and called directly, in
        // place of a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh =
                ReflectionHelpers.getField(main.findViewById(R.id.sr_trip), "mListener");
        refresh.onRefresh();
        // Back to ten: a refresh replaces the paged list with the first page instead of adding to
        // it.
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // Read through the adapter, which does not depend on which rows are laid out.
        assertEquals("Asha Rao", ((TripAdapter) rows.getAdapter()).getItem(0).getPassengerName());
    }

    @Test
    public void tripListsFilterByStatus() throws Exception {
        MainActivity main = loggedIn();
        // Each drawer section shows only trips of its own status: one new trip, ten completed
        // ones, and named first rows in the accepted and canceled sections.
        assertEquals(1, list(main, R.id.nav_trip_list_new).getAdapter().getItemCount());
        assertEquals("Vikram Rao", column(list(main, R.id.nav_trip_list_accepted), R.id.tv_title).get(0));
        assertEquals(10, list(main, R.id.nav_trip_list_completed).getAdapter().getItemCount());
        assertEquals("Priya Sharma", column(list(main, R.id.nav_trip_list_canceled), R.id.tv_title).get(0));
    }

    @Test
    public void emptySectionSaysSo() throws Exception {
        // Set before login so that the first load already sees it; with this trip moved to status
        // 8 the canceled section has no trips left, and list returns through the dialog branch of
        // its wait.
        server.trip(13).addProperty("status", 8);
        MainActivity main = loggedIn();
        assertEquals(0, list(main, R.id.nav_trip_list_canceled).getAdapter().getItemCount());
        assertEquals("No Trips in this section", dialogMessage());
    }

    /**
     * In a new trip's summary the action button accepts the trip, after which the cancel button
     * appears and rejects it; the server records the rejection as status 5 and the canceled list
     * then shows the trip.
     */
    @Test
    public void summaryOfNewTripAcceptsThenCancels() throws Exception {
        MainActivity main = loggedIn();
        final TripSummary summary = open(list(main, R.id.nav_trip_list_new), 0, main);
        // The trailing space belongs to the expected text.
        assertEquals("Asha Menon (9845011111) ", ((TextView) summary.findViewById(R.id.tv_passenger)).getText().toString());
        GoogleMap map = ReflectionHelpers.getField(summary, "mMap");
        // The first marker sits at the trip's longitude, compared to within 1e-9 degrees.
        assertEquals(77.6050, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        final TextView status = summary.findViewById(R.id.tv_status);

        summary.findViewById(R.id.fab_action).performClick();
        waitFor(() -> "Accepted By You".equals(status.getText().toString()));
        assertTrue(summary.findViewById(R.id.fab_cancel).isShown());

        summary.findViewById(R.id.fab_cancel).performClick();
        waitFor(() -> "Rejected By Driver".equals(status.getText().toString()));
        assertEquals(5, server.trip(1).get("status").getAsInt());
        // The list is loaded again from the server, so the row shows that the rejection was
        // stored.
        assertTrue(column(list(main, R.id.nav_trip_list_canceled), R.id.tv_title).contains("Asha Menon"));
    }

    /**
     * In an accepted trip's summary the call and navigation buttons start intents built from the
     * passenger's phone and the pickup point, and the action button starts the trip once a
     * reading, a location fix and an address are all present.
     */
    @Test
    public void summaryOfAcceptedTripCallsNavigatesAndStarts() throws Exception {
        MainActivity main = loggedIn();
        final TripSummary summary = open(list(main, R.id.nav_trip_list_accepted), 0, main);
        summary.findViewById(R.id.fab_call).performClick();
        assertEquals("tel:9845022222", shadowOf(summary).getNextStartedActivity().getDataString());
        summary.findViewById(R.id.fab).performClick();
        assertEquals("google.navigation:q=12.9784,77.6408&mode=d", shadowOf(summary).getNextStartedActivity().getDataString());

        ((EditText) summary.findViewById(R.id.et_reading)).setText("5000");
        // With address null the start stops at the address step: a no_address_found toast appears,
        // and the latest dialog is closed rather than left showing.
        address = null;
        summary.findViewById(R.id.fab_action).performClick();
        // The fix is fed only after the tap, and the start goes on from that fix.
        fix(12.9784, 77.6408);
        waitFor(() -> app.getString(R.string.no_address_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        address = "4 Old Airport Road, Bengaluru";
        summary.findViewById(R.id.fab_action).performClick();
        fix(12.9784, 77.6408);
        // Success sets the server status to 6, stores the looked-up address as the actual start
        // and opens MainActivity again.
        waitFor(() -> summary.isFinishing());
        assertEquals(6, server.trip(2).get("status").getAsInt());
        assertEquals(address, server.trip(2).get("startAddressActual").getAsString());
        assertEquals(MainActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summaryOfCompletedTripFetchesFare() throws Exception {
        MainActivity main = loggedIn();
        TripSummary summary = open(list(main, R.id.nav_trip_list_completed), 0, main);
        // For a completed trip the pickup time field also carries the distance travelled.
        assertTrue(((TextView) summary.findViewById(R.id.tv_pickup_time)).getText().toString().contains("Distance Travelled : 6 KM"));
        // The closing type is set on the server record before the tap, and the fare that the
        // request returns is shown in a toast.
        server.trip(3).addProperty("closingType", 1);
        summary.findViewById(R.id.fab_action).performClick();
        waitFor(() -> "Fare :244".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void invoicesShowPaidAndPending() throws Exception {
        MainActivity main = loggedIn();
        // Three invoices; each row shows the amount and number as its title, Paid or Pending as
        // its status, and its period in dd/MMM/yyyy hh:mm a form.
        RecyclerView rows = list(main, R.id.nav_receipt);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Rs.620/- (No.1)", column(rows, R.id.tv_title).get(0));
        assertEquals("Paid", column(rows, R.id.tv_status).get(0));
        assertEquals("Pending", column(rows, R.id.tv_status).get(2));
        assertEquals("01/Dec/2026 12:00 am to 08/Dec/2026 12:00 am", column(rows, R.id.tv_time).get(0));
    }

    /**
     * With the server down, the receipts list is opened and then left for About before its failure
     * arrives; the test checks that the late failure leaves no dialog showing and does not finish
     * the activity.
     */
    @Test
    public void invoicesLeftBeforeTheServerFailsShowNothing() throws Exception {
        MainActivity main = loggedIn();
        server.stop();
        // the list is opened and left before the failure is handed to the main thread
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_receipt));
        // Runs the pending fragment swap at once, so the receipts fragment is already replaced
        // when the failure comes back.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
    }
}
