/*
 * Runs on the IntentService worker thread and handles one intent at a time. It reads the
 * coordinates from the intent, asks the Geocoder built in onCreate for one address, and sends the
 * outcome to the caller's ResultReceiver. A geocoder I/O failure or invalid coordinates are logged
 * and handled exactly like finding no address.
 */
package in.syvaria.driver.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import in.syvaria.driver.R;
import in.syvaria.driver.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of the LATITUDE / LONGITUDE extras and sends it to the RECEIVER extra:
 * SUCCESS_RESULT with ADDRESS, LATITUDE and LONGITUDE, or FAILURE_RESULT with a message.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIS";
    private Geocoder geocoder;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance with the device locale and reused for every queued
        // intent.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Missing coordinates default to 0, 0, and that point is then looked up like any other.
        double latitude = intent.getDoubleExtra(Constants.LATITUDE, 0);
        double longitude = intent.getDoubleExtra(Constants.LONGITUDE, 0);

        List<Address> addresses = null;
        try {
            // A maxResults of 1 means at most one address comes back. IllegalArgumentException
            // covers a latitude or longitude outside its valid range.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Geocoder failed for " + latitude + ", " + longitude, e);
        }

        Bundle bundle = new Bundle();
        // On failure the bundle carries only the no_address_found text under ADDRESS, with no
        // coordinates.
        if (addresses == null || addresses.isEmpty()) {
            bundle.putString(Constants.ADDRESS, getString(R.string.no_address_found));
            receiver.send(Constants.FAILURE_RESULT, bundle);
        } else {
            Address address = addresses.get(0);
            List<String> lines = new ArrayList<>();
            // getMaxAddressLineIndex is inclusive and returns -1 when there are no lines. In that
            // case the loop runs zero times and the joined address is empty. Two lines "A" and "B"
            // become "A, B".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            bundle.putString(Constants.ADDRESS, TextUtils.join(", ", lines));
            bundle.putDouble(Constants.LATITUDE, latitude);
            bundle.putDouble(Constants.LONGITUDE, longitude);
            receiver.send(Constants.SUCCESS_RESULT, bundle);
        }
    }
}
