/*
 * Shows the editable cart and places the order. onCreateView copies the stored cart items into a
 * CartItemsAdapter, shows subtotal, delivery charge and total, and swaps a no-entries layout with
 * the order section as the adapter reports itself empty or not; the adapter calls updateTotal to
 * refresh the sums. Pressing order first checks for a mobile number. Then order() posts the item
 * list as a JSON array with the total bill, and the Volley callbacks open the processing screen on
 * 201, log the user out on an "Unauthorized" body, or show an error. The host must be a
 * MenuActivity, as onAttach enforces.
 */
package com.selneria.admin.myapplication.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.selneria.admin.myapplication.DividerItemDecoration;
import com.selneria.admin.myapplication.LoginActivity;
import com.selneria.admin.myapplication.MenuActivity;
import com.selneria.admin.myapplication.MenuInterface;
import com.selneria.admin.myapplication.ProcessActivity;
import com.selneria.admin.myapplication.ProfileActivity;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.Requestqueue;
import com.selneria.admin.myapplication.adapters.CartItemsAdapter;
import com.selneria.admin.myapplication.models.CartItem;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment {

    private RecyclerView myRecyclerView;
    private CartItemsAdapter myRecyclerViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    private MenuInterface menuInterface;
    private TextView txtSubTotal, txtDelCharge, txtTotal;
    /**
     * Delivery charge as the session stores it, read once per view creation; every total parses it
     * with Float.parseFloat.
     */
    private String delCharge;
    private Button order;
    private ArrayList<CartItem> cartItems;
    private CustomRequest customRequest;
    private final String TAG = CartFragment.class.getSimpleName();
    /**
     * noEntryLayout is shown and orderProps hidden when the adapter has no items, and the other
     * way round otherwise.
     */
    private LinearLayout noEntryLayout, orderProps;
    /**
     * Filled by createJsonArray just before each order request and sent as the items parameter.
     */
    private JSONArray orders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cart, container, false);


        // The database is read here, and the items are copied into the adapter further down. Later
        // totals use the adapter's list, not this one.
        cartItems = ((BaseActivity)getActivity()).db.getCartItems();
        delCharge = ((BaseActivity)getActivity()).session.getDeliveryCharge();


        myRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view_cart);

        myRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));

        linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);

        myRecyclerViewAdapter = new CartItemsAdapter(getContext());

        noEntryLayout = (LinearLayout)view.findViewById(R.id.layout_no_entries);
        noEntryLayout.setVisibility(View.GONE);

        txtSubTotal = (TextView)view.findViewById(R.id.txt_sub_total);
        txtDelCharge = (TextView)view.findViewById(R.id.txt_delivery_charge);
        txtTotal = (TextView)view.findViewById(R.id.txt_total);

        orderProps = (LinearLayout)view.findViewById(R.id.layout_order_props);

        // The adapter drives two callbacks. checkEmptyRecyclerView swaps the empty layout and the
        // order section, and updateTotal recomputes the sums; item clicks do nothing here.
        myRecyclerViewAdapter.setCartItemListener(new CartItemsAdapter.CartItemListener(){

            @Override
            public void onItemClick(CartItemsAdapter.ItemHolder item, int position) {

            }

            @Override
            public void checkEmptyRecyclerView() {
                if(myRecyclerViewAdapter.getItemCount() == 0){
                    noEntryLayout.setVisibility(View.VISIBLE);
                    orderProps.setVisibility(View.GONE);

                }
                else {
                    noEntryLayout.setVisibility(View.GONE);
                    orderProps.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void updateTotal() {
                txtSubTotal.setText(String.valueOf(computeBill(myRecyclerViewAdapter.getCartItems())));
                // Only subtotal and total change; the delivery text stays as set. With items
                // summing to 150 and a charge of "20", the total reads 170.0.
                txtTotal.setText(String.valueOf(computeBill(myRecyclerViewAdapter.getCartItems())+ Float.parseFloat(delCharge)));

            }
        });

        // Check if cart is empty
        if(myRecyclerViewAdapter.getItemCount() == 0){
            noEntryLayout.setVisibility(View.VISIBLE);
            orderProps.setVisibility(View.GONE);
        }

        else {
            noEntryLayout.setVisibility(View.GONE);
            orderProps.setVisibility(View.VISIBLE);
        }

        myRecyclerView.setLayoutManager(linearLayoutManager);
        myRecyclerView.setAdapter(myRecyclerViewAdapter);

        order = (Button) view.findViewById(R.id.order);
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is cast to MenuActivity here and to BaseActivity elsewhere, so the
                // host must be both. An empty mobile number sends the user to ProfileActivity
                // instead of placing the order.
                String mobile = ((MenuActivity)getActivity()).db.getUserAttr("mobile");
                    if (!mobile.equals("")) {
                        order();
                    }
                    else {
                        Toast.makeText(getActivity(), "Please update your mobile number to order", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getActivity(), ProfileActivity.class));
                    }
            }
        });

        for (CartItem cartItem : cartItems) {
            myRecyclerViewAdapter.addCartItem(cartItem);
        }

        // If cart is empty hide the order button
        if(myRecyclerViewAdapter.getItemCount() == 0){
            // Checked after the items are added, so the button is hidden only when the stored cart
            // is empty; nothing in this class shows it again.
            order.setVisibility(View.GONE);
        }

        txtSubTotal.setText(String.valueOf(computeBill(myRecyclerViewAdapter.getCartItems())));
        txtDelCharge.setText(delCharge);
        txtTotal.setText(String.valueOf(computeBill(myRecyclerViewAdapter.getCartItems())+ Float.parseFloat(delCharge)));

        return view;
    }

    /**
     * Turns each item into an object holding the menu item's id under "itemId" and its count as a
     * string under "quantity". The index advances only after a successful put, so an item whose
     * put throws is skipped without leaving a gap. For items with counts 2 and 1, the array holds
     * two objects with "quantity" "2" and "1".
     */
    private void createJsonArray(ArrayList<CartItem> cartItems){
        orders = new JSONArray();
        int i = 0;
        for(CartItem item : cartItems){
            JSONObject order = new JSONObject();
            try {
                order.put("itemId", item.getMenuItem().getId());
                order.put("quantity", String.valueOf(item.getCount()));
                orders.put(i, order);
                i++;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MenuActivity is accepted; it is stored as the MenuInterface it implements.
        if (context instanceof MenuActivity) {
            menuInterface = (MenuActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        menuInterface = null;
        // An answer that comes after the cart has gone is dropped.
        if (customRequest != null) customRequest.cancel();
    }

    /**
     * Sends the order as form parameters: session token, user id, restaurant id from the
     * MenuActivity, the JSON item list, and the total bill as a string. The items come from a
     * fresh database read, while the bill is the adapter's list plus the delivery charge. The
     * user's stored token also goes in an "Authorisation" header. Both callbacks hide the progress
     * dialog shown first.
     */
    private void order(){
        ((BaseActivity)getActivity()).showDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", ((BaseActivity)getActivity()).session.getToken());
        params.put("userId", ((BaseActivity)getActivity()).db.getUserAttr("id"));
        params.put("restaurantId", ((MenuActivity)getActivity()).getRestaurantId());
        createJsonArray(((BaseActivity)getActivity()).db.getCartItems());
        params.put("items", orders.toString());
        params.put("bill", String.valueOf(computeBill(myRecyclerViewAdapter.getCartItems())+ Float.parseFloat(delCharge)));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorisation", ((BaseActivity)getActivity()).db.getUserAttr("token"));
        // The request is kept in the field so the callbacks can read its statusCode and onDetach
        // can cancel it.
        customRequest = new CustomRequest(Request.Method.POST,
                AppConfig.URL_ORDER, params, headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hiding the progress dialog
                        ((BaseActivity)getActivity()).hideDialog();
                        Log.d("StatusCodePrint", String.valueOf(customRequest.statusCode));
                        try {
                            // Only 201 Created counts as success. Any other status that still
                            // reaches this listener shows the raw response JSON as a toast.
                            switch (customRequest.statusCode) {
                                case HttpURLConnection.HTTP_CREATED: {
                                    Log.d(TAG, response.toString());

                                    // handleResponse always returns true, so every 201 opens
                                    // ProcessActivity.
                                    if(handleResponse(response))
                                        startActivity(new Intent(getActivity(), ProcessActivity.class));
                                }
                                break;
                                default:

                                    Toast.makeText(getContext(), response.toString(), Toast.LENGTH_LONG).show();
                                    Log.d("responseJson", response.toString());
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hiding the progress dialog
                        ((BaseActivity)getActivity()).hideDialog();
                        error.printStackTrace();
                        Log.e(TAG, " " + error.getMessage() + " " + error.getLocalizedMessage());

                        if(error.networkResponse==null)
                        {
                            // No answer, for example on a timeout or without a connection
                            Toast.makeText(getContext(), AppConfig.ERROR, Toast.LENGTH_LONG).show();
                            return;
                        }
                        NetworkResponse response = error.networkResponse;
                        try {
                            // The body is decoded with the charset named in the response headers.
                            // An unsupported charset lands in the UnsupportedEncodingException
                            // branch, which only prints the stack trace and shows nothing.
                            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            Log.d("jsonstring", jsonString);

                            // A body of exactly "Unauthorized" ends the session. Login is cleared,
                            // LoginActivity starts as a new task with the old one cleared, and
                            // this activity finishes.
                            if(jsonString.equals("Unauthorized"))
                            {
                                ((BaseActivity)getActivity()).session.setLogin(false);
                                Intent logOutIntent = new Intent(getContext(), LoginActivity.class);
                                logOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                                Toast.makeText(getContext(),"User token has expired. Please login again.",Toast.LENGTH_LONG).show();
                                startActivity(logOutIntent); //log out
                                getActivity().finish();

                                return ;
                            }

                            // Other error bodies are expected as JSON. For 401 and 422 the "error"
                            // key is shown, and a missing key or a body that is no JSON raises
                            // JSONException, which is caught below and shows the general error.
                            JSONObject jsonObject = new JSONObject(jsonString);
                            switch (error.networkResponse.statusCode) {
                                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                                    Log.d("jsonstring", jsonString);
                                    Toast.makeText(getContext(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();

                                }
                                break;
                                case 422:{
                                    Log.d("jsonstring", jsonString);
                                    Toast.makeText(getContext(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();

                                }

                                break;

                                // Any other status with a JSON body shows Volley's own error
                                // message rather than the body, and logs both messages when
                                // present.
                                default:
                                    Toast.makeText(getContext(),error.getMessage(), Toast.LENGTH_LONG).show();
                                    if(error.getLocalizedMessage()!= null)
                                        Log.d("errorlistener", error.getLocalizedMessage());
                                    if(error.getMessage()!= null)
                                        Log.d("errorlistener", error.getMessage());


                                    break;

                            }
                        }
                        catch (UnsupportedEncodingException e1) {
                            // Couldn't properly decode data to string
                            e1.printStackTrace();
                        }
                        catch (JSONException e2) {
                            // returned data is not JSONObject?
                            e2.printStackTrace();
                            Toast.makeText(getContext(), AppConfig.ERROR, Toast.LENGTH_LONG).show();
                        }
                        catch (NullPointerException e3){
                            // A NullPointerException anywhere in the parsing or display is only
                            // printed, with no toast.
                            e3.printStackTrace();
                        }
                    }
                });

        // A 100000 ms timeout with 0 retries means the order is sent once. Volley waits up to 100
        // seconds before calling the error listener with no network response, which shows
        // AppConfig.ERROR.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(100000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        Requestqueue.getInstance().addToRequestQueue(customRequest);

    }



    /**
     * Always returns true; the response is not inspected.
     */
    private boolean handleResponse(JSONObject response){
        return true;
    }

    /**
     * Sums getValue over the given list, with 0 for an empty one. Callers pass the adapter's
     * current items, so the sums follow whatever the adapter holds.
     */
    private float computeBill(ArrayList<CartItem> cartItems){
        float bill=0;
        for (CartItem item : cartItems) {
            bill = bill + item.getValue();
        }
        return bill;
    }

}
