/*
 * Lists restaurants fetched from the server in a vertical RecyclerView and opens MenuActivity for
 * the one tapped. onCreate wires the adapter and its listener, sets the empty-state layout from
 * the adapter's count, then calls checkToken. checkToken POSTs the session token to
 * URL_RESTAURANTS, and on HTTP 200 handleResponse appends each returned restaurant to the adapter.
 * Error replies are decoded: a plain Unauthorized body sends the user back to LoginActivity, and
 * other errors show a toast. From the drawer the user can open the profile or log out through
 * Facebook, Google or the local-only path.
 */
package com.selneria.admin.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selneria.admin.myapplication.Config.AppConfig;
import com.selneria.admin.myapplication.adapters.RestaurantsAdapter;
import com.selneria.admin.myapplication.models.Restaurant;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantsActivity extends BaseActivity {

    private static final String TAG = "RestaurantsA";
    private RecyclerView myRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private RestaurantsAdapter myRecyclerViewAdapter;
    private LinearLayout noEntryLayout;
    /**
     * Kept as a field so the success listener can read the statusCode of this request. Each
     * checkToken call replaces it.
     */
    private CustomRequest customRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurants);

        setDrawerState(true);

        myRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_restaurants);

        // Vertical and not reversed, so the first restaurant appended sits at the top.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        myRecyclerView.setItemAnimator(new DefaultItemAnimator());

        noEntryLayout = (LinearLayout) findViewById(R.id.layout_no_entries);
        // Hidden at first. The count check below and checkEmptyRecyclerView decide the real state.
        noEntryLayout.setVisibility(View.GONE);

        myRecyclerViewAdapter = new RestaurantsAdapter(this);
        myRecyclerViewAdapter.setRestaurantListener(new RestaurantsAdapter.RestaurantsListener() {
            @Override
            public void onItemClick(RestaurantsAdapter.ItemHolder item, int position) {
                // The id and name travel in a nested Bundle under the key data. The receiver finds
                // them inside that bundle, not as top-level extras.
                Intent menuIntent = new Intent(RestaurantsActivity.this, MenuActivity.class);
                Bundle data = new Bundle();
                data.putString("id", item.getRestaurant().getId());
                data.putString("name", item.getRestaurant().getName());
                menuIntent.putExtra("data", data);
                startActivity(menuIntent);
            }

            // Lets the adapter switch the empty-state layout from its own item count: zero shows
            // it, anything else hides it.
            @Override
            public void checkEmptyRecyclerView() {
                if (myRecyclerViewAdapter.getItemCount() == 0) noEntryLayout.setVisibility(View.VISIBLE);
                else noEntryLayout.setVisibility(View.GONE);
            }
        });

        // The same check runs once at start, before any data has arrived.
        if (myRecyclerViewAdapter.getItemCount() == 0) noEntryLayout.setVisibility(View.VISIBLE);
        else noEntryLayout.setVisibility(View.GONE);

        myRecyclerView.setLayoutManager(linearLayoutManager);
        myRecyclerView.setAdapter(myRecyclerViewAdapter);

        // The fetch starts only after the adapter is attached, so the restaurants handleResponse
        // appends have a view to appear in.
        checkToken(session.getToken());
    }

    /**
     * POSTs the session token as the token parameter to URL_RESTAURANTS and adds the user token
     * from the database under the Authorisation header. The two tokens come from different stores,
     * session and db.
     */
    private void checkToken(String token) {
        showDialog();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorisation", db.getUserAttr("token"));

        customRequest = new CustomRequest(Request.Method.POST,
                AppConfig.URL_RESTAURANTS, params, headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        Log.d("StatusCodePrint",String.valueOf(customRequest.statusCode));
                        try {
                            // Only 200 fills the list. Any other code reaching this listener shows
                            // the raw body in a toast and leaves the list unchanged.
                            switch (customRequest.statusCode) {
                                case HttpURLConnection.HTTP_OK:
                                    Log.d(TAG, response.toString());
                                    handleResponse(response);
                                    break;
                                default:
                                    // Unexpected status, show the raw response
                                    Toast.makeText(RestaurantsActivity.this,
                                            response.toString(),Toast.LENGTH_LONG).show();
                                    Log.d("responseJson",response.toString());
                                    break;
                            }
                        } catch (Exception e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                error.printStackTrace();

                Log.e(TAG, " " + error.getMessage() + " " + error.getLocalizedMessage());

                if (error.networkResponse == null) {
                    // No answer, for example on a timeout or without a connection
                    Toast.makeText(RestaurantsActivity.this, AppConfig.ERROR, Toast.LENGTH_LONG).show();
                    return;
                }

                NetworkResponse response = error.networkResponse;
                try {

                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    Log.d("jsonstring",jsonString);
                    // An exact Unauthorized body clears the login flag and resets the task to
                    // LoginActivity. The stored users stay in the database.
                    if(jsonString.equals("Unauthorized")){
                        session.setLogin(false);

                        // Launching the login activity
                        Intent logOutIntent = new Intent(RestaurantsActivity.this, LoginActivity.class);
                        logOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Toast.makeText(RestaurantsActivity.this,
                                "User token has expired. Please login again.", Toast.LENGTH_LONG).show();
                        startActivity(logOutIntent);
                        finish();
                    }else{
                        // A non-JSON body lands in the JSONException catch, which shows the
                        // general error.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Both 401 and 422 show the body's error field. If that field is missing,
                        // the JSONException catch shows the general error.
                        switch (error.networkResponse.statusCode) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Log.d("jsonstring",jsonString);
                                Toast.makeText(RestaurantsActivity.this,
                                        jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Log.d("jsonstring",jsonString);
                                Toast.makeText(RestaurantsActivity.this,
                                        jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(RestaurantsActivity.this, error.getMessage(),
                                        Toast.LENGTH_LONG).show();
                                if(error.getLocalizedMessage()!=null) Log.d("errorlistener",error.getLocalizedMessage());
                                if(error.getMessage()!=null) Log.d("errorlistener",error.getMessage());
                                break;
                        }
                    }
                } catch (UnsupportedEncodingException e1) {
                    // Couldn't properly decode data to string
                    e1.printStackTrace();
                } catch (JSONException e2) {
                    // returned data is not JSONObject?
                    e2.printStackTrace();
                    Toast.makeText(RestaurantsActivity.this, AppConfig.ERROR, Toast.LENGTH_LONG).show();
                }catch (NullPointerException eNull){
                    eNull.printStackTrace();
                }
            }

        });

        // Each attempt waits up to 100000 ms, and with 0 retries the POST is sent only once.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Requestqueue.getInstance().addToRequestQueue(customRequest);
    }

    /**
     * Reads the restaurants array. Each entry needs _id and name, while image falls back to the
     * empty string when absent. A bad entry throws and ends the loop, but the entries before it
     * are already in the adapter. For example, with three entries where the second lacks name,
     * only the first is shown.
     */
    private void handleResponse(JSONObject response) throws JSONException {
        JSONArray restaurants = response.getJSONArray("restaurants");

        for (int i = 0; i < restaurants.length(); i++) {
            JSONObject rest = restaurants.getJSONObject(i);

            String id = rest.getString("_id");
            String name = rest.getString("name");
            String image="";
            if(rest.has("image")){
                image = rest.getString("image");
            }
            Restaurant restaurant = new Restaurant(id, name, image);

            myRecyclerViewAdapter.addRestaurant(restaurant);
            // The adapter is notified after every single add, so n entries cause n refreshes.
            myRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The local logout waits until Google delivers the sign-out result. The status is ignored, so
     * it runs on failure as well.
     */
    private void Gsignout(){
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        logoutUser();
                    }
                });
    }

    /**
     * Logging out the user. Will set isLoggedIn flag to false in shared
     * preferences Clears the user data from sqlite users table
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Logs the chosen id next to the profile id, to check whether they match.
        Log.d(TAG, id+" "+R.id.nav_profile);
        // Profile starts ProfileActivity without finishing this screen, so Back returns to the
        // list.
        if (id == R.id.nav_profile) {
            Log.d(TAG, "Profile");
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            // Facebook needs both a token and a profile. Google is tried only with a connected
            // client. Otherwise only the local logout runs.
            if(AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null){
                LoginManager.getInstance().logOut();
                logoutUser();
            }else if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) Gsignout();
            else logoutUser();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks every item as handled, after the drawer has been closed.
        return true;
    }
}
