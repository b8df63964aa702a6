/*
 * Runs as a foreground service that takes fused location fixes and acts on each one according to a
 * command set by broadcast. Each start resets the command to WAIT, registers the command receiver,
 * posts the ongoing notification and connects the Google API client, whose onConnected callback
 * then requests high-accuracy updates. Every fix is broadcast. Under TRACK a fix is also stored
 * for the current trip in the local database once it lies over 100 metres from the last stored
 * point, the running distance is kept in preferences and an upload service is started. A STOP
 * command, whether received or seen on the next fix, removes the updates and stops the service.
 */
package in.syvaria.driver.service;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.syvaria.driver.MainActivity;
import in.syvaria.driver.R;
import in.syvaria.driver.Util;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.data.database.DBManager;
import in.syvaria.driver.model.database.TripLocation;
import in.syvaria.driver.util.Constants;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String TO_SERVICE_COMMAND = "TO_SERVICE_COMMAND";
    public static final String FROM_SERVICE_LAT_LONG = "FROM_SERVICE_LAT_LONG";
    public static final String FROM_SERVICE_LAT_LONG_DISTANCE = "FROM_SERVICE_LAT_LONG_DISTANCE";
    /**
     * Static, so the receiver and the location callback share it; it changes only on start or when
     * a command broadcast arrives.
     */
    private static int command;
    /**
     * Set on start and cleared on destroy, so other code can check whether the service is active.
     */
    public static boolean isServiceRunning = false;
    private String url;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    public static final String TAG = LocationProvider.class.getSimpleName();
    private LocationServiceReceiver locationServiceReceiver;
    /**
     * Reread from preferences on every tracked fix, so a new stored trip ID redirects points
     * without a restart.
     */
    private Integer tripID;

    @Override
    public void onCreate() {
        // The client is built here but connected only in onStartCommand.
        buildGoogleApiClient();
    }

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        isServiceRunning = false;
        try {
            // Fails and is ignored when the receiver was already unregistered by a STOP command or
            // never registered.
            unregisterReceiver(locationServiceReceiver);
        }catch (Exception e){

        }

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();

    }


    /**
     * Foreground notification ID, which must be non-zero for startForeground.
     */
    public static final int ONGOING_NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LocationService.isServiceRunning = true;
        // Each start drops back to WAIT, so tracking resumes only after a new TRACK command.
        command=Constants.Command.WAIT;
        // Removes the receiver of an earlier start so a repeated start does not leave two
        // registered; on the first start there is none, and the failure is ignored.
        try { unregisterReceiver(locationServiceReceiver); } catch (Exception e) { }
        locationServiceReceiver = new LocationService.LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationService.TO_SERVICE_COMMAND);
        registerReceiver(locationServiceReceiver, intentFilter);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_message))
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.ticker_text))
                .build();

        // Running in the foreground makes the system far less likely to kill the service while the
        // app is in the background.
        startForeground(ONGOING_NOTIFICATION_ID, notification);

        // A repeated start on an already connected client skips connecting, since updates are
        // already flowing.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
          showTurnOnLocationPopup();
        }

        // The system does not recreate the service after killing it, so tracking resumes only when
        // something starts it again.
        return Service.START_NOT_STICKY;

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Location services connected.");
        // Updates are requested only here, because the fused API needs a connected client.
        startLocationUpdate();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Location services connection failed with code " +
                connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.i(TAG, "service2  -----------> Latitude" + location.getLatitude() + "Longitude" + location.getLongitude());
        Log.i(TAG, "service2  -----------> Command" + command);
        // Every fix goes out first with latitude and longitude only, whatever the command.
        Util.broadcastFromService(location.getLatitude(),location.getLongitude(), this);

        switch (command) {

            // The same shutdown as the receiver's STOP case, done from the location callback.
            case Constants.Command.STOP: // stop the service
                try {
                    unregisterReceiver(locationServiceReceiver);
                }catch (Exception e){

                }

                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
                this.stopSelf();

                break;
            case Constants.Command.TRACK: // record the trip route

                tripID = Data.getPreferenceInteger("tripID", this);
                Long tsLong = System.currentTimeMillis();
                // Each tracked fix opens and closes its own database connection.
                DBManager dbManager =new  DBManager(this);
                dbManager.open();
                TripLocation lastInserted=dbManager.fetchLastInserted(tripID);
                // With no stored point for this trip, the fix is stored as its first point and no
                // distance is added.
                boolean moved = lastInserted == null;
                if(lastInserted!=null){
                    Float distance=Data.getPreferenceFloat("DISTANCE_TRAVELLED_ACTUAL",this);

                    Location A = new Location("point A");
                    A.setLatitude(location.getLatitude());
                    A.setLongitude(location.getLongitude());

                    Location B = new Location("point B");
                    B.setLatitude(Double.parseDouble(lastInserted.getLatitude()));
                    B.setLongitude(Double.parseDouble(lastInserted.getLongitude()));


                    // If the last stored point is 150 m away, 150 is added and the fix is stored.
                    // A fix 60 m beyond that adds nothing and is not stored. A following fix 120 m
                    // from the stored point then adds 120.
                    if (A.distanceTo(B) > 100) { // Minimum 100 M
                        distance = distance + A.distanceTo(B);
                        moved = true;
                    }

                    // The distance is saved and broadcast on every tracked fix, moved or not, so
                    // listeners see the current total each time.
                    Data.setPreference("DISTANCE_TRAVELLED_ACTUAL",distance,this);
                    Util.broadcastFromService(location.getLatitude(),location.getLongitude(),distance, this);

                }

                // A step under 100 M is not stored, so short steps add up from the last stored fix
                if (moved) {
                    // The time is stored as epoch milliseconds in text form.
                    dbManager.insert(tripID,location.getLatitude(),location.getLongitude(),tsLong.toString());
                }
                dbManager.close();
                // Runs after every tracked fix.
                startUploadJob();
                break;
            case Constants.Command.WAIT: // not tracking, report the position with no distance
                Util.broadcastFromService(location.getLatitude(),location.getLongitude(),0.0F, this);
                break;
            default:
                break;


        }

    }

    private void showTurnOnLocationPopup() {
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void initLocationRequest() {
        // Asks for an update every 10 seconds, and accepts fixes at most once per second when they
        // arrive sooner.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(1000);
    }

    private void startLocationUpdate() {
        initLocationRequest();
        // Without coarse location permission no updates are requested, and the service only keeps
        // its notification.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    private void startUploadJob(){
        // Decides from the upload service's static flag, not from the system, and starts the
        // upload service only when that flag is false.
        if(!LocationUploadService.isIntentServiceRunning)
        {
            Intent intent = new Intent(this, LocationUploadService.class);
            startService(intent);
        }


    }

    /**
     * An inner class, so it can reach the service's client, its location listener and stopSelf.
     */
    public class LocationServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(LocationService.TO_SERVICE_COMMAND)) {
                // A command broadcast without the COMMAND extra is taken as STOP.
                int commandIntent = intent.getIntExtra("COMMAND", Constants.Command.STOP);
                // Stored before acting, so the next fix already follows the new command; TRACK and
                // WAIT take effect only through this assignment.
                command=commandIntent;

                switch (commandIntent) {
                    case Constants.Command.STOP: // stop the service

                        try {
                            unregisterReceiver(locationServiceReceiver);
                        }catch (Exception e){

                        }

                        LocationServices.FusedLocationApi.removeLocationUpdates(
                                mGoogleApiClient, LocationService.this);

                        stopSelf();


                        break;
                    case Constants.Command.FINISH: // refresh the location

                        if (ContextCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Sends the last known position at once instead of waiting for the
                            // next fix, and sends nothing when no position is known.
                            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            if (lastLocation != null) {
                                Util.broadcastFromService(lastLocation.getLatitude(), lastLocation.getLongitude(), LocationService.this);
                            }

                        }
                        break;
                    default:
                        break;


                }

            }
        }
    }

}
