/*
 * Keeps the signed-in account state on top of Firebase Auth as one shared instance. It answers
 * whether a user is signed in and reads the user's name, email and photo URL. It writes the user's
 * profile into the Realtime Database and signs out of Firebase, Twitter, Facebook and Google
 * together. Registered listeners are told after each profile write and each sign-out. It can also
 * draw an initial-letter avatar bitmap and keeps a flag in a preferences file that records whether
 * the account screen has been seen.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.twitter.sdk.android.core.TwitterCore;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Class AccountManager
 * <p/>
 * Handles sign in and sign out
 */

public class AccountManager {
    /**
     * Run by notifyListeners after saveUserToDatabase and after signOut; it carries no data, so a
     * receiver re-reads state such as isSignedIn or getDisplayName.
     */
    public interface AccountListener {
        void onAccountChanged();
    }

    /**
     * Compares two different string literals, so it is false.
     */
    public static final boolean isDemo = "newyork".equals("washington");


    private static AccountManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * private constructor stops other code from making more.
     */
    public static AccountManager getInstance() {
        if (instance == null)
            instance = new AccountManager();
        return instance;
    }

    private AccountManager() {
    }

    /**
     * Registered listeners in the order they were added; the same listener added twice is called
     * twice, and removeListener drops only its first occurrence.
     */
    ArrayList<AccountListener> listeners = new ArrayList<>();

    public void addListener(AccountListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /**
     * True only when a default FirebaseApp exists and Firebase Auth has a current user.
     */
    public boolean isSignedIn() {

        return FirebaseApp.getInstance() != null && FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Writes four fields under users/<uid>, taking the provider from the first provider entry, or
     * an empty string when there is none; a null photo URL is stored as the text "null" because of
     * the string concatenation. Each setValue is its own write, and listeners are notified once
     * the writes are issued, without waiting for them to complete.
     */
    public void saveUserToDatabase(FirebaseUser user) {

        String provider = "";
        List<? extends UserInfo> providers = user.getProviderData();
        if (providers.size() > 0)
            provider = providers.get(0).getProviderId();

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
        mDatabase.child("displayName").setValue(user.getDisplayName());
        mDatabase.child("email").setValue(user.getEmail());
        mDatabase.child("image").setValue(user.getPhotoUrl() + "");
        mDatabase.child("provider").setValue(provider);

        notifyListeners();
    }

    /**
     * Null entries are skipped, so a null passed to addListener is never called.
     */
    private void notifyListeners() {
        for (AccountListener listener : listeners) {
            if (listener != null)
                listener.onAccountChanged();
        }
    }


    /**
     * Firebase sign-out always runs, the listeners are always told and the analytics event is
     * always logged. Twitter, Facebook and Google sign-out happen only while the client is
     * connected.
     */
    public void signOut(GoogleApiClient mGoogleApiClient) {
        // Firebase is signed out first so that the listeners notified at the end see isSignedIn as
        // false.
        FirebaseAuth.getInstance().signOut();

        if (mGoogleApiClient.isConnected()) {
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
            LoginManager.getInstance().logOut();

            // The Google result comes back later as a Status; it does not hold up the notification
            // and analytics steps below.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            Status status = (Status) result;
                            handleStatus(status);
                        }

                        public void handleStatus(Status status) {

                        }
                    });
        }
        notifyListeners();
        Bundle bundle = new Bundle();
        bundle.putString("Firebase_signed_out", "Firebase_signed_out");
        AnalyticsManager.logFirebaseEventWithLog("Firebase_signed_out", bundle);
    }

    /**
     * Null when nobody is signed in; otherwise the Firebase display name, which may itself be
     * null.
     */
    public String getDisplayName() {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return null;
        }

        return FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
    }

    public String getEmail() {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return null;
        }

        return FirebaseAuth.getInstance().getCurrentUser().getEmail();

    }

    /**
     * Null when there is no user or no photo; otherwise the URL with every "_normal" removed, so a
     * path ending in photo_normal.jpg becomes photo.jpg.
     */
    public String getPhotoUrl() {

        String url;

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return null;
        }

        if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() == null) {
            return null;
        }

        url = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString();
        if (url.contains("_normal")) {
            // Drop the "_normal" size suffix from the image URL
            return url.replace("_normal", "");
        } else {
            return url;
        }
    }

    /**
     * Logs the user object, name, email and photo URL at info level; nothing is logged while
     * signed out.
     */
    public void logCurrentUser() {


        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            Log.i("AccountManager", currentUser + ", " + getDisplayName() + ", " + getEmail() + ", " + getPhotoUrl());
        }
    }

    /**
     * Draws a filled circle in the accent colour, with the first character of the display name in
     * bold white at its centre; when there is no name, only the circle is drawn. Example: if
     * dpToPx turns 40 into 80, the bitmap is 80x80, the centre is 40, the radius is 39 (leaving a
     * one-pixel margin) and the text size is 58.5.
     */
    public Bitmap createAvatar(int size) {

        final int newSize = (int) Utils.dpToPx(size);

        Bitmap bitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Paint textPaint = new Paint();

        paint.setColor(Utils.getColor(R.color.accent_colour));
        paint.setAlpha(255);

        final int radius = newSize / 2 - 1;
        final int centre = newSize / 2;

        paint.setAntiAlias(true);
        canvas.drawCircle(centre, centre, radius, paint);

        String name = getDisplayName();
        if (name != null && name.length() > 0) {
            String letter = name.substring(0, 1);

            textPaint.setColor(Utils.getColor(R.color.white));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextSize((float) (radius * 1.5));
            // Paint ascent is negative, so subtracting half of descent plus ascent lowers the
            // baseline until the glyph's middle sits on the canvas centre.
            int h = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);

            canvas.drawText(letter, centre, h, textPaint);
        }
        return bitmap;
    }

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Reads the flag from the private account_prefs file; the result is false when the flag was
     * never set or the preferences object is null.
     */
    public static boolean hasViewedAccountScreen() {
        SharedPreferences pref = SubwayApplication.getInstance().getApplicationContext().getSharedPreferences("account_prefs", Context.MODE_PRIVATE);
        boolean b = false;
        if (pref != null) {
            b = pref.getBoolean("viewed_account_screen", false);
        }
        return b;
    }

    /**
     * apply updates the in-memory value at once and writes it to disk in the background.
     */
    public static void markAccountScreenViewed() {
        SharedPreferences pref = SubwayApplication.getInstance().getApplicationContext().getSharedPreferences("account_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("viewed_account_screen", true);
        edit.apply();
    }
}
