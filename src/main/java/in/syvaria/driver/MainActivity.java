/*
 * Runs the driver's main screen. On creation it checks the stored access token with the server,
 * and only for a valid session does it fill the drawer header, wire the online/offline switch,
 * start location updates, set up the map buttons and load the driver's active trip. The action
 * button moves a trip through its statuses: accept, start, finish, then fare lookup. Starting and
 * finishing each wait for one location broadcast, turn it into an address through an intent
 * service, and then post it together with the speedometer reading. A second receiver, registered
 * for the activity's whole lifetime, moves the driver marker and shows the distance travelled. The
 * trip, the driver, the progress dialog and one reusable request object are fields shared across
 * these callbacks, and each server call is a POST with action, accessToken and requestPayload
 * parameters.
 */
package in.syvaria.driver;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.syvaria.driver.activity.Login;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.dialog.CloseTrip;
import in.syvaria.driver.fragment.About;
import in.syvaria.driver.fragment.InvoiceList.InvoiceList;
import in.syvaria.driver.fragment.TripList.TripList;
import in.syvaria.driver.model.Driver;
import in.syvaria.driver.model.ServerRequest;
import in.syvaria.driver.model.ServerResponse;
import in.syvaria.driver.model.Trip;
import in.syvaria.driver.service.FetchAddressIntentService;
import in.syvaria.driver.service.LocationUploadService;
import in.syvaria.driver.util.Constants;
import in.syvaria.driver.util.GsonRequest;
import in.syvaria.driver.util.TaxiNetwork;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements the drawer, map-ready, date-picker and trip-closing callbacks itself, so `this` is
 * passed as the listener to the navigation view, the map fragment, each DatePickerDialog and the
 * CloseTrip dialog.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, DatePickerDialog.OnDateSetListener, CloseTrip.OnClosingTripSelectedListener {
    private String TAG = MainActivity.class.getName();
    /**
     * Set only in onMapReady. The marker and camera methods use it without a null check, so they
     * rely on the map being ready before the first location fix or trip arrives.
     */
    private GoogleMap mMap;
    /**
     * Created on the first location fix in setDriverMarker. While it is null, getActiveTrip shows
     * a "Fetching current location" dialog and focusDriver does nothing.
     */
    private Marker driverMarker;
    /**
     * Added the first time showPassengerMarker runs and only moved after that. focusPassenger acts
     * only once it exists.
     */
    private Marker passengerMarker;
    /**
     * Active trip from the last successful active_trip response, or null after an empty one. Most
     * button handlers check it before acting, and callAPI overwrites its status with the integer
     * each successful step returns.
     */
    private Trip trip;
    /**
     * A single dialog reference shared by every request. Each new dialog replaces it, so
     * disableProgressDialog can dismiss only the one shown last.
     */
    private ProgressDialog progressDialog;
    /**
     * Fragment currently shown in content_frame over the map. The main button removes it and
     * clears this field.
     */
    private Fragment fragment;
    /**
     * Driver returned by validate_session. The status switch compares against its status, and
     * changeDriverStatus flips that status after a successful update.
     */
    private Driver driver;

    //LatLon Calculation
    private Double mLatitude;
    /**
     * Last position from either broadcast receiver. Both default to 0 when the intent lacks the
     * extra, and focusDriver reads them only after the driver marker exists.
     */
    private Double mLongitude;
    /**
     * Receives the geocoded address for a start or finish fix. It is built in onCreate with a
     * main-thread handler.
     */
    private AddressResultReceiver mResultReceiver;
    /**
     * Registered only while a start or finish step waits for one fix. It unregisters itself on the
     * first matching broadcast.
     */
    private LocationServiceReceiver locationServiceReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy. It feeds the distance label and the
     * driver marker.
     */
    private DistanceTravelledReceiver distanceTravelledReceiver;
    //Driver Status
    private MenuItem offline;
    /**
     * Action-bar status indicators. onCreateOptionsMenu hides both, and exactly one of them is
     * made visible once the driver's status is known or changed.
     */
    private MenuItem online;
    private Gson gson;

    //UI elements
    private EditText etReading;
    /**
     * Distance label in kilometres. Values arrive in metres and are divided by 1000 before
     * showing.
     */
    private TextView tvDistance;
    /**
     * Elapsed trip time, rewritten once a second by startTimer.
     */
    private TextView tvTime;
    //Timer
    Timer timer;

    //Payment history
    private Calendar from;
    /**
     * Day bounds of the payment-history range picked through two date dialogs. They are kept so
     * the result dialog can print the dates.
     */
    private Calendar to;
    /**
     * Shared request object. A null "from" tells onDateSet that the first date is being picked,
     * and the address receiver stores the trip-completion payload here for onClosingTripSelected
     * to finish.
     */
    private ServerRequest serverRequest;


    /**
     * Wires views and listeners, registers the distance receiver and then queues session
     * validation. A successful validation triggers the rest of the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady, and until then mMap stays null.
        mapFragment.getMapAsync(this);

        // Returns from any drawer fragment to the map screen and reloads the active trip.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_main);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.content_frame).setVisibility(View.GONE);
                findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
                // Removing the fragment and clearing the field means a second press does not try
                // to remove the same fragment again.
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager()
                            .beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                    fragment = null;
                }
                getActiveTrip();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The Handler binds to the main thread's looper here, so address results are delivered on
        // the UI thread and can touch views.
        mResultReceiver = new AddressResultReceiver(new Handler());
        distanceTravelledReceiver = new DistanceTravelledReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach the receiver. Each one carries the distance
        // travelled and the latest position.
        intentFilter.addAction("FROM_SERVICE_LAT_LONG_DISTANCE");
        registerReceiver(distanceTravelledReceiver, intentFilter);
        gson = new Gson();
        etReading = (EditText) findViewById(R.id.et_reading);
        tvDistance = (TextView) findViewById(R.id.tv_distance);
        tvTime = (TextView) findViewById(R.id.tv_time);
        // Queues the request and returns at once. Everything that needs a valid session happens in
        // its response listener.
        validateAccessToken();
        // Created after validation is queued but before any response can arrive. onDateSet and the
        // address receiver both expect it to be non-null.
        serverRequest = new ServerRequest();
    }

    /**
     * Posts validate_session with the stored token. A response without data is treated as an
     * expired session: all preferences are cleared and the login screen replaces this activity.
     */
    private void validateAccessToken() {
        progressDialog = Util.showProgress("Connecting to Server..", this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "validate_session");
        params.put("accessToken", Data.getPreferenceString("accessToken", "0", this));
        params.put("requestPayload", gson.toJson(""));
        Log.e("action", "---------------------------->" + params.get("action"));
        GsonRequest<ServerResponse<Driver>> request = new GsonRequest<ServerResponse<Driver>>(Request.Method.POST,
                Util.getAuthUrl(this), new TypeToken<ServerResponse<Driver>>() {
        }.getType(), null, params, new Response.Listener<ServerResponse<Driver>>() {
            @Override
            public void onResponse(ServerResponse<Driver> response) {
                disableProgressDialog();
                // Missing data is the only sign of an invalid session that this code checks. A
                // network failure instead goes to the error listener and leaves the activity open.
                if (response.getData() == null) {
                    showSnackbar("Session Expired");
                    Data.clearAllPreferences(MainActivity.this);
                    startActivity(new Intent(MainActivity.this, Login.class));
                    finish();
                } else {
                    driver = response.getData();
                    ((TextView) findViewById(R.id.tv_driver_name)).setText(driver.getFullName());
                    ((TextView) findViewById(R.id.tv_driver_email)).setText(driver.getEmail());
                    SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switch_driver_status);
                    // Sends a request only when the switch disagrees with the driver's known
                    // status. The setChecked calls below, and the revert after a failed update,
                    // match that status and therefore send nothing.
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked && driver.getStatus() != Constants.DRIVER_ACTIVE) {
                                changeDriverStatus(Constants.DRIVER_ACTIVE);
                            } else if (!isChecked && driver.getStatus() == Constants.DRIVER_ACTIVE) {
                                changeDriverStatus(Constants.DRIVER_INACTIVE);
                            }
                        }
                    });
                    // A null status is treated as offline. The listener is already attached, so
                    // these setChecked calls run through it, but they agree with the status and
                    // trigger no request.
                    if (response.getData().getStatus() != null && response.getData().getStatus() == Constants.DRIVER_ACTIVE) {
                        switchCompat.setChecked(true);
                        // Uses the menu items created in onCreateOptionsMenu, so this response
                        // must arrive after the menu exists.
                        online.setVisible(true);
                        offline.setVisible(false);
                    } else {
                        switchCompat.setChecked(false);
                        online.setVisible(false);
                        offline.setVisible(true);
                    }
                    // The location service, button wiring and trip loading start only after a
                    // valid session, in this order, so the buttons exist before getActiveTrip
                    // calls refreshFABs.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLocationService();
                            initUI();
                            getActiveTrip();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                disableProgressDialog();
                Util.showAlertDialog("Server Unreachable ", MainActivity.this);
                error.printStackTrace();
            }
        });
        TaxiNetwork.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts driver_status with the requested status. On success it flips the local status rather
     * than reading it from the response. That works because its only caller, the switch listener,
     * always asks for the opposite of the current status.
     */
    private void changeDriverStatus(Integer status) {
        progressDialog = Util.showProgress("Connecting to Server..", this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "driver_status");
        params.put("accessToken", Data.getPreferenceString("accessToken", "0", this));
        ServerRequest serverRequest = new ServerRequest();
        serverRequest.setStatus(status);
        params.put("requestPayload", gson.toJson(serverRequest));
        Log.e("action", "---------------------------->" + params.get("action"));
        GsonRequest<ServerResponse<Boolean>> request = new GsonRequest<ServerResponse<Boolean>>(Request.Method.POST,
                Util.getDriverUrl(this), new TypeToken<ServerResponse<Boolean>>() {
        }.getType(), null, params, new Response.Listener<ServerResponse<Boolean>>() {
            @Override
            public void onResponse(ServerResponse<Boolean> response) {
                disableProgressDialog();
                if (response.getStatus()) {
                    showSnackbar("Status updated");
                    // Example: a driver at DRIVER_INACTIVE who turns the switch on gets
                    // DRIVER_ACTIVE, the online item is shown and the offline item is hidden.
                    if (driver.getStatus() != Constants.DRIVER_ACTIVE) {
                        driver.setStatus(Constants.DRIVER_ACTIVE);
                        offline.setVisible(false);
                        online.setVisible(true);
                    } else {
                        driver.setStatus(Constants.DRIVER_INACTIVE);
                        offline.setVisible(true);
                        online.setVisible(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                disableProgressDialog();
                Util.showAlertDialog("Server Unreachable ", MainActivity.this);
                // Puts the switch back where it was. Because driver status did not change, the
                // listener now sees agreement and sends no second request.
                SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switch_driver_status);
                if (switchCompat.isChecked()) {
                    switchCompat.setChecked(false);
                } else {
                    switchCompat.setChecked(true);
                }
                error.printStackTrace();
            }
        });
        TaxiNetwork.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Clears the reference only when the dialog was showing, so a dialog that was never shown
     * keeps its reference.
     */
    private void disableProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks the server for the active trip and rebuilds the trip panel, passenger marker, timer and
     * action button from it. With no trip, the panel is hidden and the timer stops.
     */
    private void getActiveTrip() {
        progressDialog = Util.showProgress("Connecting to Server..", this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "active_trip");
        params.put("accessToken", Data.getPreferenceString("accessToken", "123ABC", this));
        params.put("requestPayload", "");
        Log.e("action", "---------------------------->" + params.get("action"));
        GsonRequest<ServerResponse<Trip>> request = new GsonRequest<ServerResponse<Trip>>(Request.Method.POST,
                Util.getDriverUrl(this), new TypeToken<ServerResponse<Trip>>() {
        }.getType(), null, params, new Response.Listener<ServerResponse<Trip>>() {
            @Override
            public void onResponse(ServerResponse<Trip> response) {
                disableProgressDialog();
                final View tripLayout = findViewById(R.id.ll_trip);
                if (response.getStatus() && response.getData() != null) {
                    trip = response.getData();
                    Integer existingTripID = Data.getPreferenceInteger("tripID", MainActivity.this);
                    // Copies the server's distance and last registered point into preferences when
                    // the server reports a last registered time and the stored trip id differs
                    // from this trip's id.
                    if (trip.getLastRegisteredTime() != null && existingTripID != trip.getId()) {
                        Data.setPreference("DISTANCE_TRAVELLED_ACTUAL", trip.getDistanceTravelled(), MainActivity.this);
                        Data.setPreference("LAST_REG_TIME", trip.getLastRegisteredTime(), MainActivity.this);
                        Data.setPreference("LAST_REG_LONGITUDE", trip.getLastRegisteredLongitude(), MainActivity.this);
                        Data.setPreference("LAST_REG_LATITUDE", trip.getLastRegisteredLatitude(), MainActivity.this);
                    }
                    findViewById(R.id.tv_fare).setVisibility(View.GONE);
                    findViewById(R.id.et_reading).setVisibility(View.VISIBLE);
                    // The stored distance is in metres. For example, 12345.0 becomes "12.345KMs".
                    tvDistance.setText(String.format("%.3f",
                            Data.getPreferenceFloat("DISTANCE_TRAVELLED_ACTUAL", MainActivity.this) / 1000) + "KMs");
                    // The trip id is stored before TRACK is broadcast, so whatever acts on that
                    // command can read the current trip from preferences.
                    Data.setPreference("tripID", trip.getId(), MainActivity.this);
                    Util.broadcastToService(Constants.Command.TRACK, MainActivity.this);
                    tripLayout.setVisibility(View.VISIBLE);
                    SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm");
                    // a trip that has not started yet shows its booked time
                    String dateString = formatter.format(new Date(trip.getStartTime() == null
                            ? trip.getBookedForTime() : trip.getStartTime() * 1000));
                    ((TextView) findViewById(R.id.tv_passenger)).setText(Html.fromHtml("<b>" + trip.getPassengerName() + "</b> ("
                            + trip.getPassengerPhone() + ") <br>" +
                            "<b> From </b>:" + trip.getStartAddressActual() + "<br> <b>To</b> :" + trip.getDestinationAddress()
                            + "<br> <b>At</b>:" + dateString));
                    // The passenger marker needs a non-blank start longitude. The latitude is
                    // parsed along with it without its own check.
                    if (trip.getStartLon() != null && !trip.getStartLon().trim().equals("")) {
                        LatLng latLng = new LatLng(Double.parseDouble(trip.getStartLat()), Double.parseDouble(trip.getStartLon()));
                        MainActivity.this.showPassengerMarker(latLng);
                    }
                    // startTimer cancels any earlier timer, so reloading the trip never leaves two
                    // timers running.
                    startTimer();
                    refreshFABs();
                    // With no driver fix yet, this waiting dialog stays up until setDriverMarker
                    // dismisses it on the first fix.
                    if (driverMarker == null) {
                        progressDialog = Util.showProgress("Fetching current location", MainActivity.this);
                    }


                } else {
                    // Covers both an unsuccessful response and one without data. The trip field is
                    // cleared, so the buttons report that there is no active trip.
                    tripLayout.setVisibility(View.GONE);
                    stopTimer();
                    showSnackbar("No Active Trip");
                    trip = null;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                disableProgressDialog();
                findViewById(R.id.ll_trip).setVisibility(View.GONE);
                stopTimer();
                Util.showAlertDialog("Server Unreachable ", MainActivity.this);
                error.printStackTrace();
                // The map still needs a first fix even when the trip request fails, so the same
                // waiting dialog is shown.
                if (driverMarker == null) {
                    progressDialog = Util.showProgress("Fetching current location", MainActivity.this);
                }
            }
        });
        TaxiNetwork.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Adds the passenger marker once and moves it afterwards. The camera jumps without animation
     * to a wide zoom of 8, tilted and rotated like the driver view.
     */
    private void showPassengerMarker(LatLng latLng) {
        if (passengerMarker == null) {
            passengerMarker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title("Passenger")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_passenger)));
        } else {
            passengerMarker.setPosition(latLng);
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(8)
                .bearing(90)
                .tilt(30)
                .build();
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Builds the target from the trip's start coordinates rather than the marker position and
     * animates to street-level zoom 13. It does nothing until showPassengerMarker has created the
     * marker.
     */
    private void focusPassenger() {
        if (passengerMarker != null) {
            LatLng latLng = new LatLng(Double.parseDouble(trip.getStartLat()), Double.parseDouble(trip.getStartLon()));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .build();
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Animates to the last received driver position. It waits for the marker so that mLatitude and
     * mLongitude have been set by a receiver.
     */
    private void focusDriver() {
        if (driverMarker != null) {
            LatLng latLng = new LatLng(mLatitude, mLongitude);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .build();
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Attaches handlers to the map buttons. The passenger, navigation, call and action buttons
     * check for an active trip first, and the action button is styled for the trip's status by
     * refreshFABs at the end.
     */
    private void initUI() {
        FloatingActionButton fabDriver = (FloatingActionButton) findViewById(R.id.fab_driver);
        fabDriver.setBackgroundTintList(Constants.Color.blue);
        fabDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusDriver();
            }
        });
        FloatingActionButton fabPassenger = (FloatingActionButton) findViewById(R.id.fab_passenger);
        fabPassenger.setBackgroundTintList(Constants.Color.blue);
        fabPassenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trip == null) {
                    showSnackbar("No Active Trips");
                } else {
                    focusPassenger();
                }
            }
        });
        FloatingActionButton fabDirection = (FloatingActionButton) findViewById(R.id.fab_map);
        fabDirection.setBackgroundTintList(Constants.Color.black);
        fabDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trip == null) {
                    showSnackbar("No Active Trips");
                } else {
                    // Navigation uses the trip's start coordinates in driving mode, and setPackage
                    // limits the intent to the Google Maps app.
                    if (trip.getStartLon() != null && !trip.getStartLon().trim().equals("")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + trip.getStartLat() + "," + trip.getStartLon() + "&mode=d"));
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    } else {
                        showSnackbar("Passenger Location Not Available");
                    }
                }
            }
        });


        FloatingActionButton fabCall = (FloatingActionButton) findViewById(R.id.fab_call);
        fabCall.setBackgroundTintList(Constants.Color.blue);
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trip == null) {
                    showSnackbar("No Active Trips");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + trip.getPassengerPhone()));
                // Without the call permission, this click only requests it with code 1. The call
                // is not placed, so the driver must tap again after granting it.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    startActivity(intent);
                }
            }
        });

        FloatingActionButton fabAction = (FloatingActionButton) findViewById(R.id.fab_action);
        fabAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trip == null) {
                    showSnackbar("No Active Trips");
                    return;
                }
                // Each status maps to its next step. Waiting trips are accepted, approved trips
                // are started and started trips are finished (both after a speedometer reading is
                // entered), and completed trips ask for the fare again. Any other status does
                // nothing here, and refreshFABs hides the button for it.
                switch (trip.getStatus()) {
                    case Constants.TripStatus.WAITING_FOR_DRIVER_APPROVAL:
                        progressDialog = Util.showProgress("Fetching Location Data ..", MainActivity.this);
                        ServerRequest serverRequest = new ServerRequest();
                        serverRequest.setTripID(trip.getId());
                        // The accept response's integer becomes the new trip status in callAPI's
                        // final branch.
                        callAPI(Util.getDriverUrl(MainActivity.this), "trip_accept", serverRequest);
                        break;
                    case Constants.TripStatus.APPROVED_BY_DRIVER:
                        Util.hideSoftKeyboard(MainActivity.this);
                        if (etReading.getText() == null || etReading.getText().toString().trim().equals("")) {
                            etReading.setError("Enter speedometer reading");
                        } else {
                            // Starting waits for a location fix. The address receiver then sees
                            // APPROVED_BY_DRIVER and posts trip_start with the reading.
                            startTripService();
                        }
                        break;
                    case Constants.TripStatus.STARTED:
                        Util.hideSoftKeyboard(MainActivity.this);
                        if (etReading.getText() == null || etReading.getText().toString().trim().equals("")) {
                            etReading.setError("Enter speedometer reading");
                        } else {
                            // Finishing also waits for a fix. The address receiver then sees
                            // STARTED and opens the CloseTrip dialog instead of calling the server
                            // directly.
                            finishTripService();
                        }
                        break;
                    case Constants.TripStatus.COMPLETED:
                        progressDialog = Util.showProgress("Connecting to server ..", MainActivity.this);
                        ServerRequest serverRequestTemp = new ServerRequest();
                        serverRequestTemp.setTripID(trip.getId());
                        // Re-reads the fare for a trip that is already completed, using the same
                        // callAPI branch that shows it after completion.
                        callAPI(Util.getFareUrl(MainActivity.this), "get_fare", serverRequestTemp);
                        break;
                }
            }
        });
        refreshFABs();
    }

    /**
     * The service's static running flag prevents a second start. Without fine-location permission,
     * the user is asked instead, and a grant starts the service from onRequestPermissionsResult.
     */
    private void startLocationService() {
        //Starting Location Updates
        if (!LocationUploadService.isIntentServiceRunning) {
            if (!checkPermissions()) {
                requestPermissions();
            } else {
                Util.startLocationService(this);
            }
        }
    }

    /**
     * Closes an open drawer first, so Back only leaves the activity when the drawer is shut.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Both status items start hidden. validateAccessToken and changeDriverStatus reveal the
        // one that matches the driver.
        online = menu.findItem(R.id.menu_online).setVisible(false);
        offline = menu.findItem(R.id.menu_offline).setVisible(false);
        return true;
    }


    /**
     * Payment history opens a FROM date picker on today's date. onDateSet then chains the TO
     * picker and the request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        if (item.getItemId() == R.id.menu_payment_history) {
            Calendar now = Calendar.getInstance();
            DatePickerDialog datePickerDialog =
                    new DatePickerDialog(this,
                            this,
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle("FROM");
            datePickerDialog.show();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;

    }

    /**
     * Clears stored preferences and the local database and tells the service to stop before
     * returning to the login screen.
     */
    private void logout() {
        Data.clearAllPreferences(this);
        Data.clearDB(this);
        Util.broadcastToService(Constants.Command.STOP, this);
        startActivity(new Intent(this, Login.class));
        finish();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Cleared first so that items without a fragment, such as logout, leave it null and no
        // transaction runs.
        fragment = null;
        if (id == R.id.nav_trip_list) {
            fragment = new TripList();
        } else if (id == R.id.nav_receipt) {
            fragment = new InvoiceList();
        } else if (id == R.id.nav_trip_list_accepted) {
            // Each filtered list gets its status under the "STATUS" key. The plain trip-list item
            // passes no arguments.
            fragment = new TripList();
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS", Constants.TripStatus.APPROVED_BY_DRIVER);
            fragment.setArguments(bundle);
        } else if (id == R.id.nav_trip_list_completed) {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS", Constants.TripStatus.COMPLETED);
            fragment = new TripList();
            fragment.setArguments(bundle);
        } else if (id == R.id.nav_trip_list_canceled) {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS", Constants.TripStatus.REJECTED_BY_DRIVER);
            fragment = new TripList();
            fragment.setArguments(bundle);
        } else if (id == R.id.nav_trip_list_new) {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS", Constants.TripStatus.WAITING_FOR_DRIVER_APPROVAL);
            fragment = new TripList();
            fragment.setArguments(bundle);
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_about) {
            fragment = new About();
        }
        // The map layout is hidden for every item, including logout, which has already finished
        // the activity.
        findViewById(R.id.ll_main).setVisibility(View.GONE);
        findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("MainActivity", "-----------------------------------------On destroy");
        // The location receiver may already have unregistered itself after its fix.
        // unregisterReceiver throws for a receiver that is not registered, hence the try block.
        if (locationServiceReceiver != null) {
            try {
                unregisterReceiver(locationServiceReceiver);
            } catch (Exception e) {
            }
            locationServiceReceiver = null;
        }
        if (distanceTravelledReceiver != null) {
            try {
                unregisterReceiver(distanceTravelledReceiver);
            } catch (Exception e) {
            }
            distanceTravelledReceiver = null;
        }
        // STOP is sent only with no trip or a completed one. For an ongoing trip, no stop command
        // is sent, so the trip's tracking is not told to end when the screen closes.
        if (trip == null || trip.getStatus() == Constants.TripStatus.COMPLETED) {
            Util.broadcastToService(Constants.Command.STOP, this);
        }
        // Cancelling the timer stops its once-a-second UI updates after the activity is gone.
        stopTimer();
        super.onDestroy();
    }

    /**
     * Keeps a reference to the map once it is available.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only stored here. Markers and camera moves happen later, when trip and location data
        // arrive.
        mMap = googleMap;
    }

    /**
     * Checks only fine location, which is the single permission requestPermissions asks for.
     */
    private boolean checkPermissions() {
        final int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Skips the snackbar when the content view cannot be found.
     */
    private void showSnackbar(final String text) {
        View container = findViewById(android.R.id.content);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The snackbar stays until its action is tapped, which suits permission prompts that need an
     * answer.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only the location permission request is handled here. A grant starts the location
        // service directly, without the running-flag check in startLocationService.
        if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                Util.startLocationService(this);

            } else {
                // Permission denied; offer a shortcut to the app settings screen.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Points the settings screen at this app's own package name.
                                Uri uri = Uri.fromParts("package",
                                        "in.syvaria.driver", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * The first fix dismisses the waiting dialog, adds the car marker and jumps the camera to zoom
     * 15. Later fixes only move the marker, so the camera does not follow the driver.
     */
    private void setDriverMarker(LatLng latLng) {
        if (driverMarker == null) {
            disableProgressDialog();
            driverMarker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title("You")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_car)));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(15)
                    .bearing(90)
                    .tilt(30)
                    .build();
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            driverMarker.setPosition(latLng);
        }

    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    private void startIntentService(Double lat, Double longi) {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // Pass the result receiver as an extra to the service.
        intent.putExtra("in.syvaria.driver.RECEIVER", mResultReceiver);
        // Pass the location data as an extra to the service.
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITUDE", longi);
        Log.d(TAG, "--------------1-------------->" + lat + " " + longi);
        // The service answers through mResultReceiver with a result code and, on success, the
        // address and the coordinates it used.
        startService(intent);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {
        /**
         * The handler decides which thread onReceiveResult runs on. onCreate passes a main-thread
         * handler, so the method can read etReading and show dialogs.
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Use the address sent from the intent service, or show an error message.
            if (resultCode == Constants.SUCCESS_RESULT) {
                String mAddressOutput = resultData.getString("ADDRESS");
                Double latitude = resultData.getDouble("LATITUDE");
                Double longitude = resultData.getDouble("LONGITUDE");
                ServerRequest serverRequest = new ServerRequest();
                serverRequest.setTripID(trip.getId());
                // For an approved trip, the actual start address, coordinates and speedometer
                // reading go straight to trip_start.
                if (trip.getStatus() == Constants.TripStatus.APPROVED_BY_DRIVER) {
                    serverRequest.setStartAddressActual(mAddressOutput);
                    serverRequest.setStartLatActual(latitude.toString());
                    serverRequest.setStartLonActual(longitude.toString());
                    serverRequest.setSpeedometerReading(etReading.getText().toString());
                    MainActivity.this.callAPI(Util.getDriverUrl(MainActivity.this), "trip_start", serverRequest);
                } else if (trip.getStatus() == Constants.TripStatus.STARTED) {
                    serverRequest.setDestinationAddressActual(mAddressOutput);
                    serverRequest.setDestinationLatActual(latitude.toString());
                    serverRequest.setDestinationLonActual(longitude.toString());
                    serverRequest.setSpeedometerReading(etReading.getText().toString());
                    // The distance travelled is read from preferences in metres and sent with the
                    // end point.
                    serverRequest.setDistanceTravelled(Data.getPreferenceFloat("DISTANCE_TRAVELLED_ACTUAL", MainActivity.this));
                    // The completion payload is parked in the shared field. CloseTrip calls
                    // onClosingTripSelected, which adds the closing type and posts trip_complete.
                    MainActivity.this.serverRequest = serverRequest;
                    CloseTrip closeTrip = new CloseTrip();
                    closeTrip.setOnClosingTripSelectedListener(MainActivity.this);
                    closeTrip.show(getSupportFragmentManager(), "Complete Trip");
                }
            } else {
                // A failed geocode only shows a toast, so the trip is neither started nor closed,
                // and the receiver has already unregistered itself.
                showToast(getString(R.string.no_address_found));
            }
        }
    }

    /**
     * Makes a Toast.
     *
     * @param text The Toast text.
     */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts one trip step and expects an integer in the response data. For get_fare that integer
     * is the fare; for every other action it becomes the trip's new status. A failed status shows
     * the server's error code.
     */
    private void callAPI(String url, final String action, ServerRequest serverRequest) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        params.put("accessToken", Data.getPreferenceString("accessToken", "123ABC", this));
        params.put("requestPayload", gson.toJson(serverRequest));
        Log.e("action", "---------------------------->" + params.get("action"));
        GsonRequest<ServerResponse<Integer>> request = new GsonRequest<ServerResponse<Integer>>(Request.Method.POST,
                url, new TypeToken<ServerResponse<Integer>>() {
        }.getType(), null, params, new Response.Listener<ServerResponse<Integer>>() {
            @Override
            public void onResponse(ServerResponse<Integer> response) {
                disableProgressDialog();
                if (!response.getStatus()) {
                    MainActivity.this.showToast("" + response.getErrorCode());
                    // A failed start sends WAIT to the service, which is the same command a
                    // completed trip sends.
                    if (action.equals("trip_start")) {
                        Util.broadcastToService(Constants.Command.WAIT, MainActivity.this);
                    }
                } else {
                    if (action.equals("trip_start")) {
                        // A successful start clears the previous trip's stored values and then
                        // stores this trip's id again before TRACK, so tracking begins from zero
                        // for this trip.
                        Data.clearAllTripPreferences(MainActivity.this);
                        Data.setPreference("tripID", trip.getId(), MainActivity.this);
                        Util.broadcastToService(Constants.Command.TRACK, MainActivity.this);
                        trip.setStatus(response.getData());
                    } else if (action.equals("trip_complete")) {
                        // After completion, the trip's stored data and the local database are
                        // cleared and WAIT is sent. The fare request then runs immediately with
                        // the same request object, which still holds the trip id.
                        trip.setStatus(response.getData());
                        Data.clearAllTripPreferences(MainActivity.this);
                        Data.clearDB(MainActivity.this);
                        findViewById(R.id.et_reading).setVisibility(View.GONE);
                        Util.broadcastToService(Constants.Command.WAIT, MainActivity.this);
                        // The dialog from this call was dismissed at the top of the listener, so
                        // the chained fare request shows a new one.
                        progressDialog = Util.showProgress("Calculating Fare ...", MainActivity.this);
                        MainActivity.this.callAPI(Util.getFareUrl(MainActivity.this), "get_fare", serverRequest);
                    } else if (action.equals("get_fare")) {
                        TextView fare = (TextView) findViewById(R.id.tv_fare);
                        findViewById(R.id.et_reading).setVisibility(View.GONE);
                        // A null fare leaves the fare label hidden while the reading field stays
                        // hidden too.
                        if (response.getData() != null) {
                            fare.setVisibility(View.VISIBLE);
                            fare.setText("Rs." + String.valueOf(response.getData()));
                            trip.setFare(response.getData());
                        }
                    } else {
                        trip.setStatus(response.getData());
                    }
                    // Every successful step restyles the action button for the updated status.
                    // Failures leave it unchanged.
                    MainActivity.this.refreshFABs();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                disableProgressDialog();
                Util.showAlertDialog("Server Unreachable ", MainActivity.this);
                error.printStackTrace();
            }
        });
        TaxiNetwork.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sets the action button's icon and colour, and shows the reading field, for the four handled
     * statuses. Any other status hides the button. With no trip, nothing changes.
     */
    private void refreshFABs() {
        if (trip != null) {
            FloatingActionButton fabAction =
                    (FloatingActionButton) findViewById(R.id.fab_action);
            fabAction.setVisibility(View.VISIBLE);
            switch (trip.getStatus()) {
                case Constants.TripStatus.WAITING_FOR_DRIVER_APPROVAL:
                    fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done));
                    fabAction.setBackgroundTintList(Constants.Color.green);
                    etReading.setVisibility(View.GONE);
                    break;
                case Constants.TripStatus.APPROVED_BY_DRIVER:
                    fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_send));
                    fabAction.setBackgroundTintList(Constants.Color.green);
                    etReading.setVisibility(View.VISIBLE);
                    break;
                case Constants.TripStatus.STARTED:
                    fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_all));
                    fabAction.setBackgroundTintList(Constants.Color.green);
                    etReading.setVisibility(View.VISIBLE);
                    break;
                case Constants.TripStatus.COMPLETED:
                    fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_refresh));
                    fabAction.setBackgroundTintList(Constants.Color.blue);
                    etReading.setVisibility(View.GONE);
                    break;
                default:
                    fabAction.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Registers a fresh one-shot location receiver without starting the service. It relies on
     * location updates already running from the session setup.
     */
    private void finishTripService() {
        progressDialog = Util.showProgress("Fetching Location Data ..", this);
        // Drops a receiver left over from an earlier attempt. The try block covers the case where
        // it was never registered or has already unregistered itself.
        try { unregisterReceiver(locationServiceReceiver); } catch (Exception e) { }
        locationServiceReceiver = new LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FROM_SERVICE_LAT_LONG");
        registerReceiver(locationServiceReceiver, intentFilter);
    }

    /**
     * Same one-shot registration as finishTripService, but it also makes sure the location service
     * is running or that permission is requested, so a fix can arrive.
     */
    private void startTripService() {
        progressDialog = Util.showProgress("Fetching Location Data ..", this);
        try { unregisterReceiver(locationServiceReceiver); } catch (Exception e) { }
        locationServiceReceiver = new LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FROM_SERVICE_LAT_LONG");

        //registering for location update
        registerReceiver(
                locationServiceReceiver,
                intentFilter);

        // Without permission, the receiver stays registered and the waiting dialog stays up until
        // a grant starts the service and a fix arrives.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            startLocationService();
        }
    }

    /**
     * Ticks every second from now and updates the label on the UI thread. The start time is in
     * seconds. The timer cancels itself when the trip has no start time, which happens while it is
     * only accepted.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trip.getStartTime() == null) {
                            timer.cancel();
                        } else {
                            // Example: 3725 seconds gives 62 minutes and 5 seconds, then 1 hour,
                            // shown as "1:2:5" with no zero padding.
                            long secs = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime()) - trip.getStartTime();
                            long mins = secs / 60;
                            secs = secs % 60;
                            long hours = mins / 60;
                            tvTime.setText(hours + ":" + mins % 60 + ":" + secs);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Safe to call with no timer running. It always clears the field, so startTimer creates a new
     * one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Called twice per history request. The first call, with from still null, stores the start of
     * the chosen day and opens the TO picker. The second stores 23:59:59 of its day and posts
     * payment_detail. Picking the same day twice gives a span of 86399 seconds.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, year);
        now.set(Calendar.MONTH, month);
        now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (serverRequest.getFrom() == null) {
            from = now;
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            // Both bounds are sent in seconds since the epoch, dividing the calendar's
            // milliseconds by 1000.
            serverRequest.setFrom(from.getTimeInMillis() / 1000);
            now = Calendar.getInstance();
            DatePickerDialog datePickerDialog =
                    new DatePickerDialog(this,
                            this,
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),
                            now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle("TO");
            datePickerDialog.show();
        } else {
            to = now;
            to.set(Calendar.HOUR_OF_DAY, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
            serverRequest.setTo(to.getTimeInMillis() / 1000);
            progressDialog = Util.showProgress("Connecting to Server..", this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "payment_detail");
            params.put("accessToken", Data.getPreferenceString("accessToken", "123ABC", this));
            // The payload is serialised while from is still set, so the request carries both
            // bounds. Clearing from afterwards makes the next history request start again with the
            // FROM picker.
            params.put("requestPayload", gson.toJson(serverRequest));
            serverRequest.setFrom(null);
            Log.e("action", "---------------------------->" + params.get("action"));
            GsonRequest<ServerResponse<String[]>> request = new GsonRequest<ServerResponse<String[]>>(Request.Method.POST,
                    Util.getDriverUrl(this), new TypeToken<ServerResponse<String[]>>() {
            }.getType(), null, params, new Response.Listener<ServerResponse<String[]>>() {
                @Override
                public void onResponse(ServerResponse<String[]> response) {
                    disableProgressDialog();
                    // Expects exactly two values: earnings for the range, then total earnings. Any
                    // other length, or a failed status, shows nothing.
                    if (response.getStatus() && response.getData().length == 2) {
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Payment History")
                                .setMessage(Html.fromHtml("<b>Payment earned between  :</b> " + dt.format(from.getTime())
                                        + "<b> and </b>" + dt.format(to.getTime()) + "<br>" +
                                        "<b>Earnings :</b>Rs." + response.getData()[0] + "/-" +
                                        "<br><b>Total earnings :</b>Rs." + response.getData()[1] + "/-"))
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create().show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    disableProgressDialog();
                    Util.showAlertDialog("Server Unreachable ", MainActivity.this);
                    error.printStackTrace();
                }
            });
            TaxiNetwork.getInstance(this).addToRequestQueue(request);
        }
    }

    @Override
    public void onClosingTripSelected(int type) {
        serverRequest.setClosingType(type);
        progressDialog = Util.showProgress("Completing Trip ..", this);
        callAPI(Util.getDriverUrl(this), "trip_complete", serverRequest);
    }

    /**
     * Handles every distance broadcast. It dismisses any progress dialog, updates the distance
     * label and moves the driver marker.
     */
    public class DistanceTravelledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            disableProgressDialog();
            String action = intent.getAction();
            Log.e("Location Received", "------------------>" + action);
            if (action.equals("FROM_SERVICE_LAT_LONG_DISTANCE")) {
                Float distance = intent.getFloatExtra("DISTANCE", 0);
                // Zero or a missing extra shows "0KM". For example, 1500.0 metres shows
                // "1.500KMs".
                if (distance <= 0) {
                    tvDistance.setText("0KM");
                } else {
                    tvDistance.setText(String.format("%.3f", distance / 1000) + "KMs");
                }
                mLatitude = intent.getDoubleExtra("LATITUDE", 0);
                mLongitude = intent.getDoubleExtra("LONGITUDE", 0);
                LatLng latLng = new LatLng(mLatitude, mLongitude);
                setDriverMarker(latLng);
            }
        }
    }

    /**
     * Waits for one fix for a start or finish step. It moves the driver marker and, if a geocoder
     * exists on the device, asks FetchAddressIntentService for the address.
     */
    public class LocationServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "-----------1-------->" + action);
            if (action.equals("FROM_SERVICE_LAT_LONG")) {
                // Unregistering on the first fix means later broadcasts cannot start or close the
                // trip a second time.
                unregisterReceiver(locationServiceReceiver);
                mLatitude = intent.getDoubleExtra("LATITUDE", 0);
                mLongitude = intent.getDoubleExtra("LONGITUDE", 0);
                LatLng latLng = new LatLng(mLatitude, mLongitude);
                setDriverMarker(latLng);
                // Without a geocoder, no address request is made, so the pending start or finish
                // goes no further and only a snackbar explains why.
                if (!Geocoder.isPresent()) {
                    MainActivity.this.showSnackbar(
                            getString(R.string.no_geocoder_available));
                } else {
                    startIntentService(mLatitude, mLongitude);
                }
            }
        }
    }
}
