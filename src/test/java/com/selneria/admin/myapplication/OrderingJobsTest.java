/*
 * Robolectric tests that drive the ordering app's screens against the stub API server that the
 * base class starts, from check-in by list or QR code through restaurants, menu and cart to the
 * placed order and its bill. Each test builds an activity, triggers clicks or callbacks, then
 * waits with idleUntil for the server's answer to come back on the paused main looper. It checks
 * the outcome in shown fragments and list rows, in the session and local database, and in the JSON
 * state file the server writes. The last tests break the server, or leave a screen early, and
 * check each request's failure or dropped answer.
 */
package com.selneria.admin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.selneria.admin.myapplication.Config.AppConfig;
import com.selneria.admin.myapplication.adapters.MenuItemsAdapter;
import com.selneria.admin.myapplication.adapters.RestaurantsAdapter;
import com.selneria.admin.myapplication.fragments.CartFragment;
import com.selneria.admin.myapplication.fragments.CategoriesListFragment;
import com.selneria.admin.myapplication.fragments.CategoryFragment;
import com.selneria.admin.myapplication.fragments.CheckinFragment;
import com.selneria.admin.myapplication.fragments.DeliveryPointsFragment;
import com.selneria.admin.myapplication.fragments.ScannerFragment;
import com.selneria.admin.myapplication.models.Restaurant;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * JUnit makes a new instance per test, so the cameraStarts counter starts at zero in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobsTest extends StandInTest {

    @Before
    public void signInAsKabir() throws Exception {
        // Posts a provider token to the server's auth endpoint, stores the returned user in the
        // database and marks the session logged in.
        signIn("google", "google-token-kabir", db, session);
    }

    /**
     * Runs only the main-looper tasks already due, without moving the clock; enough for fragment
     * transactions and layout, not for network answers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles first so the RecyclerView has laid out its children; before layout,
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static View row(View list, int position) {
        idle();
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainShowsCheckinWhoseButtonsOpenTheListOrTheScanner() throws Exception {
        // setup() takes the activity through create, start and resume, so the first fragment is
        // already in the container.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof CheckinFragment);

        activity.findViewById(R.id.button_delivery_points).performClick();
        // The fragment swap is waited for rather than asserted at once, since the transaction may
        // be committed on a later looper pass.
        idleUntil(() -> shown(activity) instanceof DeliveryPointsFragment);
        // Back returns to the check-in screen, so its QR button can be found and clicked next.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.button_qr_code).performClick();
        idleUntil(() -> shown(activity) instanceof ScannerFragment);
    }

    @Test
    public void deliveryPointTapChecksInAndOpensRestaurants() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onDeliveryPointsSelection();
        // The list fills only after the server's answer arrives, so the wait also requires both
        // delivery points to be listed.
        idleUntil(() -> shown(activity) instanceof DeliveryPointsFragment
                && ((RecyclerView) activity.findViewById(R.id.recycler_view_delivery_points)).getAdapter().getItemCount() == 2);

        // Each delivery-point row is itself a TextView, hence the cast of the row view.
        View library = row(activity.findViewById(R.id.recycler_view_delivery_points), 1);
        assertEquals("Library Block", ((TextView) library).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_entries).getVisibility());
        // Checking in stores the point's code as the session token and its charge as a string:
        // here "AP-LIBRARY" and "15".
        library.performClick();

        assertEquals("AP-LIBRARY", session.getToken());
        assertEquals("15", session.getDeliveryCharge());
        started(activity, RestaurantsActivity.class);
    }

    /** The scanner's starts of the camera after the scan: each fails here, as there is no camera. */
    private final AtomicInteger cameraStarts = new AtomicInteger();

    /**
     * Grants the camera first, so the scanner opens its preview without asking, then delivers a
     * decoded code the way the scanner's callback would.
     */
    private MainActivity scan(String code) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onQRCodeSelection();
        // Waits until the scanner is resumed and its preview holds no camera, so the start that
        // fails on opening is over before the listener below is added.
        idleUntil(() -> shown(activity) instanceof ScannerFragment && shown(activity).isResumed()
                && camera(activity).getCameraInstance() == null);
        // Added only after that wait, this listener counts just the camera starts that follow the
        // scan.
        camera(activity).addStateListener(new CameraPreview.StateListener() {
            public void previewSized() {}
            public void previewStarted() {}
            public void previewStopped() {}
            public void cameraError(Exception error) { cameraStarts.incrementAndGet(); }
            public void cameraClosed() {}
        });
        // The camera is a device: the run begins where the scanner hands over a decoded code.
        Field callback = ScannerFragment.class.getDeclaredField("callback");
        // The callback is read by reflection; setAccessible lets it be read whatever its access.
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(shown(activity))).barcodeResult(
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        return activity;
    }

    /**
     * State listeners and the camera instance live on the CameraPreview inside the compound view,
     * not on the compound view itself.
     */
    private static CameraPreview camera(MainActivity activity) {
        return ((CompoundBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
    }

    @Test
    public void cancelledCameraPromptLeavesTheScannerWaiting() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onQRCodeSelection();
        idle();
        // Without the permission the scanner asks for it; a cancelled prompt answers with no results.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Empty permission and result arrays are what a cancelled prompt delivers; the scanner
        // must stay shown rather than fail.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(shown(activity) instanceof ScannerFragment);
    }

    @Test
    public void scannedCodeOfAKnownPointChecksInWithItsCharge() throws Exception {
        final MainActivity activity = scan("AP-GATE-1");
        // The check-in of a scanned code goes through the server, so the test waits for the next
        // activity to be started.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        started(activity, RestaurantsActivity.class);
        assertEquals("AP-GATE-1", session.getToken());
        // The charge comes per point: "25" for this gate against "15" for the library block.
        assertEquals("25", session.getDeliveryCharge());
    }

    @Test
    public void scannedCodeOfNoPointShowsTheServersErrorAndChecksNothingIn() throws Exception {
        MainActivity activity = scan("NOT-A-POINT");
        // Waits for the toast, which carries the message from the server's answer.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("This QR code is not a delivery point", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The session token is still empty, so nothing was checked in.
        assertEquals("", session.getToken());
    }

    @Test
    public void restaurantsAreListedWithImagesAndATapOpensTheMenu() throws Exception {
        // Sets the checked-in point directly, skipping the check-in screens.
        session.setToken("AP-GATE-1");
        final RestaurantsActivity activity = Robolectric.buildActivity(RestaurantsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_restaurants);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_entries).getVisibility());

        View first = row(list, 0);
        assertEquals("Spice Route", text(first, R.id.restaurant_name));
        final NetworkImageView image = (NetworkImageView) first.findViewById(R.id.networkImageView);
        // NetworkImageView loads the picture asynchronously, so its drawable is waited for.
        idleUntil(() -> image.getDrawable() != null);
        // A row recycled for a restaurant without an image shows none.
        RestaurantsAdapter adapter = (RestaurantsAdapter) list.getAdapter();
        // Rebinding the first row's holder to the new third entry, whose image URL is empty, must
        // clear the picture left from the first restaurant.
        adapter.addRestaurant(new Restaurant("r3", "No Picture", ""));
        adapter.onBindViewHolder((RestaurantsAdapter.ItemHolder) list.getChildViewHolder(first), 2);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Binding the holder back to position 0 makes the click below open the first restaurant.
        adapter.onBindViewHolder((RestaurantsAdapter.ItemHolder) list.getChildViewHolder(first), 0);
        first.performClick();
        // The restaurant's id and name travel to the menu in a "data" bundle.
        Bundle data = started(activity, MenuActivity.class).getBundleExtra("data");
        assertEquals("r1", data.getString("id"));
        assertEquals("Spice Route", data.getString("name"));
    }

    /**
     * Builds the menu with the same "data" bundle that a restaurant tap sends, and waits until the
     * category list is shown.
     */
    private MenuActivity openMenu() throws Exception {
        Bundle data = new Bundle();
        data.putString("id", "r1");
        data.putString("name", "Spice Route");
        final MenuActivity activity = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class).putExtra("data", data)).setup().get();
        idleUntil(() -> shown(activity) instanceof CategoriesListFragment);
        return activity;
    }

    /**
     * The pager may hold several CategoryFragments at once, so the page is found by its ARG_PAGE
     * argument; a missing page fails the test.
     */
    private static RecyclerView page(MenuActivity activity, String category) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CategoryFragment
                    && category.equals(fragment.getArguments().getString(CategoryFragment.ARG_PAGE))) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view_menu_items);
            }
        }
        throw new AssertionError("no page for " + category);
    }

    /**
     * Robolectric's shadow reports which drawable resource the indicator was created from.
     */
    private static int indicator(View menuRow) {
        return shadowOf(((ImageView) menuRow.findViewById(R.id.type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuShowsACategoryGridThenTheTappedCategorysAvailableItems() throws Exception {
        MenuActivity activity = openMenu();
        assertEquals("Spice Route", activity.getTitle().toString());
        View grid = activity.findViewById(R.id.recycler_view_categories);
        View starters = row(grid, 0);
        View mains = row(grid, 1);
        // Same top, and mains starting at or right of starters' right edge: the categories sit
        // side by side in a grid.
        assertEquals(starters.getTop(), mains.getTop());
        assertTrue(mains.getLeft() >= starters.getRight());

        mains.performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_pager).getVisibility());
        // The pager opens on the tapped category, Mains at index 1 after Starters at 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Starters", pager.getAdapter().getPageTitle(0));
        assertEquals(2, db.getCategoryItems("Starters").size());

        RecyclerView items = page(activity, "Mains");
        assertEquals(View.GONE, ((View) items.getParent()).findViewById(R.id.layout_no_entries).getVisibility());
        assertEquals("Dal Makhani", text(row(items, 0), R.id.ItemName));
        assertEquals(R.drawable.indicator_veg, indicator(row(items, 0)));
        View biryani = row(items, 1);
        assertEquals(R.drawable.indicator_non_veg, indicator(biryani));
        // A row recycled from a non-veg item to a veg one shows the veg indicator again.
        ((MenuItemsAdapter) items.getAdapter()).onBindViewHolder(
                (MenuItemsAdapter.ItemHolder) items.getChildViewHolder(biryani), 0);
        assertEquals(R.drawable.indicator_veg, indicator(biryani));
    }

    @Test
    public void plusAndMinusOnAMenuItemChangeTheStoredCartAndItsCount() throws Exception {
        MenuActivity activity = openMenu();
        activity.onCategorySelected("Starters");
        View paneer = row(page(activity, "Starters"), 0);
        TextView quantity = (TextView) paneer.findViewById(R.id.quantity);

        // Each plus adds one to the shown count and to the stored cart: two taps give "2" and
        // quantity 2 of m1.
        paneer.findViewById(R.id.add_to_cart).performClick();
        paneer.findViewById(R.id.add_to_cart).performClick();
        assertEquals("2", quantity.getText().toString());
        assertEquals(2, db.getQuantityOfItem("m1"));

        paneer.findViewById(R.id.del_cart).performClick();
        // After one minus the quantity is 1 and still shown; the second minus reaches 0, hides it
        // and clears m1 from the cart.
        assertEquals(View.VISIBLE, quantity.getVisibility());
        paneer.findViewById(R.id.del_cart).performClick();
        assertEquals(View.INVISIBLE, quantity.getVisibility());
        assertEquals(0, db.getQuantityOfItem("m1"));
    }

    /**
     * The toolbar's cart action swaps the cart fragment into the same container.
     */
    private View openCart(MenuActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_cart);
        idle();
        Fragment cart = shown(activity);
        assertTrue(cart instanceof CartFragment);
        return cart.getView();
    }

    /**
     * Sets the token and charge as a check-in would, then stores a cart of m1 twice and m2 once;
     * each addCartItem call adds one.
     */
    private MenuActivity menuWithCart() throws Exception {
        session.setToken("AP-GATE-1");
        session.setDeliveryCharge("25");
        MenuActivity activity = openMenu();
        db.addCartItem("m1");
        db.addCartItem("m1");
        db.addCartItem("m2");
        return activity;
    }

    @Test
    public void cartShowsItsLinesAndTotalsAndFollowsPlusAndMinus() throws Exception {
        View cart = openCart(menuWithCart());
        // From the asserts below, one m2 costs 100 (206 to 306 after one plus), so m1 twice gives
        // 81 and the subtotal 81 + 100 = 181; adding the 25 charge gives 206.
        assertEquals("181.0", text(cart, R.id.txt_sub_total));
        assertEquals("25", text(cart, R.id.txt_delivery_charge));
        assertEquals("206.0", text(cart, R.id.txt_total));

        View chicken = row(cart.findViewById(R.id.recycler_view_cart), 1);
        assertEquals("Chicken 65", text(chicken, R.id.ItemName));
        chicken.findViewById(R.id.addtoCart).performClick();
        assertEquals("306.0", text(cart, R.id.txt_total));
        assertEquals(2, db.getQuantityOfItem("m2"));

        // The row is fetched again after each click, as the holder at position 1 may change once
        // the cart is rebound.
        chicken = row(cart.findViewById(R.id.recycler_view_cart), 1);
        chicken.findViewById(R.id.delcart).performClick();
        chicken = row(cart.findViewById(R.id.recycler_view_cart), 1);
        chicken.findViewById(R.id.delcart).performClick();
        // Two minus taps take m2 from 2 to 0 and remove its line; the total falls to 81 + 25 =
        // 106.
        assertEquals(1, ((RecyclerView) cart.findViewById(R.id.recycler_view_cart)).getAdapter().getItemCount());
        assertEquals("106.0", text(cart, R.id.txt_total));
    }

    @Test
    public void emptyCartShowsItsEmptyStateAndNoOrderButton() throws Exception {
        // Nothing is added to the cart here, so the cart shows its empty state and hides the
        // totals and the order button.
        session.setDeliveryCharge("25");
        View cart = openCart(openMenu());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_no_entries).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.layout_order_props).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.order).getVisibility());
    }

    @Test
    public void orderIsStoredByTheServerAndTheBillShown() throws Exception {
        // A stored mobile number is needed to order; the test after this one covers its absence.
        db.updateUserAttr("mobile", "9000000000");
        final MenuActivity activity = menuWithCart();
        openCart(activity).findViewById(R.id.order).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent process = started(activity, ProcessActivity.class);

        // The server appends each order to its state file, so the last entry is the one just
        // placed; its bill is 206, quantities are strings.
        JSONArray orders = state().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(db.getUserAttr("id"), order.getString("userId"));
        assertEquals("r1", order.getString("restaurantId"));
        assertEquals(206.0, order.getDouble("bill"), 0.001);
        assertEquals("m1", order.getJSONArray("items").getJSONObject(0).getString("itemId"));
        assertEquals("2", order.getJSONArray("items").getJSONObject(0).getString("quantity"));

        ProcessActivity bill = Robolectric.buildActivity(ProcessActivity.class, process).setup().get();
        Dialog rating = null;
        // Several dialogs may have been shown, so the rating dialog is picked out by its feedback
        // button.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btn_feedback) != null) rating = dialog;
        }
        assertTrue(rating.isShowing());
        rating.findViewById(R.id.btn_feedback).performClick();
        assertFalse(rating.isShowing());
        assertEquals("206.0", text(bill.getWindow().getDecorView(), R.id.txt_total));
        View line = row(bill.findViewById(R.id.recycler_bill), 0);
        // Bill lines reuse the cart row but hide its plus button.
        assertEquals(View.GONE, line.findViewById(R.id.addtoCart).getVisibility());
    }

    @Test
    public void orderWithoutAStoredMobileOpensTheProfile() throws Exception {
        db.updateUserAttr("mobile", "");
        MenuActivity activity = menuWithCart();
        openCart(activity).findViewById(R.id.order).performClick();

        assertEquals("Please update your mobile number to order", ShadowToast.getTextOfLatestToast());
        started(activity, ProfileActivity.class);
    }

    /**
     * Resets the toasts after a match, so the next wait cannot be satisfied by this same toast.
     */
    private static void saysSo() throws Exception {
        idleUntil(() -> AppConfig.ERROR.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Each request to a server that gives no answer, or an error page, says so: the delivery
     * points, the QR check, after which the scanner starts again, the restaurants, the order and
     * the profile's save.
     */
    private void eachRequestSaysSo(Callable<HttpServer> breakServer) throws Exception {
        db.updateUserAttr("mobile", "9000000000");
        // The menu and cart are prepared before the server breaks, while its answers still come.
        MenuActivity menu = menuWithCart();
        // Returns the server put in the stub's place, or null when the port is just left with
        // nothing listening.
        HttpServer page = breakServer.call();
        try {
            Robolectric.buildActivity(MainActivity.class).setup().get().onDeliveryPointsSelection();
            saysSo();
            scan("AP-GATE-1");
            saysSo();
            // After the failed QR check the scanner starts its camera again, which here fails once
            // and is counted.
            idleUntil(() -> cameraStarts.get() == 1);
            // The restaurants request is sent as the activity is created, with no tap needed.
            Robolectric.buildActivity(RestaurantsActivity.class).setup();
            saysSo();
            openCart(menu).findViewById(R.id.order).performClick();
            saysSo();
            // Tapping the profile name opens an edit dialog whose save button sends the profile.
            Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.profile_name).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
            saysSo();
        } finally {
            // Frees the port, so the next test's start() finds nothing listening and launches the
            // stub server again.
            if (page != null) page.stop(0);
        }
    }

    @Test
    public void withTheServerDownEachRequestSaysSo() throws Exception {
        eachRequestSaysSo(() -> {
            stopStandIn();
            return null;
        });
    }

    @Test
    public void withAnErrorPageForAnswerEachRequestSaysSo() throws Exception {
        // Every request then gets HTTP 500 with an HTML body instead of the expected answer.
        eachRequestSaysSo(StandInTest::serveErrorPage);
    }

    @Test
    public void leavingAScreenBeforeItsAnswerComesDropsTheAnswer() throws Exception {
        // Each screen below sends a request and is left with back before its answer can arrive.
        MainActivity points = Robolectric.buildActivity(MainActivity.class).setup().get();
        points.onDeliveryPointsSelection();
        idle();
        points.onBackPressed();
        MainActivity scanner = scan("AP-GATE-1");
        scanner.onBackPressed();
        db.updateUserAttr("mobile", "9000000000");
        MenuActivity menu = menuWithCart();
        openCart(menu).findViewById(R.id.order).performClick();
        menu.onBackPressed();

        // Long enough for the stand-in's answers, which come at once.
        for (int i = 0; i < 50; i++) {
            // About one second, of both the looper's clock and real time, for answers to reach the
            // screens already left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // No answer to a screen already left may start the next activity.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
