/*
 * Defines the single table that stores trip location points and creates it through
 * SQLiteOpenHelper when the database file is first opened. DBManager builds its queries from the
 * table name, column names and status constants defined here. It writes each new row with
 * STATUS_ACTIVE and later switches that row to STATUS_UPLOADED.
 */
package in.syvaria.driver.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper
 *
 * Defines schema of database tables
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    final static String DB_NAME = "TAXI.DB";
    final static int DB_VERSION = 1;
    public final static String TABLE_NAME = "TRIP";

    public final static Integer STATUS_ACTIVE = 1;
    public final static Integer STATUS_UPLOADED = 0;

    /**
     * Coordinates and update time are stored as TEXT, so sorting by update_time compares the
     * strings character by character.
     */
    private static final String CREATE_TABLE = "create table "+ TABLE_NAME +"("+ Columns.ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+ Columns.TRIP_ID +" INTEGER NOT NULL, "+ Columns.LATITUDE +" TEXT NOT NULL, " + Columns.LONGITUDE +" TEXT NOT NULL, "+ Columns.UPDATE_TIME +" TEXT NOT NULL," + Columns.STATUS +" INTEGER NOT NULL);";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }
    /**
     * Table columns
     */
    public static final class Columns {
        public static final String ID = "_id";
        public static final String TRIP_ID = "trip_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String STATUS = "status";
        public static final String UPDATE_TIME = "update_time";
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table before recreating it, so every stored location is lost
        // whenever DB_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
