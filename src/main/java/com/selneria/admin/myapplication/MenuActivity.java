package com.selneria.admin.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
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
import com.selneria.admin.myapplication.adapters.SlidingFragmentPagerAdapter;
import com.selneria.admin.myapplication.fragments.CartFragment;
import com.selneria.admin.myapplication.fragments.CategoriesListFragment;
import com.selneria.admin.myapplication.models.Category;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One restaurant's menu, read from the bundle "data" {id, name}: fetched from the server and
 * stored, then shown as a grid of categories, as tabbed pages of items, and as the cart.
 */
public class MenuActivity extends BaseActivity implements MenuInterface {

    private String restaurantId;
    private CustomRequest customRequest;
    private View fragmentContainer, pagerLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setDrawerState(true);

        Bundle data = getIntent().getBundleExtra("data");
        restaurantId = data.getString("id");
        setTitle(data.getString("name"));

        noEntryLayout = (LinearLayout) findViewById(R.id.layout_no_entries);
        noEntryLayout.setVisibility(View.GONE);
        fragmentContainer = findViewById(R.id.fragment_container);
        pagerLayout = findViewById(R.id.layout_pager);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        fetchMenu();
    }

    public String getRestaurantId() {
        return restaurantId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cart) {
            showFragment(new CartFragment(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows every stored category as a tab, opened at the one that was tapped.
     */
    @Override
    public void onCategorySelected(String category) {
        ArrayList<String> titles = new ArrayList<>();
        for (Category c : db.getCategoryNames()) {
            titles.add(c.getName());
        }
        SlidingFragmentPagerAdapter pagerAdapter = new SlidingFragmentPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setTabTitles(titles, titles.size());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(titles.indexOf(category));

        fragmentContainer.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        pagerLayout.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    private void fetchMenu() {
        showDialog();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorisation", db.getUserAttr("token"));

        customRequest = new CustomRequest(Request.Method.GET, AppConfig.URL_CATEGORIES + restaurantId,
                new HashMap<String, String>(), headers,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        Log.d("StatusCodePrint", String.valueOf(customRequest.statusCode));
                        if (customRequest.statusCode == HttpURLConnection.HTTP_OK) {
                            // Old rows and the cart go first, as storeMenu only appends.
                            db.clearMenu();
                            db.storeMenu(response);
                            showFragment(new CategoriesListFragment(), false);
                        } else {
                            Toast.makeText(MenuActivity.this, response.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                error.printStackTrace();
                NetworkResponse response = error.networkResponse;
                String message = error.getMessage();
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    // A plain-text "Unauthorized" body means the user's token has expired.
                    if (jsonString.equals("Unauthorized")) {
                        session.setLogin(false);
                        Intent logOutIntent = new Intent(MenuActivity.this, LoginActivity.class);
                        logOutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Toast.makeText(MenuActivity.this,
                                "User token has expired. Please login again.", Toast.LENGTH_LONG).show();
                        startActivity(logOutIntent);
                        finish();
                        return;
                    }
                    if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || response.statusCode == 422) {
                        message = new JSONObject(jsonString).getString("error");
                    }
                } catch (Exception e) {
                    // No response, or a body that is not the expected JSON
                    e.printStackTrace();
                }
                Toast.makeText(MenuActivity.this, message == null ? AppConfig.ERROR : message,
                        Toast.LENGTH_LONG).show();
            }
        });

        customRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Requestqueue.getInstance().addToRequestQueue(customRequest);
    }
}
