/*
 * Shows the signed-in user's name, mobile and email from the local database, and lets the user
 * edit name and mobile through a dialog. Tapping any of the three labels opens showEditDialog. Its
 * save button passes the typed values to saveDetails, which POSTs them to the user's endpoint with
 * the stored token. On HTTP 200, handleResponse writes the returned user into the database and
 * refills the labels from it. The userDetails map is read in onCreate and replaced in
 * handleResponse, and it seeds both the labels and the dialog fields. Logout, from the button or
 * the drawer, clears the login flag and the stored users before opening LoginActivity.
 */
package com.selneria.admin.myapplication;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selneria.admin.myapplication.Config.AppConfig;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private final String TAG = ProfileActivity.class.getSimpleName();
    private TextView txtName, txtEmail, txtMobile;
    /**
     * Kept as a field so the success listener can read the statusCode of the request it belongs
     * to. Each saveDetails call replaces it.
     */
    private CustomRequest customRequest;
    /**
     * Snapshot of the stored user, read by its keys name, mobile and email. Only handleResponse
     * refreshes it, so an edit shows on screen only after a 200 reply.
     */
    private HashMap<String, String> userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        setDrawerState(true);

        txtName = (TextView) findViewById(R.id.profile_name);
        txtEmail = (TextView) findViewById(R.id.profile_email);
        txtMobile = (TextView) findViewById(R.id.profile_mobile);
        Button btnLogout = (Button) findViewById(R.id.btn_logout);

        // Fetching user details from the local database
        userDetails = db.getUserDetails();

        // A key missing from the map yields null, which TextView.setText shows as empty text.
        txtName.setText(userDetails.get("name"));
        txtMobile.setText(userDetails.get("mobile"));
        txtEmail.setText(userDetails.get("email"));

        // All three labels open the same dialog. Email is shown but cannot be changed, since the
        // dialog only has name and mobile fields.
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog();
            }
        });

        txtMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog();
            }
        });

        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog();
            }
        });

        // Logout button click event
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The flag is cleared and the stored users are deleted before LoginActivity
                // starts, so no old session is left behind. Unlike logoutUser, this path sets
                // CLEAR_TOP and NEW_TASK and does not sign out of Facebook or Google.
                session.setLogin(false);

                Intent logOutIntent = new Intent(getApplicationContext(), LoginActivity.class);
                logOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                db.deleteUsers();
                startActivity(logOutIntent);
                finish();
            }
        });
    }

    /**
     * Always returns true after closing the drawer, so every item counts as handled. The profile
     * item starts another ProfileActivity even when chosen from this screen.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_profile) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            // Facebook is tried first, and only when both a token and a profile exist. Otherwise
            // Google is used only if its client is connected. If neither holds, only the local
            // logout runs.
            if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null) {
                LoginManager.getInstance().logOut();
                logoutUser();
            } else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Gsignout();
            } else {
                logoutUser();
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The local logout waits until Google delivers the sign-out result. onResult ignores the
     * status, so logoutUser runs on failure too.
     */
    private void Gsignout() {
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
        // Unlike the logout button, this path sets no intent flags.
        startActivity(intent);
        finish();
    }

    /**
     * Builds a new title-less dialog on each tap and pre-fills name and mobile from userDetails.
     * On save, the raw text goes to saveDetails with no checks, so empty strings are sent as they
     * are.
     */
    private void showEditDialog() {
        final Dialog editDialog = new Dialog(this);
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_edit_profile);

        final EditText txtDName = (EditText) editDialog.findViewById(R.id.edit_profile_name);
        final EditText txtDMobile = (EditText) editDialog.findViewById(R.id.edit_profile_mobile);

        txtDName.setText(userDetails.get("name"));
        txtDMobile.setText(userDetails.get("mobile"));

        editDialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = txtDName.getText().toString();
                String mobile = txtDMobile.getText().toString();
                saveDetails(name, mobile);
                // The dialog closes at once. The outcome arrives later through the request
                // listeners, which hide the progress dialog.
                editDialog.dismiss();
            }
        });

        // Applied after setContentView, so the dialog spans the screen width and is only as tall
        // as its content.
        editDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        editDialog.show();
    }

    /**
     * Sends name and mobile as POST parameters to URL_USER followed by the stored user id, for
     * example URL_USER + "42" for id 42. The stored token goes under the Authorisation header. The
     * progress dialog shown first is hidden by whichever listener Volley calls.
     */
    private void saveDetails(final String name, final String mobile) {
        showDialog();

        final String URL = AppConfig.URL_USER + db.getUserAttr("id");

        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("mobile", mobile);

        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorisation", db.getUserAttr("token"));

        customRequest = new CustomRequest(Request.Method.POST,
                URL, params, headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        Log.d("StatusCodePrint",String.valueOf(customRequest.statusCode));
                        try {
                            // Only 200 updates the profile. Any other code that reaches this
                            // listener just shows the response body in a toast.
                            switch (customRequest.statusCode) {
                                case HttpURLConnection.HTTP_OK:
                                    Log.d(TAG, response.toString());
                                    handleResponse(response);
                                    break;
                                default:
                                    // Unexpected status, show the raw response
                                    Toast.makeText(ProfileActivity.this,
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
                    Toast.makeText(ProfileActivity.this, AppConfig.ERROR, Toast.LENGTH_LONG).show();
                    return;
                }

                NetworkResponse response = error.networkResponse;
                try {

                    // HttpHeaderParser takes the charset from the Content-Type header, or Volley's
                    // default when none is given.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    Log.d("jsonstring",jsonString);
                    // A plain-text body of exactly Unauthorized counts as an expired token: the
                    // login flag is cleared and the task is reset to LoginActivity. Stored users
                    // are not deleted on this path.
                    if(jsonString.equals("Unauthorized")){
                        session.setLogin(false);

                        // Launching the login activity
                        Intent logOutIntent = new Intent(ProfileActivity.this, LoginActivity.class);
                        logOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Toast.makeText(ProfileActivity.this,
                                "User token has expired. Please login again.", Toast.LENGTH_LONG).show();
                        startActivity(logOutIntent);
                        finish();
                    }else{
                        // Any other body must be a JSON object. Otherwise the JSONException catch
                        // logs it and shows the general error.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Both 401 and 422 show the body's error field. A body without that field
                        // throws a JSONException, which leads to the general error toast.
                        switch (error.networkResponse.statusCode) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Log.d("jsonstring",jsonString);
                                Toast.makeText(ProfileActivity.this,
                                        jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Log.d("jsonstring",jsonString);
                                Toast.makeText(ProfileActivity.this,
                                        jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                                break;
                            default:
                                // Other statuses show Volley's own message rather than the body,
                                // even though the body was parsed above.
                                Toast.makeText(ProfileActivity.this, error.getMessage(),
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
                    Toast.makeText(ProfileActivity.this, AppConfig.ERROR, Toast.LENGTH_LONG).show();
                }catch (NullPointerException eNull){
                    eNull.printStackTrace();
                }
            }

        });

        // 100000 ms (100 s) timeout with 0 retries, so the POST is sent once. The backoff has no
        // effect without retries.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        Requestqueue.getInstance().addToRequestQueue(customRequest);
    }

    /**
     * Expects user.email plus user.profile.name and user.profile.mobile. All three are read before
     * anything is written, so a missing key throws and leaves the database unchanged. The labels
     * are then refilled by reading the database back, not from the parsed values.
     */
    private void handleResponse(JSONObject response) throws JSONException {
        JSONObject user = response.getJSONObject("user");

        // Now store the user in the local database
        String name = user.getJSONObject("profile").getString("name");
        String email = user.getString("email");
        String mobile = user.getJSONObject("profile").getString("mobile");

        // Attribute names and values pair up by index, so both arrays must keep the same order.
        db.updateMultipleUserAttr(new String[]{"name", "email", "mobile"}, new String[]{name, email, mobile});

        userDetails = db.getUserDetails();

        txtName.setText(userDetails.get("name"));
        txtMobile.setText(userDetails.get("mobile"));
        txtEmail.setText(userDetails.get("email"));
    }

}
