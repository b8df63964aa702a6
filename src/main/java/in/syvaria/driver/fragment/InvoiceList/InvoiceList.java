/*
 * Shows the driver's invoices in a paged list loaded from the server ten at a time. onViewCreated
 * sets up the adapter, a vertical layout, an endless-scroll listener that asks loadDataFromApi for
 * the next page, and a swipe-to-refresh that reloads page 0; it also loads page 0 once at start.
 * Each load posts a form request through the shared request queue. When the reply arrives, it
 * either replaces the adapter's list (page 0) or appends to it. getUrl builds the endpoint address
 * once and caches it in a field.
 */
package in.syvaria.driver.fragment.InvoiceList;

import android.app.ProgressDialog;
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
import in.syvaria.driver.data.Data;
import in.syvaria.driver.model.Invoice;
import in.syvaria.driver.model.ServerRequest;
import in.syvaria.driver.model.ServerResponse;
import in.syvaria.driver.util.EndlessScrollListener;
import in.syvaria.driver.util.GsonRequest;
import in.syvaria.driver.util.TaxiNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used for creating the
 * fragment layout
 */
public class InvoiceList extends Fragment {
    public static final String DATA = "DATA";
    private InvoiceAdapter invoiceAdapter;


    private EndlessScrollListener scrollListener;
    private Gson gson;
    private String url;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_list, container, false);
    }

    /**
     * The address is built on the first call from string resources. The API path is appended
     * already encoded, so its slashes stay as separators, while the last segment is escaped.
     */
    private String getUrl() {
        if(url==null){
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(getString(R.string.url_scheme))
                    .authority(getString(R.string.url_authority))
                    .appendEncodedPath(getString(R.string.url_api_path))
                    .appendPath(getString(R.string.driver_api));
            url = builder.build().toString();
        }
        return url;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Invoice List");
        /**
         * This is used for getting the
         * recycler view
         */
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_trip);
        // gson must exist before the first loadDataFromApi call below, which uses it to serialise
        // the paging payload.
        gson = new Gson();
        invoiceAdapter = new InvoiceAdapter(getContext());
        recyclerView.setAdapter(invoiceAdapter);

        /**
         * Creating Vertical Layout Manager
         */
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The listener reports page numbers, and loadDataFromApi turns them into offsets, so page
        // 3 fetches rows 30 to 39.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadDataFromApi(page);
            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        // Default load data from Api
        loadDataFromApi(0);

        // Add swipe event
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sr_trip);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloading page 0 replaces the whole list when rows come back. resetState
                        // lets endless scrolling count pages from the beginning again.
                        loadDataFromApi(0);
                        scrollListener.resetState();
                        // The refresh spinner is hidden at once rather than when the reply
                        // arrives; the progress dialog opened by loadDataFromApi covers the wait.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Load a page of invoices from server
     * @param page page number to load
     */
    public void loadDataFromApi(int page) {
        // Each call opens its own progress dialog. Whichever reply handler runs dismisses it
        // before the detach check, so it closes even when the fragment is gone.
        final ProgressDialog progressDialog = Util.showProgress("Loading Invoices" , getContext());
        Map<String, String> params = new HashMap<>();
        params.put("action" , "invoice_list");
        // When no token is stored, the literal "0" is sent.
        params.put("accessToken" , Data.getPreferenceString("accessToken", "0" , getActivity()));
        ServerRequest serverRequest = new ServerRequest();
        // The offset is the page number times the page size of 10, so page 0 asks for rows 0 to 9
        // and page 2 for rows 20 to 29.
        serverRequest.setOffset(page*10);
        serverRequest.setLimit(10);
        params.put("requestPayload" , gson.toJson(serverRequest));
        // Creating our GsonRequest object that will receive an object.
        // We need to know the parsed object Type, what server url we are dealing with
        // and handle the response by creating Listeners to handle Network or Server errors.

            GsonRequest<ServerResponse<List<Invoice>>> request = new GsonRequest<>(
                    Request.Method.POST,
                    getUrl() ,
                    new TypeToken<ServerResponse<List<Invoice>>>() {}.getType(),
                    null,
                    params,
                    new Response.Listener<ServerResponse<List<Invoice>>>() {
                        @Override
                        public void onResponse(ServerResponse<List<Invoice>> response) {
                            progressDialog.dismiss();
                            if (getContext() == null) return; // the fragment was left while the request was in flight
                            // On success we handle the response from our server
                            if (response.getStatus() && response.getData()!=null && response.getData().size()>=1) {
                                // The old count is read before appending. With 10 rows shown and
                                // 10 more received, rows 10 to 19 are announced as inserted.
                                int positionStart = invoiceAdapter.getItemCount();
                                // page is captured from the enclosing call, so the handler knows
                                // which request it answers even if other requests finished first.
                                if(page==0){
                                    invoiceAdapter.setData(response.getData());
                                    invoiceAdapter.notifyDataSetChanged();
                                }else{
                                    invoiceAdapter.appendData(response.getData());
                                    invoiceAdapter.notifyItemRangeInserted(positionStart,response.getData().size());
                                }

                            } else if(invoiceAdapter.getItemCount() <1){
                                // An empty or unsuccessful reply raises an alert only when nothing
                                // is shown. On a refresh with rows already listed, the old rows
                                // stay and no message appears.
                                Util.showAlertDialog("No Invoices found." , getContext());
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            if (getContext() == null) return; // the fragment was left while the request was in flight
                            // A failure shows both a toast with the error text and an alert
                            // dialog, and the stack trace goes to the log.
                            Toast.makeText(getContext(), "On Error :"+error.getLocalizedMessage() , Toast.LENGTH_LONG).show();

                            Util.showAlertDialog("Server Unreachable " , getContext());
                            error.printStackTrace();
                        }
                    }
            );
        // Access the RequestQueue through your singleton class.
        TaxiNetwork.getInstance(getContext()).addToRequestQueue(request);
    }
}
