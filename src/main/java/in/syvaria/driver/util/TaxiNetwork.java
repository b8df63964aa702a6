/*
 * Lazily creates one process-wide RequestQueue with no cache, an HttpURLConnection stack and
 * started dispatchers. Every request added through addToRequestQueue goes to that single queue.
 */
package in.syvaria.driver.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * Holds the one RequestQueue of the app.
 */
public class TaxiNetwork {
    private static TaxiNetwork instance;
    private final RequestQueue requestQueue;

    private TaxiNetwork() {
        // Answers are actions' results, so nothing is cached.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // start launches Volley's cache and network dispatcher threads. Without it, added requests
        // would never be sent.
        requestQueue.start();
    }

    /**
     * synchronized so that concurrent first calls still build only one queue.
     */
    public static synchronized TaxiNetwork getInstance(Context context) {
        if (instance == null) {
            instance = new TaxiNetwork();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
