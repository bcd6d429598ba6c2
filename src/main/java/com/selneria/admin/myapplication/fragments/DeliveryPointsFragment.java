/*
 * Fetches the list of delivery points from the server and shows it, and lets the user pick one to
 * continue to RestaurantsActivity. getDeliveryPoints runs only when the adapter is empty, shows
 * the host's dialog and sends a GET with the session token in an "Authorisation" header. On a 200
 * answer, handleResponse turns each entry of "AccessPoints" into a DeliveryPoint in the adapter.
 * Tapping a row writes that point's token and delivery charge into the host's session before
 * opening the next screen. The host must be a MainActivity, since every path casts getActivity()
 * to it.
 */
package com.selneria.admin.myapplication.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selneria.admin.myapplication.Config.AppConfig;
import com.selneria.admin.myapplication.CustomRequest;
import com.selneria.admin.myapplication.DividerItemDecoration;
import com.selneria.admin.myapplication.LoginActivity;
import com.selneria.admin.myapplication.MainActivity;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.Requestqueue;
import com.selneria.admin.myapplication.RestaurantsActivity;
import com.selneria.admin.myapplication.adapters.DeliveryPointsAdapter;
import com.selneria.admin.myapplication.models.DeliveryPoint;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryPointsFragment extends Fragment{

    private String TAG = "DeliveryFragment";
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView myRecyclerView;
    private DeliveryPointsAdapter myRecyclerViewAdapter;
    /**
     * Kept in a field so the listeners can read its statusCode after the answer arrives and
     * onDetach can cancel it; it is assigned before being queued, so it is set by the time either
     * listener runs.
     */
    private CustomRequest customRequest;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance rather than per view, so each call to onCreateView
        // binds the same adapter, with its items, to the new RecyclerView.
        myRecyclerViewAdapter = new DeliveryPointsAdapter(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_delivery_points, container, false);
        myRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_delivery_points);
        myRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        final LinearLayout noEntryLayout = (LinearLayout) view.findViewById(R.id.layout_no_entries);
        // Hidden until the adapter is bound; its real visibility is set again once the item count
        // is known.
        noEntryLayout.setVisibility(View.GONE);

        // Set again on every onCreateView so that the listener's captured noEntryLayout is the one
        // in the current view.
        myRecyclerViewAdapter.setDeliveryPointListener(new DeliveryPointsAdapter.DeliveryPointListener() {
            // Overwrites the session token with the tapped point's token, which is the same value
            // getDeliveryPoints later reads for its Authorisation header.
            @Override
            public void onItemClick(DeliveryPointsAdapter.ItemHolder item, int position) {

                ((MainActivity)getActivity()).session.setToken(item.getDeliveryPoint().getToken());
                ((MainActivity)getActivity()).session.setDeliveryCharge(item.getDeliveryPoint().getDelCharge());
                Log.d(TAG, item.getDeliveryPoint().getToken());
                startActivity(new Intent(getActivity(), RestaurantsActivity.class));

            }
            // Shows the empty-state layout when the adapter holds no items and hides it otherwise,
            // e.g. 0 items makes it VISIBLE and 3 items makes it GONE.
            @Override
            public void checkEmptyRecyclerView() {
                if(myRecyclerViewAdapter.getItemCount()==0){
                    noEntryLayout.setVisibility(View.VISIBLE);
                }else{
                    noEntryLayout.setVisibility(View.GONE);
                }
            }
        });
        myRecyclerView.setLayoutManager(linearLayoutManager);
        myRecyclerView.setAdapter(myRecyclerViewAdapter);


        if(myRecyclerViewAdapter.getItemCount()==0){
            noEntryLayout.setVisibility(View.VISIBLE);
            // The points are fetched only while the adapter holds none, since a recreated view
            // keeps the earlier ones.
            getDeliveryPoints();
        }else{
            noEntryLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An answer that comes after the host has gone is dropped.
        if (customRequest != null) customRequest.cancel();
    }

    /**
     * Each of the two listeners first hides the dialog shown here, so every answer or failure
     * closes it. The params map stays empty for this GET.
     */
    private void getDeliveryPoints(){
        ((MainActivity)getActivity()).showDialog();
        Map<String, String> params = new HashMap<>();
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Authorisation", ((MainActivity)getActivity()).session.getToken());

        customRequest = new CustomRequest(Request.Method.GET, AppConfig.URL_DELIVERY_POINTS, params, headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        ((MainActivity)getActivity()).hideDialog();
                        Log.d("StatusCodePrint", String.valueOf(customRequest.statusCode));
                        try
                        {
                            // Success depends on the status code that CustomRequest recorded, not
                            // on which listener fired. Any other code that still reaches
                            // onResponse only shows the raw JSON as a toast.
                            switch (customRequest.statusCode){
                                case HttpURLConnection.HTTP_OK: {
                                    handleResponse(response);
                                    break;
                                }
                                default: {
                                    Toast.makeText(getActivity(), response.toString(), Toast.LENGTH_LONG).show();
                                    Log.d("responseJson", response.toString());
                                    break;
                                }


                            }
                        }
                        catch (Exception e){
                            // Failures in handling the response are only printed. handleResponse
                            // catches its own JSONException, so nothing from it reaches this
                            // point.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                ((MainActivity)getActivity()).hideDialog();
                error.printStackTrace();
                Log.e(TAG, " " + error.getMessage() + " " + error.getLocalizedMessage());
                NetworkResponse networkResponse = error.networkResponse;
                if (error.networkResponse == null)
                {
                    // No answer, for example on a timeout or without a connection
                    Toast.makeText(getActivity(), AppConfig.ERROR, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The body bytes are decoded with the charset named in the response headers
                    // before any checks are made on the text.
                    String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    Log.d("jsonstring", jsonString);
                    // The plain-text body "Unauthorized" is checked before any JSON parsing
                    // because it is not JSON. It logs the user out, clears the task stack so the
                    // login screen starts a fresh task, and finishes the host.
                    if(jsonString.equals("Unauthorized")){
                        ((MainActivity)getActivity()).session.setLogin(false);
                        Intent intent= new Intent(getContext(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Toast.makeText(getActivity(), "User token has expired. Please login again.", Toast.LENGTH_LONG).show();
                        startActivity(intent);
                        getActivity().finish();
                        return;
                    }
                    // 401 and 422 bodies are expected to be JSON with an "error" string. A body
                    // without that key, or one that is no JSON, shows the general error.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // Here 401 and 422 both show the server's "error" text, and any other code
                    // shows the Volley error message.
                    switch (error.networkResponse.statusCode) {


                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        {
                            Log.d("jsonstring", jsonString);
                            Toast.makeText(getActivity(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                            break;
                        }

                        case 422:
                        {
                            Log.d("jsonstring", jsonString);
                            Toast.makeText(getActivity(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                            break;
                        }
                        default:
                        {
                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            if(error.getLocalizedMessage()!=null){
                                Log.d("errorlistener", error.getLocalizedMessage());
                            }
                            if(error.getMessage()!=null){
                                Log.d("errorlistener", error.getMessage());
                            }

                            break;
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), AppConfig.ERROR, Toast.LENGTH_LONG).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        // A timeout of 100000 ms with zero retries, so the GET is sent only once.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Enqueued on the app-wide singleton queue, which carries out the request off the main
        // thread.
        Requestqueue.getInstance().addToRequestQueue(customRequest);
    }

    /**
     * Each element needs the string fields "_id", "deliveryCharge", "name" and "token". A missing
     * field throws and ends the loop, but points added before it stay. For example, in an array of
     * 3 where the second lacks "token", only the first is shown.
     */
    private void handleResponse(JSONObject response){
        Log.d(TAG, response.toString());
        try {
            JSONArray accessPointsJson = response.getJSONArray("AccessPoints");
            for (int i=0; i<accessPointsJson.length(); i++){
                JSONObject accessPointJson = accessPointsJson.getJSONObject(i);
                DeliveryPoint deliveryPoint = new DeliveryPoint(accessPointJson.getString("_id"), accessPointJson.getString("deliveryCharge"), accessPointJson.getString("name"), accessPointJson.getString("token"));
                Log.d(TAG,accessPointJson.getString("name"));
                myRecyclerViewAdapter.addDeliveryPoint(deliveryPoint);
                // Called once for each element, so an array of 3 points triggers three full
                // refreshes.
                myRecyclerViewAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
