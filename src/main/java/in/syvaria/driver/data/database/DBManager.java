package in.syvaria.driver.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.syvaria.driver.model.database.TripLocation;

/**
 * Handle database transaction
 *
 * Provides APIs for retrieving, deleting, inserting data into Database
 */
public class DBManager {

    // Database Helper
    private DatabaseHelper dbHelper;
    // Database object
    private SQLiteDatabase database;
    // Application context
    private Context context;
    // If database connection is open
    private boolean open = false;

    /**
     * Constructor
     * @param context an application context
     */
    public DBManager(Context context){
        this.context = context;
    }

    /**
     * Open database
     * @return DBManager
     * @throws SQLException
     */
    public DBManager open() throws SQLException {
        // A new helper is created on every call, and getWritableDatabase runs onCreate or
        // onUpgrade on first use. open() must run before any query or write here, because database
        // is only set on this line.
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        open = true;
        return this;
    }

    public boolean isOpen(){
        return open;
    }
    public void close() {
        // Must follow open(), since dbHelper is only assigned there. Afterwards isOpen() reports
        // false until open() is called again.
        dbHelper.close();
        open = false;
    }

    /**
     * Insert data into database given tripID
     * @param latitude latitude of location
     * @param longitude longitude of location
     * @param time time of location
     */
    public void insert(Integer tripID, Double latitude, Double longitude, String time) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DatabaseHelper.Columns.TRIP_ID, tripID);
        // Coordinates are stored as text through Double.toString, so 12.5 is saved as "12.5". Both
        // values must be non-null.
        contentValue.put(DatabaseHelper.Columns.LATITUDE , latitude.toString());
        contentValue.put(DatabaseHelper.Columns.LONGITUDE , longitude.toString());
        contentValue.put(DatabaseHelper.Columns.UPDATE_TIME , time);
        // New rows start active, which is what makes fetchNextToUpload return them.
        contentValue.put(DatabaseHelper.Columns.STATUS , DatabaseHelper.STATUS_ACTIVE);
        database.insert(DatabaseHelper.TABLE_NAME, null, contentValue);
    }

    /**
     * Fetch next location to upload for given trip ID
     * @param tripID ID of trip
     * @return TripLocation
     */
    public TripLocation fetchNextToUpload(Integer tripID){

        String[] columns = {
                DatabaseHelper.Columns.ID,DatabaseHelper.Columns.TRIP_ID  , DatabaseHelper.Columns.LATITUDE,
                DatabaseHelper.Columns.LONGITUDE, DatabaseHelper.Columns.UPDATE_TIME,DatabaseHelper.Columns.STATUS
        };

        // Only rows of this trip that are still waiting for upload match.
        String selection = DatabaseHelper.Columns.TRIP_ID  + "=? AND "  + DatabaseHelper.Columns.STATUS + "=?";
        String[] selectionArgs = {tripID.toString() , DatabaseHelper.STATUS_ACTIVE.toString()};
        // update_time is a TEXT column, so "oldest first" follows string comparison of the stored
        // time values.
        String sortOrder = DatabaseHelper.Columns.UPDATE_TIME  + " ASC";
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns, selection, selectionArgs , null, null, sortOrder);
        TripLocation tripLocation = null;
        // Only the first row is used, and null is returned when nothing matches. The status column
        // is read but not passed to TripLocation.
        if (cursor != null && cursor.moveToFirst()) {
            tripLocation = new TripLocation(cursor.getInt(0), cursor.getInt(1) , cursor.getString(2),cursor.getString(3),cursor.getString(4));
        }
        if (cursor != null) {
            cursor.close();
        }
        return tripLocation;
    }

    /**
     * Fetch last inserted trip location
     * @param tripID ID of trip
     * @return TripLocation
     */
    public TripLocation fetchLastInserted(Integer tripID){

        String[] columns = {
                DatabaseHelper.Columns.ID,DatabaseHelper.Columns.TRIP_ID  , DatabaseHelper.Columns.LATITUDE,
                DatabaseHelper.Columns.LONGITUDE, DatabaseHelper.Columns.UPDATE_TIME,DatabaseHelper.Columns.STATUS
        };

        // Unlike fetchNextToUpload, this matches rows of any status, so an uploaded row can be
        // returned.
        String selection = DatabaseHelper.Columns.TRIP_ID  + "=?";
        String[] selectionArgs = {tripID.toString()};
        String sortOrder = DatabaseHelper.Columns.UPDATE_TIME  + " DESC";
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns, selection, selectionArgs , null, null, sortOrder);
        TripLocation tripLocation = null;
        if (cursor != null && cursor.moveToFirst()) {
            tripLocation = new TripLocation(cursor.getInt(0), cursor.getInt(1) , cursor.getString(2),cursor.getString(3),cursor.getString(4));
        }
        if (cursor != null) {
            cursor.close();
        }
        return tripLocation;
    }

    /**
     * Update status of Trip location
     * @param _id ID of Trip Location
     * @return int
     */
    public int uploadComplete( long _id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseHelper.Columns.STATUS, DatabaseHelper.STATUS_UPLOADED);
        // Returns the number of rows changed, which is 0 when no row has this _id. The row stays
        // in the table but no longer matches fetchNextToUpload.
        return database.update(DatabaseHelper.TABLE_NAME, contentValues, DatabaseHelper.Columns.ID + " = " + _id, null);
    }

    /**
     * Delete Trip by ID
     * @param _id ID of Trip Location
     */
    public void delete(Integer _id) {
        // Removes a single location row by its _id, not every row of a trip.
        database.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper.Columns.ID + "=?" ,  new String[] { _id.toString()});
    }

    /**
     * Deletes all rows from database;
     */
    public void deleteAll(){
        // Clears the rows of every trip, uploaded or not.
        database.delete(DatabaseHelper.TABLE_NAME, null, null);
    }
}
