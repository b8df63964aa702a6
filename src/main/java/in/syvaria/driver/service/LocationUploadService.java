/*
 * Sends the stored location rows of the current trip to the server on the IntentService worker
 * thread. onHandleIntent opens the database, resets the shared static command to WAIT, reads the
 * trip id and registers a receiver through which a broadcast can later change the command. It then
 * calls upload until it returns false. Each pass reads the last registered position, distance and
 * time from preferences, and either drops the row as too close or stores a new baseline and posts
 * the row. It then blocks on a latch until a Volley callback answers, and waitAndUpload either
 * sleeps or, on STOP, closes the database.
 */
package in.syvaria.driver.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.syvaria.driver.Util;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.data.database.DBManager;
import in.syvaria.driver.model.ServerRequest;
import in.syvaria.driver.model.ServerResponse;
import in.syvaria.driver.model.database.TripLocation;
import in.syvaria.driver.util.Constants;
import in.syvaria.driver.util.GsonRequest;
import in.syvaria.driver.util.TaxiNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Background worker that sends the stored TripLocation rows for the current trip one at a time,
 * pausing sleepTime between rows. It ends when no row is left or a STOP command arrives. Each row
 * waits for the server's answer before the next one is fetched.
 */
public class LocationUploadService extends IntentService {

    /**
     * Built once per process by getUrl and reused for every later request, because the field is
     * static.
     */
    private static String url = null;

    /**
     * Static, so every instance shares it; it is set while onHandleIntent runs and cleared only in
     * onDestroy.
     */
    public static boolean isIntentServiceRunning = false;
    private DBManager dbManager;
    /**
     * Static, written on the receiver's thread and read on the worker in waitAndUpload; only STOP
     * changes the loop's course, and any other value keeps it going.
     */
    private static Integer command;
    private static Integer tripID;
    /**
     * Pause in milliseconds between rows; the response callback resets it to 1000, the error
     * callback grows it, and each new service instance starts at 1000.
     */
    int sleepTime = 1000;

    private static LocationServiceReceiver locationServiceReceiver;

    public LocationUploadService() {
        super(LocationUploadService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(!isIntentServiceRunning) {
            isIntentServiceRunning = true;
        }

        dbManager = new DBManager(LocationUploadService.this);
        dbManager.open();
        // Reset on each intent so that a STOP left over from an earlier run does not end this one
        // at its first pause.
        command = Constants.Command.WAIT;
        tripID = Data.getPreferenceInteger(Constants.Preference.tripID, LocationUploadService.this);

        // Registered on the application context, so it must be unregistered there as well, as
        // onDestroy does.
        locationServiceReceiver = new LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TO_SERVICE_COMMAND");
        // From API 33 this call takes an export flag; RECEIVER_NOT_EXPORTED keeps out broadcasts
        // from other apps, so only this app can send a command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication().registerReceiver(locationServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(locationServiceReceiver, intentFilter);
        }


        // Each call handles one row, and the network wait and the sleep inside it stop the empty
        // loop from spinning.
        while (upload()) {
        }
    }

    @Override
    public void onDestroy() {

        isIntentServiceRunning = false;

        // Unregistering a receiver that was never registered throws, for example when onDestroy
        // runs without onHandleIntent; the exception is dropped.
        try{getApplication().unregisterReceiver(locationServiceReceiver);}
        catch (Exception e){}

        super.onDestroy();
    }

