/*
 * Shows the driver's trips in a paged, pull-to-refresh list, optionally filtered by a status code
 * passed in the fragment arguments. Each page is requested by POST from the driver API in blocks
 * of ten. Page 0 replaces the adapter contents, and later pages, asked for by the endless scroll
 * listener, are appended. Tapping a row serializes that Trip to JSON and hands it to the trip
 * summary screen. The adapter, the scroll listener and the Gson instance are created in
 * onViewCreated and must exist before loadDataFromApi runs.
 */
package in.syvaria.driver.fragment.TripList;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.syvaria.driver.R;
import in.syvaria.driver.Util;
import in.syvaria.driver.activity.TripSummary.TripSummary;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.model.ServerRequest;
import in.syvaria.driver.model.ServerResponse;
import in.syvaria.driver.model.Trip;
import in.syvaria.driver.util.EndlessScrollListener;
import in.syvaria.driver.util.GsonRequest;
import in.syvaria.driver.util.TaxiNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripList extends Fragment {

    private TripAdapter tripAdapter;
    /**
     * Intent extra key under which the tapped trip travels as JSON.
     */
    public static final String DATA = "DATA";
    private EndlessScrollListener scrollListener;
    /**
     * Null means no status filter is sent with the request.
     */
    private Integer status;
    private String url;
    private Gson gson;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_trip_list, container, false);
    }

    /**
     * Builds the endpoint from string resources once and caches it in url. appendEncodedPath takes
     * the API path as already encoded, while appendPath encodes the driver segment.
     */
    private String getUrl() { //API URL
        if(url==null){
            Uri.Builder builder=new Uri.Builder();
            builder.scheme(getString(R.string.url_scheme))
                    .authority(getString(R.string.url_authority))
                    .appendEncodedPath(getString(R.string.url_api_path))
                    .appendPath(getString(R.string.driver_api));
            url= builder.build().toString();

        }

        return url;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Trip List");
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_trip);

        gson=new Gson();
        tripAdapter = new TripAdapter(getContext());
        try{
            // With no arguments bundle the call throws and status stays null. With a bundle that
            // lacks the key, getInt returns 0, and 0 is then sent as a filter.
            status=getArguments().getInt("STATUS");
        }catch (Exception e){
        }

        recyclerView.setAdapter(tripAdapter);
        // Set before the layout manager is attached, so the listener is in place before any row
        // can be laid out and created.
        tripAdapter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tapped view's layout position is used as the index into the adapter list.
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                Intent intent = new Intent(getContext(),TripSummary.class);
                intent.putExtra(DATA,gson.toJson(tripAdapter.getItem(itemPosition)));
                startActivity(intent);
            }
        });

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Each page the listener asks for is fetched with the same paging rules as the
                // first load.
                loadDataFromApi(page);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        // The first page loads at once, and later pages come only from scrolling.
        loadDataFromApi(0);


        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sr_trip);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads page 0, which replaces rather than appends, and resets the
                // scroll listener so paging starts over. The swipe spinner is hidden straight away
                // while the progress dialog covers the wait.
                loadDataFromApi(0);
                scrollListener.resetState();
                swipeRefreshLayout.setRefreshing(false);

            }
        });

    }

    public void loadDataFromApi(final int page) {

        // This dialog is dismissed in both the success and the error listener, so each request
        // closes its own dialog.
        ProgressDialog progressDialog =Util.showProgress("Loading Trips",getContext());

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "trip_list");

        // Without a stored token the literal "0" is sent.
        String accessToken = Data.getPreferenceString("accessToken", "0", getActivity());

        params.put("accessToken", accessToken);

        ServerRequest serverRequest = new ServerRequest();
        // Ten rows per page, so page 2 asks for offset 20 and limit 10, which are the 21st to 30th
        // trips.
        serverRequest.setOffset(page*10);
        serverRequest.setLimit(10);
        if(status!=null)
        serverRequest.setStatus(status);

        params.put("requestPayload", gson.toJson(serverRequest));

        // The anonymous TypeToken subclass keeps the full generic type ServerResponse of List of
        // Trip, which erasure would otherwise lose, so the response can be parsed into it.
        GsonRequest<ServerResponse<List<Trip>>> request = new GsonRequest(Request.Method.POST,getUrl(),
                (new TypeToken<ServerResponse<List<Trip>>>() {
                }).getType(),
                null, params,
                new Response.Listener<ServerResponse<List<Trip>>>() {
                    @Override
                    public void onResponse(ServerResponse<List<Trip>> response) {

                        progressDialog.dismiss();
                        if (getContext() == null) return; // the fragment was left while the request was in flight

                        // Only a successful response with at least one trip changes the list, so
                        // an empty page leaves it as it is.
                        if (response.getStatus() && response.getData() != null && response.getData().size()>=1) {

                            // The size taken before appending gives the insert start: with 10 rows
                            // and 10 new ones, rows 10 to 19 are announced as inserted.
                            int curSize = tripAdapter.getItemCount();

                            if (page == 0) {
                                tripAdapter.setData(response.getData());
                                tripAdapter.notifyDataSetChanged();

                            } else {
                                tripAdapter.appendData(response.getData());
                                tripAdapter.notifyItemRangeInserted(curSize, response.getData().size());
                            }

                        } else {
                            // The alert appears only when nothing is shown at all, so running past
                            // the last page stays silent.
                            if( tripAdapter.getItemCount() <1){
                                Util.showAlertDialog("No Trips in this section",getContext());

                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (getContext() == null) return; // the fragment was left while the request was in flight
                // Any request error shows both a toast with the Volley message and an alert.
                Toast.makeText(getContext(), "On Error :" + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Util.showAlertDialog("Server Unreachable ",getContext());
                error.printStackTrace();

            }
        });

        // The request runs through the app's shared queue, and its result arrives in the listeners
        // above.
        TaxiNetwork.getInstance(getContext()).addToRequestQueue(request);
    }


}
