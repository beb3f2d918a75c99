/*
 * Covers the profile screen's sign-in states. A Google sign-in fills the signed-in panel with
 * name, email, provider and avatar, and a sign-out brings back the signed-out panel. Cancelled
 * Facebook and Google flows leave the user signed out, and only the Google one shows a failure
 * toast. Each test starts HomeActivity on the profile through Profile, whose helpers also perform
 * the sign-in and sign-out. After each test the Firebase user is signed out, the activity is
 * destroyed and the Firebase app is deleted, so the next test starts signed out with a new app.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {
    /**
     * Kept next to home so teardown can end the activity through its lifecycle.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void openProfile() {
        controller = Profile.startHomeOnProfile();
        home = controller.get();
    }

    @After
    public void signOutAndClose() {
        // Signs out while the default app still exists, since FirebaseAuth.getInstance belongs to
        // that app.
        FirebaseAuth.getInstance().signOut();
        controller.destroy();
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void googleSignInShowsTheProfileThenSignOut() throws Exception {
        assertEquals("Profile", home.getTitle().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_logged_out_container).getVisibility());

        // Drives a Google sign-in with the given id, display name and email; the panel checks
        // below read the name and email back.
        Profile.signInWithGoogle(home, "1001", "Ana Lopez", "ana@example.com");
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_logged_in_container).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.user_logged_out_container).getVisibility());
        assertEquals("Ana Lopez", Profile.text(home, R.id.user_account_name));
        assertEquals("ana@example.com", Profile.text(home, R.id.user_account_email));
        assertEquals("Signed in with Google", Profile.text(home, R.id.sign_in_provider));
        // Without a photo the avatar is drawn from the name.
        assertNotNull(((ImageView) home.findViewById(R.id.user_account_avatar)).getDrawable());

        Profile.signOut(home);
        assertFalse(AccountManager.getInstance().isSignedIn());
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_logged_out_container).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.user_logged_in_container).getVisibility());
    }

    @Test
    public void cancelledSignInLeavesTheUserSignedOut() {
        // Facebook's login screen closed without signing in.
        ViewTexts.clickText(home.findViewById(R.id.user_logged_out_container), "Sign in with Facebook");
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Checking the request code ties the result below to the activity the Facebook button
        // started.
        assertEquals(64206, started.requestCode);
        // A cancelled result with no data is what a login screen closed without signing in
        // returns.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccountManager.getInstance().isSignedIn());
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_logged_out_container).getVisibility());

        // Google's sign-in screen closed the same way.
        ViewTexts.clickText(home.findViewById(R.id.user_logged_out_container), "Sign in with Google");
        started = shadowOf(home).getNextStartedActivityForResult();
        // The Google result carries a Status with code 12501 under googleSignInStatus, and it must
        // produce the failure toast while leaving the user signed out.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccountManager.getInstance().isSignedIn());
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_logged_out_container).getVisibility());
    }
}
