/*
 * Scans codes with the camera and checks each decoded value with the server before opening
 * RestaurantsActivity. The barcode view decodes continuously, but each result pauses it and calls
 * checkToken. checkToken POSTs the text as "token" to the delivery-points "/check" endpoint. On a
 * 200 answer, the scanned token and the access point's delivery charge go into the host's session
 * and the next screen opens. Most failures show a message and resume scanning. Camera permission
 * is requested from onResume on API 23 and up. The host must implement MainInterface and is cast
 * to MainActivity and BaseActivity.
 */
package com.selneria.admin.myapplication.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selneria.admin.myapplication.BaseActivity;
import com.selneria.admin.myapplication.Config.AppConfig;
import com.selneria.admin.myapplication.CustomRequest;
import com.selneria.admin.myapplication.LoginActivity;
import com.selneria.admin.myapplication.MainActivity;
import com.selneria.admin.myapplication.MainInterface;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.Requestqueue;
import com.selneria.admin.myapplication.RestaurantsActivity;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerFragment extends Fragment {

    private static final String TAG = "ScannerFragment";
    /**
     * A request code that onRequestPermissionsResult matches so it only acts on this fragment's
     * camera request.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_CAMERA = 16;
    private CompoundBarcodeView barcodeView;
    private CustomRequest customRequest;
    private SharedPreferences sharedPref;
    private MainInterface mainInterface;

    /**
     * A factory that takes no arguments, so the new fragment carries no arguments Bundle.
     */
    public static ScannerFragment newInstance() {
        return new ScannerFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanner, container, false);
        sharedPref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Custom CompoundBarcodeView defined in fragment_scanner
        barcodeView = (CompoundBarcodeView) view.findViewById(R.id.barcode_scanner);

        // Use a callback to handle results as they become available
        barcodeView.decodeContinuous(callback);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host lacks MainInterface, so the fragment fails before any
        // view or request exists.
        if (context instanceof MainInterface) {
            mainInterface = (MainInterface)context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement MainInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is no longer referenced, and an answer that comes after
        // it has gone is dropped.
        mainInterface = null;
        if (customRequest != null) customRequest.cancel();
    }


    @Override
    public void onResume() {
        // Check for permissions on Android 6 and higher
        // Then start the barcode view
        if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_ACCESS_CAMERA);
        } else {
            barcodeView.resume();
        }
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check that result is for permissions request, and if it is then start barcode scanner immediately
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }

    }

    @Override
    public void onPause() {
        // Paused before super.onPause so the camera stops whenever the fragment leaves the
        // foreground, including while RestaurantsActivity is open.
        barcodeView.pause();
        super.onPause();
    }


    /**
     * Set when the fragment is constructed, so it is non-null by the time onCreateView passes it
     * to decodeContinuous.
     */
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {
            // When a QR code has been scanned, pause scanning
            barcodeView.pause();

            Log.d(TAG, result.toString());
            //Check Server for Code
            checkToken(result.toString());
        }


        // The candidate points found during decoding are not used.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    /**
     * The Authorisation header comes from the host's db user attribute "token", not from the
     * session token that DeliveryPointsFragment sends.
     */
    private void checkToken(final String token){

        ((MainActivity)getActivity()).showDialog();
        String URL = AppConfig.URL_DELIVERY_POINTS + "/check";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        Map<String,String> headers = new HashMap<>();
        headers.put("Authorisation", ((MainActivity)getActivity()).db.getUserAttr("token"));

        customRequest = new CustomRequest(Request.Method.POST, URL, params, headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, response.toString());
                        ((MainActivity)getActivity()).hideDialog();
                        Log.d("StatusCodePrint", String.valueOf(customRequest.statusCode));
                        try
                        {
                            // On 200, the scanned token is stored before handleResponse runs. If
                            // handleResponse throws, the session already holds the new token, no
                            // screen opens, and scanning stays paused.
                            switch (customRequest.statusCode){
                                case HttpURLConnection.HTTP_OK: {

                                    ((BaseActivity)getActivity()).session.setToken(token );
                                    Log.d(TAG, token);
                                    handleResponse(response);

                                    break;
                                }

                                // A non-200 code that reaches onResponse only shows the raw JSON,
                                // and scanning is not resumed on this path.
                                default: {
                                    Toast.makeText(getActivity(), response.toString(), Toast.LENGTH_LONG).show();
                                    Log.d("responseJson", response.toString());
                                    break;

                                    }
                                 }
                    }
                    catch (Exception e){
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
                    // No response from the server; say so and let the user scan again
                    Toast.makeText(getActivity(), AppConfig.ERROR, Toast.LENGTH_LONG).show();
                    barcodeView.resume();
                    return;
                }
                try {
                    String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    Log.d("jsonstring", jsonString);
                    // The plain-text body "Unauthorized" is matched before JSON parsing. It logs
                    // the user out, opens login in a cleared task and finishes the host, without
                    // resuming the scanner.
                    if(jsonString.equals("Unauthorized")){
                        ((MainActivity)getActivity()).session.setLogin(false);
                        Intent intent= new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Toast.makeText(getActivity(), "User token has expired. Please login again.", Toast.LENGTH_LONG).show();
                        startActivity(intent);
                        getActivity().finish();
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // Here 401 and 422 both show the server's "error" field, and any other code
                    // shows the Volley error message. A 401 or 422 body without "error" throws
                    // JSONException and gets the general error.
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

                    // Reached after any of the three status branches, so the user can scan again
                    // once the message is shown.
                    barcodeView.resume();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A body that is no JSON, such as an error page: say so and let the user scan
                    // again
                    e.printStackTrace();
                    Toast.makeText(getActivity(), AppConfig.ERROR, Toast.LENGTH_LONG).show();
                    barcodeView.resume();
                } catch (NullPointerException e) {
                    // Unlike the other error paths, this one and the encoding catch leave the
                    // scanner paused.
                    e.printStackTrace();
                }

            }
        });
        // A timeout of 10000 ms with no retries, one tenth of the delivery-points list fetch's
        // timeout.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared singleton queue, and cancelled in onDetach if the fragment leaves
        // first.
        Requestqueue.getInstance().addToRequestQueue(customRequest);

    }


    /**
     * Stores the accepted access point's delivery charge, as the delivery-points list does. Scanning
     * stays paused while RestaurantsActivity is open and restarts when onResume runs again.
     */
    private void handleResponse(JSONObject response) throws JSONException {
        ((BaseActivity)getActivity()).session.setDeliveryCharge(
                response.getJSONObject("AccessPoint").getString("deliveryCharge"));
        Intent intent = new Intent(getActivity(), RestaurantsActivity.class);
        startActivity(intent);
    }

}
