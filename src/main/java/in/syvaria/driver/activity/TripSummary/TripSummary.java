/*
 * Shows one trip, passed in as JSON, with its map location, and moves the driver through the
 * trip's states with one action button: accept, start, finish, then fetch the fare. A press either
 * posts a form request through callAPI or, for start and finish, first waits for a location
 * broadcast. Those coordinates go to FetchAddressIntentService to become an address, and
 * AddressResultReceiver then posts that address. Server replies update the shared trip object, and
 * refreshFABs redraws the buttons for the new status. All these steps share the progressDialog
 * field: each step that shows it relies on a later reply, error or failed lookup to dismiss it.
 */
package in.syvaria.driver.activity.TripSummary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.Slide;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.syvaria.driver.MainActivity;
import in.syvaria.driver.R;
import in.syvaria.driver.Util;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.model.ServerRequest;
import in.syvaria.driver.model.ServerResponse;
import in.syvaria.driver.model.Status;
import in.syvaria.driver.model.Trip;
import in.syvaria.driver.service.FetchAddressIntentService;
import in.syvaria.driver.service.LocationService;
import in.syvaria.driver.util.Constants;
import in.syvaria.driver.util.GsonRequest;
import in.syvaria.driver.util.TaxiNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TripSummary extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "TripSummary";
    private GoogleMap mMap;
    private AddressResultReceiver mResultReceiver;
    /**
     * Decoded once in onCreate and then changed in place as replies arrive. Its status picks both
     * the button layout and which server action the next step sends.
     */
    private Trip trip;
    private Gson gson;
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so it can be unregistered before a new one is registered, after its one
     * broadcast, and in onDestroy.
     */
    private LocationServiceReceiver locationServiceReceiver;
    /**
     * The speedometer reading here must be non-blank before start or finish can run. It is read
     * again later, when the address result arrives, to fill the server request.
     */
    private EditText etReading;
    private static final String EXTRA_TITLE = "in.syvaria.driver";
    private CollapsingToolbarLayout collapsingToolbarLayout;

    private static final String MAP = "MAP";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        gson = new Gson();
        // Requires a "DATA" string extra holding the trip as JSON; if the intent has no extras
        // this line throws before any view is set up.
        trip = gson.fromJson(getIntent().getExtras().getString("DATA"), Trip.class);

        setContentView(R.layout.trip_summary);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup is asynchronous; onMapReady runs later to place the passenger marker.
        mapFragment.getMapAsync(this);

        ViewCompat.setTransitionName(findViewById(R.id.app_bar_layout), MAP);
        // Resumed at the end of onMapReady on both of its paths; that call must stay there or the
        // screen waits for a transition that never starts.
        supportPostponeEnterTransition();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getIntent().getStringExtra(EXTRA_TITLE);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle("Trip Summary");
        // With a transparent expanded title, "Trip Summary" only shows once the toolbar is
        // collapsed.
        collapsingToolbarLayout.setExpandedTitleColor(
                getResources().getColor(android.R.color.transparent));

        // The Handler is created on the UI thread, so AddressResultReceiver's callbacks run there
        // too, where they touch views and the progress dialog.
        mResultReceiver = new AddressResultReceiver(new Handler());

        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back key.
            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            default:
                result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initUI() {
        // bookedForTime goes straight into Date, so it is treated as milliseconds, unlike the
        // start and end times below, which are multiplied by 1000.
        Date date = new Date(trip.getBookedForTime());
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);

        Status.Properties properties = Status.getStatus(trip.getStatus());
        // Completed trips show the actual addresses and a trip report; every other status shows
        // the planned pickup and the passenger's contact.
        switch (trip.getStatus()) {
            case Constants.TripStatus.COMPLETED: // trip completed
                findViewById(R.id.cv_passenger_details).setVisibility(View.GONE);
                findViewById(R.id.cv_drop_address).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.tv_pickup_address)).setText(trip.getStartAddressActual());
                ((TextView) findViewById(R.id.tv_drop_address)).setText(trip.getDestinationAddressActual());
                ((TextView) findViewById(R.id.title3)).setText("TRIP DETAILS");

                // start and end times are in seconds
                long diffSeconds = trip.getEndTime() - trip.getStartTime();
                // Example: a 3725-second trip gives 62 minutes, 5 leftover seconds and 1 hour,
                // shown below as "1:2:5", since minutes are reduced mod 60 and no field is
                // zero-padded.
                long diffMinutes = diffSeconds / 60;
                diffSeconds %= 60;
                // The text built next divides distance travelled by 1000 and rounds it before the
                // KM label, and multiplies the start time by 1000 because Date takes milliseconds.
                long diffHours = diffMinutes / 60;

                ((TextView) findViewById(R.id.tv_pickup_time)).
                        setText(Html.fromHtml("<b> Started at : </b> "+formatter.format(new Date(trip.getStartTime() * 1000))+
                        "<br>" +
                                "<b>Distance Travelled : </b>"+Math.round(trip.getDistanceTravelled()/1000)+" KM "+
                                "<br>" +
                                "<b>Time Taken : </b>"+(diffHours)+":"+diffMinutes%60+":"+diffSeconds+""+"<br>" +
                                "<b>"));

                ((TextView) findViewById(R.id.tv_status)).setText(properties.getName()+" with fare Rs :"+trip.getFare()+"/-");
                // refreshFABs, run at the end of initUI, overwrites the status-and-fare text set
                // just above with the bare status name.
                break;
            default:
                ((TextView) findViewById(R.id.tv_pickup_address)).setText(trip.getStartAddress());
                ((TextView) findViewById(R.id.tv_passenger)).setText(trip.getPassengerName() + " (" + trip.getPassengerPhone() + ") ");
                ((TextView) findViewById(R.id.tv_pickup_time)).setText(formatter.format(date));
                ((TextView) findViewById(R.id.tv_status)).setText(properties.getName());
                break;
        }

        etReading = (EditText) findViewById(R.id.et_reading);
        FloatingActionButton fabDirection = (FloatingActionButton) findViewById(R.id.fab);
        fabDirection.setBackgroundTintList(Constants.Color.black);
        fabDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the start longitude is checked before launching driving navigation to the
                // pickup point; if it is blank, a snackbar explains instead.
                if (trip.getStartLon() != null && !trip.getStartLon().trim().equals("")) {
                    Intent navigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + trip.getStartLat() + "," + trip.getStartLon() + "&mode=d"));
                    // Pins the intent to the Google Maps app instead of offering a chooser.
                    navigation.setPackage("com.google.android.apps.maps");
                    startActivity(navigation);
                } else {
                    showSnackbar("Passenger Location Not Available");
                }
            }
        });

        FloatingActionButton fabCall = (FloatingActionButton) findViewById(R.id.fab_call);
        fabCall.setBackgroundTintList(Constants.Color.blue);
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + trip.getPassengerPhone()));
                // The call is placed only when CALL_PHONE is already granted. Otherwise the tap
                // just asks for the permission with request code 1, and the driver must tap again.
                if (ContextCompat.checkSelfPermission(TripSummary.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(TripSummary.this, new String[]{Manifest.permission.CALL_PHONE},
                            1);
                } else {
                    startActivity(intent);
                }
            }
        });

        FloatingActionButton fabAction = (FloatingActionButton) findViewById(R.id.fab_action);
        fabAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each status maps to one step. Accept sends trip_accept at once, start and finish
                // first need a reading and a location, and a completed trip fetches the fare
                // again. Any other status does nothing.
                switch (trip.getStatus()) {
                    case Constants.TripStatus.WAITING_FOR_DRIVER_APPROVAL: // driver allocated
                        progressDialog = Util.showProgress("Fetching Location Data ..", TripSummary.this);
                        ServerRequest serverRequest = new ServerRequest();
                        serverRequest.setTripID(trip.getId());
                        // The reply's data becomes the new status through the last branch of the
                        // response listener.
                        callAPI(Util.getDriverUrl(TripSummary.this), "trip_accept", serverRequest);
                        break;
                    case Constants.TripStatus.APPROVED_BY_DRIVER: // car arrived and waiting
                        Util.hideSoftKeyboard(TripSummary.this);
                        // A blank reading stops here with an error on the field; the reading
                        // itself is sent later, from AddressResultReceiver.
                        if (etReading.getText() != null && !etReading.getText().toString().trim().equals(""))
                            startTripService();
                        else
                            etReading.setError("Enter speedometer reading");
                        break;
                    case Constants.TripStatus.STARTED: // in trip
                        Util.hideSoftKeyboard(TripSummary.this);
                        if (etReading.getText() != null && !etReading.getText().toString().trim().equals(""))
                            finishTripService();
                        else
                            etReading.setError("Enter speedometer reading");
                        break;
                    case Constants.TripStatus.COMPLETED: // trip completed
                        progressDialog = Util.showProgress("Connecting to server ..", TripSummary.this);
                        ServerRequest serverRequestFare = new ServerRequest();
                        serverRequestFare.setTripID(trip.getId());
                        // For get_fare the reply's data is stored as the fare, not as the status.
                        callAPI(Util.getFareUrl(TripSummary.this), "get_fare", serverRequestFare);
                        break;
                }
            }
        });

        FloatingActionButton fabCancel = (FloatingActionButton) findViewById(R.id.fab_cancel);
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trip_reject is sent whatever the status, though refreshFABs shows this button
                // only for a driver who is approved and waiting.
                progressDialog = Util.showProgress("Connecting to server ..", TripSummary.this);
                ServerRequest serverRequest = new ServerRequest();
                serverRequest.setTripID(trip.getId());
                callAPI(Util.getDriverUrl(TripSummary.this), "trip_reject", serverRequest);
            }
        });
        // Must run after etReading is assigned above, since refreshFABs shows or hides that field.
        refreshFABs();
    }

    /**
     * Unlike startTripService, this neither checks nor starts the location service; it only
     * registers for the next location broadcast.
     */
    private void finishTripService() {
        progressDialog = Util.showProgress("Fetching Location Data ..", this);
        // Drops any earlier receiver so at most one is registered; the catch ignores the exception
        // raised when none is registered.
        try { unregisterReceiver(locationServiceReceiver); } catch (Exception e) { }
        locationServiceReceiver = new LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FROM_SERVICE_LAT_LONG");
        registerReceiver(locationServiceReceiver, intentFilter);
    }

    private void startTripService() {
        progressDialog = Util.showProgress("Fetching Location Data ..", this);
        try { unregisterReceiver(locationServiceReceiver); } catch (Exception e) { }
        locationServiceReceiver = new LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FROM_SERVICE_LAT_LONG");
        registerReceiver(locationServiceReceiver, intentFilter);

        // When the service is already running, it is not started again, and the receiver just
        // waits for its next broadcast.
        if (!LocationService.isServiceRunning) {
            // Without fine location permission, the service starts later, from
            // onRequestPermissionsResult, and only after a grant.
            if (!checkPermissions()) {
                requestPermissions();
            } else {
                Util.startLocationService(this);
            }
        }
    }

    private void refreshFABs() {
        // Called after every successful reply as well as from initUI, so the status label always
        // shows the current status name.
        Status.Properties properties = Status.getStatus(trip.getStatus());
        ((TextView) findViewById(R.id.tv_status)).setText(properties.getName());

        FloatingActionButton fabAction = (FloatingActionButton) findViewById(R.id.fab_action);
        FloatingActionButton fabCancel = (FloatingActionButton) findViewById(R.id.fab_cancel);
        fabCancel.setBackgroundTintList(Constants.Color.magenta);
        // Waiting shows a green accept button only. Approved shows a green start button, the
        // reject button and the focused reading field. Started hides all three. Completed shows a
        // blue refresh button for the fare. Any other status hides both buttons.
        switch (trip.getStatus()) {
            case Constants.TripStatus.WAITING_FOR_DRIVER_APPROVAL: // driver allocated
                fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done));
                fabAction.setBackgroundTintList(Constants.Color.green);
                fabCancel.setVisibility(View.GONE);
                etReading.setVisibility(View.GONE);
                break;
            case Constants.TripStatus.APPROVED_BY_DRIVER: // car arrived and waiting
                fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_send));
                fabAction.setBackgroundTintList(Constants.Color.green);

                fabCancel.setVisibility(View.VISIBLE);
                etReading.setVisibility(View.VISIBLE);
                etReading.requestFocus();
                break;
            case Constants.TripStatus.STARTED: // in trip
                fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_refresh));
                fabAction.setBackgroundTintList(Constants.Color.blue);
                fabCancel.setVisibility(View.GONE);
                etReading.setVisibility(View.GONE);
                fabAction.setVisibility(View.GONE);
                break;
            case Constants.TripStatus.COMPLETED: // trip completed
                fabAction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_refresh));
                fabAction.setBackgroundTintList(Constants.Color.blue);
                fabCancel.setVisibility(View.GONE);
                etReading.setVisibility(View.GONE);
                fabAction.setVisibility(View.VISIBLE);
                break;
            default:
                fabAction.setVisibility(View.GONE);
                fabCancel.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters a receiver still waiting for a location so it does not outlive the activity;
        // the catch covers one that already unregistered itself after a broadcast.
        if (locationServiceReceiver != null) {
            try {
                unregisterReceiver(locationServiceReceiver);
            } catch (Exception e) {
            }
            locationServiceReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A NullPointerException during dispatch is swallowed and the touch reported as unhandled,
        // instead of ending the activity.
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (NullPointerException exec) {
        }
        return result;
    }

    /**
     * Single use: it unregisters itself on the first matching broadcast, so each start or finish
     * attempt consumes one location.
     */
    public class LocationServiceReceiver extends BroadcastReceiver {
        public LocationServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "-----------1-------->" + action);
            if (action.equals("FROM_SERVICE_LAT_LONG")) {
                unregisterReceiver(locationServiceReceiver);
                // If the extras are missing, both coordinates default to 0.0.
                Double latitude = intent.getDoubleExtra("LATITUDE", 0.0);
                Double longitude = intent.getDoubleExtra("LONGITUDE", 0.0);
                // Without a Geocoder no address lookup can run, so the dialog closes here.
                // Otherwise it stays open through the lookup and the server call that follows.
                if (!Geocoder.isPresent()) {
                    progressDialog.dismiss();
                    showSnackbar(getString(R.string.no_geocoder_available));
                } else {
                    startIntentService(latitude, longitude);
                }
            }
        }
    }


    private void initActivityTransitions() {
        // Slide and window transitions need API 21; older devices open the screen without them.
        if (Build.VERSION.SDK_INT >= 21) {
            Slide transition = new Slide();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        // Without a start longitude the map keeps its default view and has no marker.
        if (trip.getStartLon() != null && !trip.getStartLon().trim().equals("")) {
            // Trip coordinates are stored as strings and parsed to doubles here.
            LatLng currentPosition = new LatLng(Double.parseDouble(trip.getStartLat()),
                    Double.parseDouble(trip.getStartLon()));
            mMap.addMarker(new MarkerOptions().position(currentPosition).title("Passenger"));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentPosition)      // Sets the center of the map to the passenger location
                    .zoom(11)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                    .build();                   // Creates a CameraPosition from the builder
            // Hides the map toolbar that would offer to open the location in another maps app.
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // the enter transition was postponed until the map is ready
        supportStartPostponedEnterTransition();
    }

    /**
     * Posts a form with action, accessToken and requestPayload, the request as JSON, and parses
     * the reply as ServerResponse<Integer>. Depending on the action, the reply's data is a status
     * or a fare. The caller must already have shown progressDialog, because both listeners dismiss
     * it.
     */
    private void callAPI(String url, final String action, final ServerRequest serverRequest) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        // Falls back to a fixed default token when none is saved.
        params.put("accessToken", Data.getPreferenceString("accessToken", "123ABC", this));
        params.put("requestPayload", gson.toJson(serverRequest));

        GsonRequest<ServerResponse<Integer>> request = new GsonRequest<ServerResponse<Integer>>(
                Request.Method.POST,
                url,
                new TypeToken<ServerResponse<Integer>>() {
                }.getType(),
                null,
                params,
                new Response.Listener<ServerResponse<Integer>>() {
                    @Override
                    public void onResponse(ServerResponse<Integer> response) {
                        progressDialog.dismiss();
                        // On failure the error code is toasted, and for trip_start the location
                        // service is also sent WAIT.
                        if (!response.getStatus()) {
                            showToast(response.getErrorCode() + "");
                            if (action.equals("trip_start")) {
                                Util.broadcastToService(Constants.Command.WAIT, TripSummary.this);
                            }
                        } else {
                            if (action.equals("trip_start")) {
                                // A successful start opens MainActivity as a new task and finishes
                                // this screen.
                                Intent i = new Intent(TripSummary.this, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                finish();
                            } else if (action.equals("trip_complete")) {
                                // After completion, saved trip preferences and the database are
                                // cleared and the service is sent WAIT. The same request is then
                                // reused to fetch the fare, with a new dialog replacing the one
                                // dismissed above.
                                trip.setStatus(response.getData());
                                Data.clearAllTripPreferences(TripSummary.this);
                                Data.clearDB(TripSummary.this);
                                Util.broadcastToService(Constants.Command.WAIT, TripSummary.this);

                                progressDialog = Util.showProgress("Calculating Fare ...", TripSummary.this);
                                callAPI(Util.getFareUrl(TripSummary.this), "get_fare", serverRequest);
                            } else if (action.equals("get_fare")) {
                                showToast("Fare :" + response.getData());
                                trip.setFare(response.getData());
                            } else {
                                // trip_accept and trip_reject replies land here, with the data
                                // taken as the new status.
                                trip.setStatus(response.getData());
                            }
                            refreshFABs();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or parse failures show an alert and leave the trip unchanged, so the
                // same button can be pressed again.
                progressDialog.dismiss();
                Util.showAlertDialog("Server Unreachable ", TripSummary.this);
                error.printStackTrace();
            }
        });
        // Volley delivers both listeners on the main thread, so they can update views directly.
        TaxiNetwork.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // True only after an earlier denial without "don't ask again", so the snackbar asks before
        // the system dialog reappears.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the Don't Ask again Checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(TripSummary.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });

        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked Don't Ask Again.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Shows nothing if the content view cannot be found.
     */
    private void showSnackbar(final String text) {
        View container = findViewById(android.R.id.content);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The id for the string resource for the action item text.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is dismissed.
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only the location permission request is handled; results for other request codes fall
        // through unchanged.
        if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                Util.startLocationService(this);
            } else {
                // Permission denied.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens the settings details screen for this app's package so the
                                // driver can grant the permission by hand.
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

    private void startIntentService(Double latitude, Double longitude) {
        // The receiver is passed so the service can send the address back; the coordinates are the
        // input for the lookup.
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("in.syvaria.driver.RECEIVER", mResultReceiver);
        intent.putExtra("LATITUDE", latitude);
        intent.putExtra("LONGITUDE", longitude);
        Log.d(TAG, "--------------1-------------->" + latitude + " " + longitude);
        startService(intent);
    }

    @SuppressLint("ParcelCreator")
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Send the resolved address to the server, or show an error message sent from the intent service.
            if (resultCode == Constants.SUCCESS_RESULT) {
                // Coordinates are read from the result bundle, not from the earlier broadcast.
                String mAddressOutput = resultData.getString("ADDRESS");
                Double latitude = resultData.getDouble("LATITUDE");
                Double longitude = resultData.getDouble("LONGITUDE");

                ServerRequest serverRequest = new ServerRequest();
                serverRequest.setTripID(trip.getId());

                // Status decides which fields are filled. Approved sends start fields with
                // trip_start. Started sends destination fields plus the saved distance with
                // trip_complete. Any other status sends nothing.
                if (trip.getStatus() == Constants.TripStatus.APPROVED_BY_DRIVER) {
                    serverRequest.setStartAddressActual(mAddressOutput);
                    serverRequest.setStartLatActual(latitude.toString());
                    serverRequest.setStartLonActual(longitude.toString());
                    serverRequest.setSpeedometerReading(etReading.getText().toString());
                    callAPI(Util.getDriverUrl(TripSummary.this), "trip_start", serverRequest);
                } else if (trip.getStatus() == Constants.TripStatus.STARTED) {
                    serverRequest.setDestinationAddressActual(mAddressOutput);
                    serverRequest.setDestinationLatActual(latitude.toString());
                    serverRequest.setDestinationLonActual(longitude.toString());
                    serverRequest.setSpeedometerReading(etReading.getText().toString());
                    // Distance travelled comes from the DISTANCE_TRAVELLED_ACTUAL preference.
                    serverRequest.setDistanceTravelled(Data.getPreferenceFloat("DISTANCE_TRAVELLED_ACTUAL", TripSummary.this));
                    callAPI(Util.getDriverUrl(TripSummary.this), "trip_complete", serverRequest);
                }
            } else {
                // A failed lookup closes the dialog and sends nothing, so the driver must press
                // the button again to retry.
                progressDialog.dismiss();
                showToast(getString(R.string.no_address_found));
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
