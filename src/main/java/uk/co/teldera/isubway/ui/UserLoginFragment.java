/*
 * Runs the profile screen: when signed out it offers Google, Facebook and Twitter sign-in, and
 * when signed in it shows the account's name, email, avatar and provider, plus the saved home and
 * work places. Each provider flow ends by turning the provider's token into a Firebase
 * AuthCredential and passing it to firebaseSignIn, which completes sign-in asynchronously and then
 * syncs or signs out. Sign-in state is read from the AccountManager singleton, and
 * refreshLoginState picks which of the two containers is visible. It is called on view creation,
 * on resume, around every sign-in attempt, and from the account and sync callbacks. Results from
 * the sign-in SDKs and the place search come back through onActivityResult, routed by request
 * code.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Date;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.CloudSync;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.newyorksub.R;

/**
 * Both listener interfaces are answered by re-running refreshLoginState, so the screen re-renders
 * from AccountManager whenever the account or cloud data changes, whatever the cause.
 */
public class UserLoginFragment extends BaseFragment implements AccountManager.AccountListener, CloudSync.SyncCallback {

    private LinearLayout loggedInContainer;
    private LinearLayout loggedOutContainer;
    private TextView accountNameView;
    private TextView accountEmailView;
    private ImageView avatarView;
    private TextView signInProviderView;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Built at most once per fragment instance in onCreateView; the Google sign-in intent uses it,
     * and so does every AccountManager.signOut call made here. It is bound to the host activity
     * until onDestroy releases it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Receives Facebook results forwarded from onActivityResult under request code 64206 and
     * dispatches them to the callback registered on the hidden LoginButton.
     */
    private CallbackManager callbackManager;
    /**
     * Kept as a field because onActivityResult forwards Twitter results (request code 140) to it,
     * which fires the callback set in onCreateView.
     */
    private TwitterLoginButton twitterLoginButton;
    private TextView homeStopView;
    private TextView workStopView;
    private ImageView homeRemoveView;
    private ImageView workRemoveView;
    /**
     * Provider id attached to sign-in analytics events; it is set from the credential when a
     * sign-in starts and overwritten from the user's provider data when account info is shown.
     * Empty means no known provider.
     */
    private String currentProvider = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_login_layout, container, false);

        // Top padding equals the toolbar's current height so the content starts below the toolbar;
        // only the top edge is changed.
        rootView.setPadding(
                rootView.getPaddingStart(),
                getHomeActivity().getToolbar().getHeight(),
                rootView.getPaddingEnd(),
                rootView.getPaddingBottom()
        );

        loggedInContainer = rootView.findViewById(R.id.user_logged_in_container);
        loggedOutContainer = rootView.findViewById(R.id.user_logged_out_container);

        TextView googleSignInLabel = rootView.findViewById(R.id.google_signin_with);
        googleSignInLabel.setText(R.string.sign_in_with_google);
        boldProviderName(googleSignInLabel);

        TextView facebookSignInLabel = rootView.findViewById(R.id.facebook_signin_with);
        facebookSignInLabel.setText(R.string.sign_in_with_facebook);
        boldProviderName(facebookSignInLabel);

        TextView twitterSignInLabel = rootView.findViewById(R.id.twitter_signin_with);
        twitterSignInLabel.setText(R.string.sign_in_with_twitter);
        boldProviderName(twitterSignInLabel);

        // The SDK's own login buttons stay hidden; the custom RelativeLayout rows below start the
        // flows, and these widgets only carry callbacks and permissions.
        LoginButton loginButton = rootView.findViewById(R.id.login_button);
        loginButton.setVisibility(View.GONE);

        twitterLoginButton = rootView.findViewById(R.id.login_button_twitter);
        twitterLoginButton.setVisibility(View.GONE);

        Button signOutButton = rootView.findViewById(R.id.sign_out_button);

        accountNameView = rootView.findViewById(R.id.user_account_name);
        accountEmailView = rootView.findViewById(R.id.user_account_email);
        avatarView = rootView.findViewById(R.id.user_account_avatar);
        signInProviderView = rootView.findViewById(R.id.sign_in_provider);

        TextView homeLabel = rootView.findViewById(R.id.home_title);
        homeLabel.setText(R.string.home);

        TextView workLabel = rootView.findViewById(R.id.work_title);
        workLabel.setText(R.string.work);

        TextView emailLabel = rootView.findViewById(R.id.email_title);
        emailLabel.setText(R.string.email);

        homeStopView = rootView.findViewById(R.id.home_stop);
        workStopView = rootView.findViewById(R.id.work_stop);

        LinearLayout workInlay = rootView.findViewById(R.id.work_select);

        // Both place rows open the same tagged-place search; the request code alone (5984 for
        // work, 3463 for home) tells onActivityResult which tag to assign.
        workInlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
                startActivityForResult(intent, 5984);
            }
        });

        LinearLayout homeInlay = rootView.findViewById(R.id.home_select);

        homeInlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
                startActivityForResult(intent, 3463);
            }
        });

        homeRemoveView = rootView.findViewById(R.id.home_remove);

        homeRemoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens in both the local store and the cloud copy. Only the home row is
                // then refreshed, and an analytics event records the edit.
                FavouriteLocationManager.removeFavourite("home");
                CloudSync.getInstance().removeTaggedPlace("home");
                refreshHomePlace();
                Bundle params = new Bundle();
                params.putString("interaction", "remove");
                params.putString("place", "home");
                params.putString("source", "profile");
                AnalyticsManager.logFirebaseEventWithLog("Favourite_place_edited", params);
            }
        });

        workRemoveView = rootView.findViewById(R.id.work_remove);

        workRemoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavouriteLocationManager.removeFavourite("work");
                CloudSync.getInstance().removeTaggedPlace("work");
                refreshWorkPlace();
                Bundle params = new Bundle();
                params.putString("interaction", "remove");
                params.putString("place", "work");
                params.putString("source", "profile");
                AnalyticsManager.logFirebaseEventWithLog("Favourite_place_edited", params);

            }
        });

        // Pulls saved places only for a signed-in user, passing this fragment as the sync callback
        // so onSyncComplete re-renders when the fetch finishes.
        if (AccountManager.getInstance().isSignedIn())
            FavouriteLocationManager.fetchFavourites(this);

        firebaseAuth = FirebaseAuth.getInstance();

        // The ID token is requested because onActivityResult builds the Firebase credential from
        // it. Email is requested because firebaseSignIn rejects a user whose email is null.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The null check prevents a second client from being built on this instance. onDestroy
        // calls stopAutoManage to undo the enableAutoManage binding.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(SubwayApplication.getAppContext())
                    .enableAutoManage((FragmentActivity) getContext(), new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log.i("UserLoginFragment", "Google Connection Failed");
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                    .build();
        }

        RelativeLayout googleSignInButton = rootView.findViewById(R.id.google_signin_button);

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                // The intent is started from the activity, not the fragment, with request code
                // 4753; onActivityResult here matches that code to read the Google result.
                getActivity().startActivityForResult(signInIntent, 4753);
            }
        });


        callbackManager = CallbackManager.Factory.create();

        // Both permissions are required: onSuccess treats any declined permission as a failed
        // sign-in and never reaches Firebase.
        loginButton.setReadPermissions("public_profile", "email");

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                if (loginResult.getAccessToken().getDeclinedPermissions().size() > 0)
                    Toast.makeText(getContext(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                else {
                    // The Facebook access token string becomes the Firebase credential, and
                    // firebaseSignIn handles the rest asynchronously.
                    AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());

                    firebaseSignIn(credential);

                    // The flag and user property are written right after the Firebase sign-in is
                    // started, so they are recorded even if that sign-in later fails.
                    SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                    SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                    myEditor.putBoolean("loggedInWithF", true);
                    myEditor.apply();

                    AnalyticsManager.setFirebaseUserProperty("Logged_in_via_FB", "true");
                }
            }

            @Override
            public void onCancel() {
                Log.d("UserLoginFragment", "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }
        });

        RelativeLayout facebookSignInButton = rootView.findViewById(R.id.facebook_signin_button);

        facebookSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginButton loginButton = new LoginButton(getContext());
                loginButton.performClick();
            }
        });

        // Handles Twitter results forwarded from onActivityResult. The session is re-read from
        // TwitterCore rather than from the result, and the credential is built only once the email
        // request succeeds.
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

                TwitterAuthClient authClient = new TwitterAuthClient();

                authClient.requestEmail(session, new Callback<String>() {
                    @Override
                    public void success(Result<String> result) {

                        // The email string returned by requestEmail is not used; the credential
                        // takes the session's OAuth token and secret.
                        AuthCredential credential = TwitterAuthProvider.getCredential(
                                session.getAuthToken().token,
                                session.getAuthToken().secret);

                        firebaseSignIn(credential);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
            }
        });

        RelativeLayout twitterSignInButton = rootView.findViewById(R.id.twitter_signin_button);

        twitterSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the custom Twitter row runs the same authorize, then request-email, then
                // credential chain as the callback above. It also records the Twitter login flag
                // and user property after starting the Firebase sign-in.
                TwitterAuthClient authClient = new TwitterAuthClient();

                authClient.authorize(getActivity(), new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {

                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

                        TwitterAuthClient authClient = new TwitterAuthClient();

                        authClient.requestEmail(session, new Callback<String>() {
                            @Override
                            public void success(Result<String> result) {

                                AuthCredential credential = TwitterAuthProvider.getCredential(
                                        session.getAuthToken().token,
                                        session.getAuthToken().secret);

                                // The preference write below uses getActivity() inside an async
                                // callback, so it assumes the fragment is still attached when
                                // Twitter responds.
                                firebaseSignIn(credential);

                                SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                                SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                                myEditor.putBoolean("loggedInWithTwitter", true);
                                myEditor.apply();

                                AnalyticsManager.setFirebaseUserProperty("Logged_in_via_Twitter", "true");
                            }

                            @Override
                            public void failure(TwitterException e) {
                                e.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void failure(TwitterException e) {

                    }
                });
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the shared Google client so AccountManager can end the Google session
                // along with the Firebase one.
                AccountManager.getInstance().signOut(googleApiClient);
            }
        });

        firebaseAuth = FirebaseAuth.getInstance();

        // Registers for account changes so onAccountChanged can re-render; onDestroy removes the
        // listener again.
        AccountManager.getInstance().addListener(this);

        // Marks the account screen as seen and then redraws the drawer items, so anything the
        // drawer derives from that mark is refreshed immediately.
        AccountManager.markAccountScreenViewed();
        getHomeActivity().getLeftDrawer().renderItems();
        refreshLoginState();

        return rootView;
    }

    /**
     * The two containers are toggled as opposites, so exactly one is visible. Account details are
     * loaded only in the signed-in branch, because updateAccountInfo reads the current Firebase
     * user without a null check.
     */
    private void refreshLoginState() {

        if (AccountManager.getInstance().isSignedIn()) {
            loggedInContainer.setVisibility(View.VISIBLE);
            loggedOutContainer.setVisibility(View.GONE);
            updateAccountInfo();

            Log.i("UserLoginFragment", "User signed in");
        } else {

            loggedOutContainer.setVisibility(View.VISIBLE);
            loggedInContainer.setVisibility(View.GONE);

            Log.i("UserLoginFragment", "User NOT signed in");
        }
    }


    /**
     * Runs after a successful Firebase sign-in. It logs the registration with the stored
     * days-since-install count (0 if never stored) and marks the user as registered. Everything is
     * skipped when the fragment is detached, because the preferences come from the activity.
     */
    private void onRegistered() {

        if (getActivity() != null) {
            SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);

            Bundle params = new Bundle();
            params.putInt("Days_Since_Install", mySharedPreferences.getInt("Days_Since_Install", 0));
            AnalyticsManager.logFirebaseEventWithLog("Register_Account", params);

            // A stored value of 0 means no date has been recorded, so the first registration time
            // is kept and later sign-ins never overwrite it.
            if (mySharedPreferences.getLong("dateRegistered", 0) == 0) {

                SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                myEditor.putLong("dateRegistered", (new Date()).getTime());
                myEditor.apply();
            }

            AnalyticsManager.setFirebaseUserProperty("Registered_User", "true");

            // Set favourite_routes_count and log signed in

            Bundle signInParams = new Bundle();
            // The favourite routes count is read at the moment of sign-in, which may be before
            // CloudSync.syncAll, started just before this, has finished.
            signInParams.putInt("favourite_routes_count", FavouriteManager.getFavourites().size());
            signInParams.putString("provider", currentProvider);
            AnalyticsManager.logFirebaseEventWithLog("Firebase_signed_in", signInParams);
        }
    }


    /**
     * Precondition: a user is signed in. It fills the name and email, loads the avatar, sets the
     * provider label and currentProvider, and finally refreshes both place rows.
     */
    private void updateAccountInfo() {

        String photoUrl = AccountManager.getInstance().getPhotoUrl();
        FirebaseUser firebaseUser = AccountManager.getInstance().getCurrentUser();

        accountNameView.setText(AccountManager.getInstance().getDisplayName());
        accountEmailView.setText(AccountManager.getInstance().getEmail());

        // A non-empty photo URL is loaded by Glide as a centre-cropped bitmap; otherwise a
        // generated 200-pixel avatar from AccountManager is shown instead.
        if (photoUrl != null && photoUrl.length() > 0) {
            try {
                RequestOptions options = new RequestOptions().centerCrop();

                Glide
                        .with(getContext())
                        .asBitmap()
                        .load(photoUrl)
                        .apply(options)
                        .into(new BitmapImageViewTarget(avatarView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // setResource can run after a null bitmap is delivered, so it
                                // returns early rather than building a drawable from nothing.
                                if (resource == null || avatarView == null) return;

                                // Wrapping the bitmap in a circular RoundedBitmapDrawable clips
                                // the square crop to a round avatar.
                                RoundedBitmapDrawable avatar = RoundedBitmapDrawableFactory.create(getResources(), resource);

                                avatar.setCircular(true);

                                avatarView.setImageDrawable(avatar);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            avatarView.setImageBitmap(AccountManager.getInstance().createAvatar(200));

        // Each provider entry overwrites both the label and currentProvider, so the last entry in
        // the list decides the result. If that last id is none of the three handled ones, the
        // label is cleared and currentProvider becomes empty.
        for (UserInfo userInfo : firebaseUser.getProviderData()) {

            switch (userInfo.getProviderId()) {

                case "google.com":
                    signInProviderView.setText(R.string.signed_in_with_google);
                    currentProvider = "google.com";
                    break;
                case "facebook.com":
                    signInProviderView.setText(R.string.signed_in_with_facebook);
                    currentProvider = "facebook.com";
                    break;
                case "twitter.com":
                    signInProviderView.setText(R.string.signed_in_with_twitter);
                    currentProvider = "twitter.com";
                    break;
                default:
                    signInProviderView.setText("");
                    currentProvider = "";
            }
        }

        refreshPlaces();
    }


    /**
     * For each tag, a stored name shows it with a visible remove button; a null name shows the
     * "set place" prompt and hides the button, so a missing place can never be removed.
     */
    private void refreshPlaces() {

        String homeName = FavouriteLocationManager.getNameForTag("home");
        String workName = FavouriteLocationManager.getNameForTag("work");

        if (homeName != null) {
            homeStopView.setText(homeName);
            homeRemoveView.setVisibility(View.VISIBLE);
        } else {
            homeStopView.setText(R.string.set_home_place);
            homeRemoveView.setVisibility(View.GONE);
        }

        if (workName != null) {
            workStopView.setText(workName);
            workRemoveView.setVisibility(View.VISIBLE);
        } else {
            workStopView.setText(R.string.set_work_place);
            workRemoveView.setVisibility(View.GONE);
        }
    }


    /**
     * Refreshes only the home row after a removal, following the same null-means-unset rule as
     * refreshPlaces.
     */
    private void refreshHomePlace() {

        String homeName = FavouriteLocationManager.getNameForTag("home");

        if (homeName != null) {
            homeStopView.setText(homeName);
            homeRemoveView.setVisibility(View.VISIBLE);
        } else {
            homeStopView.setText(R.string.set_home_place);
            homeRemoveView.setVisibility(View.GONE);
        }
    }


    /**
     * Refreshes only the work row, following the same null-means-unset rule as refreshPlaces.
     */
    private void refreshWorkPlace() {

        String workName = FavouriteLocationManager.getNameForTag("work");

        if (workName != null) {
            workStopView.setText(workName);
            workRemoveView.setVisibility(View.VISIBLE);
        } else {
            workStopView.setText(R.string.set_work_place);
            workRemoveView.setVisibility(View.GONE);
        }
    }


    /**
     * Shared last step of all three providers. It records the provider, starts the asynchronous
     * Firebase sign-in, and refreshes the UI at once with the state from before completion. The
     * completion listener then either syncs and registers, or signs out and reports a reason, and
     * usually refreshes again.
     */
    private void firebaseSignIn(AuthCredential credential) {

        currentProvider = credential.getProvider();

        // The listener is bound to the activity, so it is dropped if that activity stops before
        // Firebase answers.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {

                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    // The user is saved to the database before the email check below, so an
                    // account without an email is still saved before being signed out.
                    AccountManager.getInstance().saveUserToDatabase(firebaseUser);

                    if (firebaseUser != null) {
                        // An account without an email is not accepted: it is signed out, a toast
                        // is shown, and a failure with reason "email" is logged. The early return
                        // skips syncing, registration and the final refreshLoginState in this
                        // callback.
                        if (firebaseUser.getEmail() == null) {
                            AccountManager.getInstance().signOut(googleApiClient);
                            Toast.makeText(getContext(), R.string.email_sign_in_failed, Toast.LENGTH_LONG).show();

                            Bundle failedParams = new Bundle();
                            failedParams.putString("reason", "email");
                            failedParams.putString("provider", currentProvider);
                            AnalyticsManager.logFirebaseEventWithLog("Firebase_failed_to_sign_in", failedParams);

                            return;
                        }

                        // Syncing is started with this fragment as callback, so onSyncComplete
                        // re-renders once cloud data is merged.
                        CloudSync.syncAll(firebaseUser, UserLoginFragment.this);
                    }

                    onRegistered();

                } else {
                    // If sign in fails, display a message to the user.

                    if (task.getException() instanceof FirebaseAuthUserCollisionException) {

                        // A collision exception means the email already belongs to an account on
                        // another provider. The attempt is signed out and logged with reason
                        // "provider".
                        Toast.makeText(getContext(), R.string.email_sign_in_author, Toast.LENGTH_LONG).show();
                        AccountManager.getInstance().signOut(googleApiClient);

                        Bundle failedParams = new Bundle();
                        failedParams.putString("reason", "provider");
                        failedParams.putString("provider", currentProvider);
                        AnalyticsManager.logFirebaseEventWithLog("Firebase_failed_to_sign_in", failedParams);

                    } else if (task.getException() != null) {

                        // Any other exception shows its localized message briefly and logs no
                        // analytics event.
                        Toast.makeText(getContext(), task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {

                        // A failed task with no exception gets the generic message and reason
                        // "other".
                        Toast.makeText(getContext(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();

                        Bundle failedParams = new Bundle();
                        failedParams.putString("reason", "other");
                        failedParams.putString("provider", currentProvider);
                        AnalyticsManager.logFirebaseEventWithLog("Firebase_failed_to_sign_in", failedParams);
                    }
                }

                // Re-renders after the outcome is known, whether success or failure, except in the
                // email-rejection path, which returns earlier.
                refreshLoginState();
            }
        });
        // This runs immediately after the request is issued, before the result, so the screen
        // reflects the state as it was before sign-in.
        refreshLoginState();
    }


    /**
     * Bolds the first occurrence of the first matching provider name, checked in the order Google,
     * Facebook, Twitter. For example, "Sign in with Google" gets a bold span from index 13 to 19.
     * Text with no provider name is left unchanged.
     */
    private void boldProviderName(TextView textView) {

        if (textView.getText().toString().contains("Google")) {

            SpannableString spannableString = new SpannableString(textView.getText().toString());

            spannableString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    textView.getText().toString().indexOf("Google"),
                    textView.getText().toString().indexOf("Google") + "Google".length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            textView.setText(spannableString);
        } else if (textView.getText().toString().contains("Facebook")) {

            SpannableString spannableString = new SpannableString(textView.getText().toString());

            spannableString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    textView.getText().toString().indexOf("Facebook"),
                    textView.getText().toString().indexOf("Facebook") + "Facebook".length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            textView.setText(spannableString);
        } else if (textView.getText().toString().contains("Twitter")) {

            SpannableString spannableString = new SpannableString(textView.getText().toString());

            spannableString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    textView.getText().toString().indexOf("Twitter"),
                    textView.getText().toString().indexOf("Twitter") + "Twitter".length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            textView.setText(spannableString);
        }
    }

    @Override
    protected String getIndexName() {
        return "User Login Screen";
    }

    @Override
    protected String getScreenPath() {
        return "UserLoginActivity";
    }

    /**
     * Unregisters the account listener and releases the activity-bound Google client, so a later
     * instance can register its own on the same activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AccountManager.getInstance().removeListener(this);

        googleApiClient.stopAutoManage(getActivity());

        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    /**
     * The screen title is set on attach, before any view exists.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        context.setTitle(getString(R.string.profile));
    }

    /**
     * Re-renders on every resume, which also refreshes the place rows after returning from the
     * search screen while signed in, and logs a profile view event each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (authStateListener != null)
            firebaseAuth.addAuthStateListener(authStateListener);

        refreshLoginState();

        Bundle params = new Bundle();
        params.putString("View_profile", "View Profile");
        AnalyticsManager.logFirebaseEventWithLog("View_profile", params);
    }


    /**
     * Routes results by request code: 4753 is the Google intent started in onCreateView, 64206
     * goes to the Facebook callback manager, 140 goes to the Twitter button, and 3463 or 5984 are
     * the home or work place searches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4753) {

            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // On success the Google ID token becomes a Firebase credential; no access token is
            // passed. Any failure, including a cancelled picker, shows a toast and logs reason
            // "other" with the google.com provider.
            if (googleSignInResult.isSuccess()) {

                GoogleSignInAccount googleSignInAccount = googleSignInResult.getSignInAccount();
                AuthCredential credential = com.google.firebase.auth.GoogleAuthProvider.getCredential(googleSignInAccount.getIdToken(), null);

                firebaseSignIn(credential);

                // As with Facebook, the Google login flag is stored as soon as the Firebase
                // sign-in is started, not after it succeeds.
                SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                myEditor.putBoolean("loggedInWithG", true);
                myEditor.apply();

                AnalyticsManager.setFirebaseUserProperty("Logged_in_via_G", "true");
            } else {

                Toast.makeText(getContext(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();

                Bundle failedParams = new Bundle();
                failedParams.putString("reason", "other");
                failedParams.putString("provider", "google.com");
                AnalyticsManager.logFirebaseEventWithLog("Firebase_failed_to_sign_in", failedParams);
            }

        } else if (requestCode == 64206) {
            // Facebook login result

           callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 140) {
            // Twitter login result

            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 3463 || requestCode == 5984) {

            // A search that returns no data intent changes nothing.
            if (data == null) return;

            SearchableLocation taggedPlace = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");

            // Results of type USER_LOGIN are ignored and are not stored as a place.
            if (taggedPlace.getType() == SearchableLocation.Type.USER_LOGIN) return;

            Bundle params = new Bundle();

            // The request code is the only thing that decides the tag: 3463 makes the result
            // "home" and 5984 makes it "work".
            if (requestCode == 3463) {

                taggedPlace.setLocationTag("home");
                params.putString("place", "home");
            } else if (requestCode == 5984) {

                taggedPlace.setLocationTag("work");
                params.putString("place", "work");
            }

            params.putString("interaction", "add/change");
            params.putString("source", "profile");
            AnalyticsManager.logFirebaseEventWithLog("Favourite_place_edited", params);

            // The tagged place is stored locally first and then saved to the cloud copy, mirroring
            // the two-step removal in the remove handlers.
            FavouriteLocationManager.addFavourite(taggedPlace);

            CloudSync.getInstance().saveTaggedPlace(taggedPlace);
        }
    }


    /**
     * Called by AccountManager when the account changes, for example after a sign-in or sign-out.
     */
    @Override
    public void onAccountChanged() {

        refreshLoginState();
    }


    /**
     * Called when a CloudSync fetch or sync started from this fragment finishes, so newly merged
     * places and account data are shown.
     */
    @Override
    public void onSyncComplete() {

        refreshLoginState();
    }
}
