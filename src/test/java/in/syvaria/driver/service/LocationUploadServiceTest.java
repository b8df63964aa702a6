package in.syvaria.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import in.syvaria.driver.AppTest;
import in.syvaria.driver.Util;
import in.syvaria.driver.data.database.DBManager;
import in.syvaria.driver.util.Constants;

import org.junit.Test;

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
        assertEquals("12.97", db.fetchNextToUpload(1).getLatitude());

        Util.broadcastToService(Constants.Command.STOP, app);
        waitFor(() -> !LocationUploadService.isIntentServiceRunning);
        assertFalse(server.trip(1).has("lastRegisteredLatitude"));
    }
}