    // Sends or skips the next row. False once the run is over.
    private boolean upload() {
        TripLocation tripLocation = dbManager.fetchNextToUpload(tripID);
        // No row is left, so the database is closed here, because waitAndUpload is not reached on
        // this path.
        if (tripLocation == null) {
            dbManager.close();
        } else {

            Float lastUpdatedDistance = Data.getPreferenceFloat(Constants.Preference.LAST_REG_DISTANCE_TRAVELLED, LocationUploadService.this);
            String lastUpdatedLatitude = Data.getPreferenceString(Constants.Preference.LAST_REG_LATITUDE, "0",LocationUploadService.this);
            String lastUpdatedLongitude = Data.getPreferenceString(Constants.Preference.LAST_REG_LONGITUDE, "0", LocationUploadService.this);
            String lastUpdatedTime = Data.getPreferenceString(Constants.Preference.LAST_REG_TIME, "0", LocationUploadService.this);

            // "0" means there is no baseline yet: the first row becomes the baseline with distance
            // 0, its time then matches, so it skips the distance check and is sent with distance
            // 0.
            if(lastUpdatedLatitude.equals("0")){
                lastUpdatedDistance = 0.0f;
                lastUpdatedLatitude = tripLocation.getLatitude();
                lastUpdatedLongitude = tripLocation.getLongitude();
                lastUpdatedTime = tripLocation.getUpdateTime();
            }

            // A row with the same time as the baseline skips the distance step and is sent with
            // the stored distance unchanged.
            if(!lastUpdatedTime.equals(tripLocation.getUpdateTime())) {
                Location locationA = new Location("point A");
                locationA.setLatitude(Double.parseDouble(lastUpdatedLatitude));
                locationA.setLongitude(Double.parseDouble(lastUpdatedLongitude));
                Location locationB = new Location("point B");
                locationB.setLatitude(Double.parseDouble(tripLocation.getLatitude()));
                locationB.setLongitude(Double.parseDouble(tripLocation.getLongitude()));
                // Distance is measured in a straight line from the baseline, not from the previous
                // row: with distance 300 and a row 150 m away, the distance becomes 450 and the
                // baseline moves; a row 80 m away leaves both unchanged, so small steps add up
                // until some row lies more than 100 m from the baseline.
                if (locationA.distanceTo(locationB) > 100) {
                    lastUpdatedDistance = lastUpdatedDistance + locationA.distanceTo(locationB);
                    lastUpdatedLatitude = tripLocation.getLatitude();
                    lastUpdatedLongitude = tripLocation.getLongitude();
                    lastUpdatedTime = tripLocation.getUpdateTime();
                }
                else{
                    // Movements of 100 m or less are marked done without being sent
                    dbManager.uploadComplete(tripLocation.getId());
                    return waitAndUpload();
                }

            }

            // Written before the server answers. The row being sent becomes the baseline that the
            // next row is measured from.
            Data.setPreference(Constants.Preference.LAST_REG_LATITUDE, lastUpdatedLatitude, LocationUploadService.this);
            Data.setPreference(Constants.Preference.LAST_REG_LONGITUDE, lastUpdatedLongitude, LocationUploadService.this);
            Data.setPreference(Constants.Preference.LAST_REG_DISTANCE_TRAVELLED, lastUpdatedDistance, LocationUploadService.this);
            Data.setPreference(Constants.Preference.LAST_REG_TIME, lastUpdatedTime, LocationUploadService.this);


            ServerRequest serverRequest = new ServerRequest();
            serverRequest.setTripID(tripID);
            serverRequest.setLatitude(tripLocation.getLatitude());
            serverRequest.setLongitude(tripLocation.getLongitude());
            serverRequest.setUpdateTime(tripLocation.getUpdateTime());
            serverRequest.setDistanceTravelled(lastUpdatedDistance);


            Map<String,String> params = new HashMap<String,String>();
            params.put(Constants.Params.action, Constants.Action.TRIP_LOCATION);
            params.put(Constants.Params.accessToken, Data.getPreferenceString(Constants.Preference.accessToken, "123ABC", LocationUploadService.this));
            params.put(Constants.Params.requestPayload, new Gson().toJson(serverRequest));

            Log.e("PAYLOAD", new Gson().toJson(serverRequest));

            // Either callback counts it down; countDown happens-before await returns, so the
            // worker sees the sleepTime that the callback wrote.
            final CountDownLatch answered = new CountDownLatch(1);
            GsonRequest<ServerResponse> request = new GsonRequest<ServerResponse>(Request.Method.POST, getUrl(), new TypeToken<ServerResponse>(){}.getType(), null, params,
                    new Response.Listener<ServerResponse>() {
                        @Override
                        public void onResponse(final ServerResponse serverResponse) {
                            // A false status leaves the row not done, yet the pause is still reset
                            // to 1000.
                            if (serverResponse.getStatus()) {
                                dbManager.uploadComplete(tripLocation.getId());
                            }
                            sleepTime = 1000;
                            answered.countDown();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Back off on errors, restarting from 1 s after passing 50 s
                    if(sleepTime > 50000){
                        sleepTime = 1000;
                    }
                    else {
                        // With steps of 5000, the pauses after consecutive errors run 6000, 11000
                        // and so on up to 51000 ms, and the eleventh error drops back to 1000.
                        sleepTime = sleepTime + 5000;
                    }
                    answered.countDown();
                }
            });

            TaxiNetwork.getInstance(LocationUploadService.this).addToRequestQueue(request);

            // The loop waits for the response, so the row is marked done before the next fetch and
            // before a STOP closes the database. The pause uses the sleepTime the callback left.
            try {
                // This returns only if a callback runs on a thread other than this worker, and a
                // request that never calls back keeps the worker blocked here; an interrupt ends
                // the wait early and the loop goes on with the current sleepTime.
                answered.await();
            } catch (InterruptedException e) {
            }
            return waitAndUpload();

        }
        return false;
    }

    private boolean waitAndUpload() {
        // The command is checked only after a row is handled, so a STOP that arrives during the
        // sleep takes effect after one more row is sent.
        if (command == Constants.Command.STOP) {
            dbManager.close();
            return false;
        } else {
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
            return true;
        }
    }

    private class LocationServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("TO_SERVICE_COMMAND")) {
                // An intent with no COMMAND extra counts as STOP.
                command = intent.getIntExtra(Constants.COMMAND, Constants.Command.STOP);
            }
        }
    }

    private String getUrl(){
        if(url != null)
            return url;
        else {
            url = Util.getLocationUrl(LocationUploadService.this);
            return  url;
        }
    }
}
