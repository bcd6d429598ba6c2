package com.selneria.admin.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.selneria.admin.myapplication.Config.AppConfig;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher. A logged-in user goes straight on to MainActivity; otherwise Facebook or Google
 * signs the user in, and the provider's token is exchanged with the server for the app's user.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final int RC_SIGN_IN = 9001;
    private CallbackManager callbackManager;
    private CustomRequest customRequest;

    /**
     * Where the Facebook SDK hands over its login result.
     */
    final FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            registerUser(AppConfig.URL_REGISTER_FB, loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Facebook login cancelled");
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer's logout reads the Facebook token on every screen, so the SDK starts first.
        FacebookSdk.sdkInitialize(getApplicationContext());

        if (session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        setDrawerState(false);

        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");
        loginButton.registerCallback(callbackManager, facebookCallback);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Where Google's sign-in hands over its result.
     */
    void handleSignInResult(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            registerUser(AppConfig.URL_REGISTER_GOOGLE, result.getSignInAccount().getIdToken());
        } else {
            Toast.makeText(this, "Google sign in failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the provider's token; a 200 answer holds the app's user and token, which are stored
     * before the session is marked logged in.
     */
    private void registerUser(String url, String accessToken) {
        showDialog();

        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);

        customRequest = new CustomRequest(Request.Method.POST, url, params, new HashMap<String, String>(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        Log.d("StatusCodePrint", String.valueOf(customRequest.statusCode));
                        if (customRequest.statusCode == HttpURLConnection.HTTP_OK && db.parseResponse(response)) {
                            session.setLogin(true);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, response.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                error.printStackTrace();
                // A provider token the server refuses comes back as 401 with the body
                // "Unauthorized"; the user stays here to try again.
                Toast.makeText(LoginActivity.this, "Login failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        });

        customRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Requestqueue.getInstance().addToRequestQueue(customRequest);
    }
}
