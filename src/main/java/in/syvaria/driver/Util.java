/*
 * Static helpers used from several places: a modal progress dialog and an OK-only alert, endpoint
 * URLs assembled from string resources, and broadcasts that carry commands to LocationService or
 * positions under LocationService's action names. Every URL joins the same scheme, authority and
 * base path resources with one endpoint resource, so only the resources change when the host does.
 * Receivers of these broadcasts read the command, latitude, longitude and distance extras by the
 * same Constants keys used here.
 */
package in.syvaria.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import in.syvaria.driver.service.LocationService;
import in.syvaria.driver.util.Constants;

/**
 * Helpers shared by the activities, fragments and services: dialogs, server URLs and the
 * broadcasts between the screens and LocationService.
 */
public class Util {

    /**
     * The dialog cannot be cancelled, so Back does not close it. The caller must keep the returned
     * dialog and dismiss it, as Login does in both of its response listeners.
     */
    public static ProgressDialog showProgress(String message, Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * The OK listener is empty. Pressing OK only closes the dialog, because AlertDialog buttons
     * dismiss the dialog by default.
     */
    public static void showAlertDialog(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
    }

    public static String getAuthUrl(Context context) {
        return getUrl(context, R.string.auth_api);
    }

    public static String getDriverUrl(Context context) {
        return getUrl(context, R.string.driver_api);
    }

    public static String getFareUrl(Context context) {
        return getUrl(context, R.string.fare_api);
    }

    public static String getLocationUrl(Context context) {
        return getUrl(context, R.string.location_api);
    }

    private static String getUrl(Context context, int api) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.url_scheme))
                .authority(context.getString(R.string.url_authority))
                .appendEncodedPath(context.getString(R.string.url_api_path))
                .appendPath(context.getString(api));
        return builder.build().toString();
    }

    /**
     * The intent names no component, so every receiver registered for TO_SERVICE_COMMAND gets the
     * command int.
     */
    public static void broadcastToService(int command, Context context) {
        Intent intent = new Intent(LocationService.TO_SERVICE_COMMAND);
        intent.putExtra(Constants.COMMAND, command);
        context.sendBroadcast(intent);
    }

    public static void broadcastFromService(double latitude, double longitude, Context context) {
        context.sendBroadcast(locationIntent(LocationService.FROM_SERVICE_LAT_LONG, latitude, longitude));
    }

    /**
     * Works like the two-coordinate overload but uses a different action and adds the distance.
     * Receivers can therefore tell the two kinds of broadcast apart by action alone.
     */
    public static void broadcastFromService(double latitude, double longitude, float distance, Context context) {
        Intent intent = locationIntent(LocationService.FROM_SERVICE_LAT_LONG_DISTANCE, latitude, longitude);
        intent.putExtra(Constants.DISTANCE, distance);
        context.sendBroadcast(intent);
    }

    private static Intent locationIntent(String action, double latitude, double longitude) {
        Intent intent = new Intent(action);
        intent.putExtra(Constants.LATITUDE, latitude);
        intent.putExtra(Constants.LONGITUDE, longitude);
        return intent;
    }

    /**
     * getCurrentFocus returns null when no view has focus. In that case there is no window token
     * to hide the keyboard from, and nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * If the service is already running, it receives another start command rather than a second
     * instance being created.
     */
    public static void startLocationService(Context context) {
        context.startService(new Intent(context, LocationService.class));
    }
}
