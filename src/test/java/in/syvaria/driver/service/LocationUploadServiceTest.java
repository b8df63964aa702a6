/*
 * Runs LocationUploadService against the test server and checks how its upload loop treats a
 * refused row, a STOP broadcast while an upload is answered late, and a long queue on a thread
 * with a small stack. Rows are put into DBManager first. The service's static running flag and the
 * queue's next row show when the loop ends and what it sent.
 */
package in.syvaria.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import in.syvaria.driver.AppTest;
import in.syvaria.driver.Util;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.data.database.DBManager;
import in.syvaria.driver.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class LocationUploadServiceTest extends AppTest {

    @Test
    public void refusedRowStaysQueuedUntilStopEndsTheLoop() throws Exception {
        // the active trip is not started, so the server refuses its positions
        loggedIn();
        DBManager db = new DBManager(app).open();
        db.insert(1, 12.97, 77.59, "1796115600000");
        app.startService(new Intent(app, LocationUploadService.class));
        waitFor(() -> LocationUploadService.isIntentServiceRunning);
        // the first try and its answer, and the second try
        final long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        // The refused row is still next in the queue after repeated tries.
        assertEquals("12.97", db.fetchNextToUpload(1).getLatitude());

        Util.broadcastToService(Constants.Command.STOP, app);
        waitFor(() -> !LocationUploadService.isIntentServiceRunning);
        // STOP ends the loop even though the row was never accepted.
        assertFalse(server.trip(1).has("lastRegisteredLatitude"));
    }

    @Test
    public void stopWaitsForTheAnswerToTheRowInFlight() throws Exception {
        server.trip(1).addProperty("status", 6);
        loggedIn();
        DBManager db = new DBManager(app).open();
        db.insert(1, 12.97, 77.59, "1796115600000");
        // Holding the server's monitor keeps its answer back while the service runs, sleeps and
        // receives STOP.
        synchronized (server) {
            // the server answers after the pause and the STOP
            app.startService(new Intent(app, LocationUploadService.class));
            waitFor(() -> LocationUploadService.isIntentServiceRunning);
            Thread.sleep(200);
            Util.broadcastToService(Constants.Command.STOP, app);
            waitFor(() -> true);
            Thread.sleep(1500);
        }
        waitFor(() -> !LocationUploadService.isIntentServiceRunning);
        // The answer that arrived after STOP was still handled: the row is marked uploaded and the
        // position is stored on the server.
        assertNull(db.fetchNextToUpload(1));
        assertEquals("12.97", server.trip(1).get("lastRegisteredLatitude").getAsString());
    }

    @Test
    public void longQueueOfShortStepsIsWorkedThroughWithoutDeepCalls() throws Exception {
        // There is no loggedIn call here: the trip id and the last registered position come from
        // preferences alone.
        Data.setPreference(Constants.Preference.tripID, 1, app);
        Data.setPreference(Constants.Preference.LAST_REG_LATITUDE, "12.97", app);
        Data.setPreference(Constants.Preference.LAST_REG_LONGITUDE, "77.59", app);
        Data.setPreference(Constants.Preference.LAST_REG_TIME, "1", app);
        DBManager db = new DBManager(app).open();
        for (int i = 0; i < 1500; i++) {
            db.insert(1, 12.97, 77.59, String.valueOf(1796115600000L + i));
        }
        final LocationUploadService service = Robolectric.buildIntentService(LocationUploadService.class).create().get();
        // No pause between rows, so the 1500 rows are worked through quickly.
        service.sleepTime = 0;
        final Throwable[] failure = new Throwable[1];
        // a worker with a small stack, which a call per row would overflow
        Thread worker = new Thread(null, () -> {
            try {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "upload", 256 * 1024);
        worker.start();
        worker.join();
        assertNull(failure[0]);
        assertNull(db.fetchNextToUpload(1));
        db.close();
    }
}
