/*
 * Wraps one private SharedPreferences file and the local database behind static calls that take a
 * Context. Typed getters and overloaded setters read and write single keys. Every write uses
 * apply, so it is saved asynchronously. clearAllTripPreferences removes only the trip keys, while
 * clearAllPreferences wipes the whole file, including the access token Login stores there.
 */
package in.syvaria.driver.data;

import android.content.Context;
import android.content.SharedPreferences;

import in.syvaria.driver.data.database.DBManager;
import in.syvaria.driver.util.Constants;

/**
 * Access to the app's preferences and local database.
 */
public class Data {

    /**
     * Every accessor opens this same file name, so all keys share one namespace.
     */
    private static final String PREFERENCES = "in.syvaria.driver.PREFERENCES";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getPreferenceString(String key, String defaultValue, Context context) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A missing key reads as 0, not null, so callers cannot tell an unset value from a stored 0.
     * getPreferenceFloat behaves the same way.
     */
    public static Integer getPreferenceInteger(String key, Context context) {
        return getPreferences(context).getInt(key, 0);
    }

    public static Float getPreferenceFloat(String key, Context context) {
        return getPreferences(context).getFloat(key, 0f);
    }

    public static void setPreference(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setPreference(String key, Integer value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setPreference(String key, Float value, Context context) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static void clearAllPreferences(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * Removes the six trip keys and keeps everything else, including the access token, so the
     * driver stays signed in after a trip.
     */
    public static void clearAllTripPreferences(Context context) {
        getPreferences(context).edit()
                .remove(Constants.Preference.tripID)
                .remove(Constants.Preference.DISTANCE_TRAVELLED_ACTUAL)
                .remove(Constants.Preference.LAST_REG_LATITUDE)
                .remove(Constants.Preference.LAST_REG_LONGITUDE)
                .remove(Constants.Preference.LAST_REG_DISTANCE_TRAVELLED)
                .remove(Constants.Preference.LAST_REG_TIME)
                .apply();
    }

    /**
     * Opens its own DBManager, deletes everything it holds and closes it again, so callers do not
     * need an open connection.
     */
    public static void clearDB(Context context) {
        DBManager dbManager = new DBManager(context);
        dbManager.open();
        dbManager.deleteAll();
        dbManager.close();
    }
}
