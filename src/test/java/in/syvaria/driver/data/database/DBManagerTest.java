/*
 * Checks DBManager's store of trip positions on a Robolectric database: the upload order per trip,
 * marking rows uploaded, the latest row, and clearing everything.
 */
package in.syvaria.driver.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void uploadQueueGivesActiveRowsOldestFirstAndLastInsertedOfAnyStatus() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        db.insert(1, 12.97, 77.59, "1796115600002");
        db.insert(1, 12.98, 77.59, "1796115600001");
        db.insert(2, 13.00, 77.60, "1796115600000");
        // The row with the earlier update time comes first, though it was inserted second.
        assertEquals("12.98", db.fetchNextToUpload(1).getLatitude());

        db.uploadComplete(db.fetchNextToUpload(1).getId());
        assertEquals("12.97", db.fetchNextToUpload(1).getLatitude());
        db.uploadComplete(db.fetchNextToUpload(1).getId());
        assertNull(db.fetchNextToUpload(1));

        // The latest inserted row is still found after both of its trip's rows are marked
        // uploaded.
        assertEquals("1796115600002", db.fetchLastInserted(1).getUpdateTime());
        // 13.00 is read back as 13.0.
        assertEquals("13.0", db.fetchNextToUpload(2).getLatitude());
        db.deleteAll();
        assertNull(db.fetchLastInserted(2));
        db.close();
    }
}
