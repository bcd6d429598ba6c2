package com.selneria.admin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends StandInTest {

    private static AccessToken facebookToken(String token) {
        return new AccessToken(token, "000000000000000", "fb-user", null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L),
                new Date(), null);
    }

    @Test
    public void launcherShowsSignInButtons() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void facebookSignInStoresTheUserAndOpensMain() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.facebookCallback.onSuccess(new LoginResult(facebookToken("fb-token-asha"),
                new HashSet<String>(), new HashSet<String>()));
        idleUntil(activity::isFinishing);

        started(activity, MainActivity.class);
        assertTrue(session.isLoggedIn());
        assertEquals("asha@example.com", db.getUserDetails().get("email"));
        assertEquals(32, db.getUserAttr("token").length());
    }

    @Test
    public void googleSignInStoresTheUserAndOpensMain() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                .put("tokenId", "google-token-meera").put("expirationTime", Long.MAX_VALUE / 2)
                .put("obfuscatedIdentifier", "meera").put("grantedScopes", new org.json.JSONArray()).toString());
        activity.handleSignInResult(new GoogleSignInResult(account, Status.RESULT_SUCCESS));
        idleUntil(activity::isFinishing);

        started(activity, MainActivity.class);
        assertEquals("Meera Iyer", db.getUserDetails().get("name"));
    }

    @Test
    public void refusedSignInStaysAtLoginWithAMessage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.facebookCallback.onSuccess(new LoginResult(facebookToken("fb-token-nobody"),
                new HashSet<String>(), new HashSet<String>()));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Login failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(session.isLoggedIn());
        assertEquals(0, db.getUserCount());
    }

    @Test
    public void loggedInLauncherGoesStraightToMain() throws Exception {
        signIn("facebook", "fb-token-asha", db, session);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        started(activity, MainActivity.class);
    }

    private ProfileActivity editProfile(String name, String mobile) throws Exception {
        signIn("facebook", "fb-token-vikram", db, session);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Vikram Shah", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("vikram@example.com", ((TextView) activity.findViewById(R.id.profile_email)).getText().toString());

        activity.findViewById(R.id.profile_mobile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_profile_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_profile_mobile)).setText(mobile);
        dialog.findViewById(R.id.btn_save).performClick();
        return activity;
    }

    @Test
    public void profileEditIsSavedAtTheServerAndShown() throws Exception {
        final ProfileActivity activity = editProfile("Vikram S", "9876543210");
        final TextView mobile = (TextView) activity.findViewById(R.id.profile_mobile);
        idleUntil(() -> mobile.getText().toString().equals("9876543210"));

        assertEquals("Vikram S", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("9876543210", db.getUserAttr("mobile"));
        JSONObject stored = state().getJSONObject("users").getJSONObject(db.getUserAttr("id"));
        assertEquals("Vikram S", stored.getString("name"));
    }

    @Test
    public void profileEditWithEmptyNameShowsTheServersErrorAndChangesNothing() throws Exception {
        ProfileActivity activity = editProfile("", "1111111111");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
        assertEquals("Vikram Shah", db.getUserAttr("name"));
        assertEquals("Vikram Shah", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void storedProfileKeepsItsServerIdAndAnUpgradeRebuildsEveryTable() throws Exception {
        signIn("facebook", "fb-token-asha", db, session);
        String id = db.getUserAttr("id");
        assertTrue(db.parseProfile(new JSONObject().put("_id", id).put("name", "Asha R").put("mobile", "900")));
        assertEquals("Asha R", db.getUserAttr("name"));
        assertEquals(id, db.getUserAttr("id"));

        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.getUserCount());
        assertEquals(1, db.addCartItem("m1"));
    }

    @Test
    public void profileLogoutButtonEndsAtLoginWithNoUser() throws Exception {
        signIn("facebook", "fb-token-asha", db, session);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        activity.findViewById(R.id.btn_logout).performClick();

        started(activity, LoginActivity.class);
        assertFalse(session.isLoggedIn());
        assertEquals(0, db.getUserCount());
    }

    private static void selectInDrawer(BaseActivity activity, int item) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void drawerLogoutSignsOutOfFacebookAndEndsAtLogin() throws Exception {
        signIn("facebook", "fb-token-asha", db, session);
        FacebookSdk.sdkInitialize(app);
        AccessToken.setCurrentAccessToken(facebookToken("fb-token-asha"));
        Profile.setCurrentProfile(new Profile("fb-user", "Asha", null, "Rao", "Asha Rao", null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        selectInDrawer(activity, R.id.nav_logout);

        started(activity, LoginActivity.class);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(session.isLoggedIn());
        assertEquals(0, db.getUserCount());

        // Without a Facebook session, and with Google's client not connected, as here, the logout
        // is local.
        signIn("google", "google-token-kabir", db, session);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        selectInDrawer(activity, R.id.nav_logout);
        started(activity, LoginActivity.class);
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void drawerProfileOpensTheProfileOnEveryScreen() throws Exception {
        signIn("google", "google-token-kabir", db, session);
        for (Class<? extends BaseActivity> screen : Arrays.asList(
                MainActivity.class, RestaurantsActivity.class, ProfileActivity.class)) {
            BaseActivity activity = Robolectric.buildActivity(screen).setup().get();
            selectInDrawer(activity, R.id.nav_profile);
            started(activity, ProfileActivity.class);
        }
    }

    @Test
    public void expiredSessionReturnsToLoginLoggedOut() throws Exception {
        db.addUser("Old User", "old@example.com", "old-id", "expired-token", "");
        session.setLogin(true);
        final RestaurantsActivity activity = Robolectric.buildActivity(RestaurantsActivity.class).setup().get();
        idleUntil(activity::isFinishing);

        started(activity, LoginActivity.class);
        assertFalse(session.isLoggedIn());
        assertEquals("User token has expired. Please login again.", ShadowToast.getTextOfLatestToast());
    }
}
