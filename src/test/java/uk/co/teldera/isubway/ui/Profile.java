package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screen as a user reaches it, for the tests: search's "my places" sign-in row, and
 * Google sign-in answered as Google's sign-in screen would.
 */
public class Profile {

    /**
     * Starts the manifest's providers as a device would (Robolectric creates none), then HomeActivity,
     * and opens the profile from it.
     */
    public static ActivityController<HomeActivity> startHomeOnProfile() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "uk.co.teldera.newyorksub.FacebookInitProvider");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        open(controller.get());
        return controller;
    }

    private static void open(HomeActivity home) {
        home.getMapFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        View list = search.findViewById(R.id.search_results_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ViewTexts.clickText(list, "Add home and work in your account");
        shadowOf(home).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Google's sign-in screen answers with an account whose ID token (a JWT) names the user. */
    public static void signInWithGoogle(HomeActivity home, String id, String name, String email) throws Exception {
        ViewTexts.clickText(home.findViewById(R.id.user_logged_out_container), "Sign in with Google");
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        String claims = "{\"sub\":\"" + id + "\",\"name\":\"" + name + "\",\"email\":\"" + email + "\"}";
        String token = "e30." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";
        // The served library's JSON form of an account (its one factory that takes an ID token).
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + id + "\",\"tokenId\":\"" + token
                + "\",\"email\":\"" + email + "\",\"displayName\":\"" + name
                + "\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[]}");
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void signOut(HomeActivity home) {
        ViewTexts.clickText(home.findViewById(R.id.user_logged_in_container), "Sign out");
    }

    public static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
