/*
 * Shows one promo or nudge screen, chosen by the "eventLocation" intent extra, and logs a view
 * event for that case. onCreate fills a shared layout with the case's title, description, button
 * text and image. The positive button runs the case's action: a deep link, the purchase screen on
 * HomeActivity, the store page or the home screen. The negative button and back press log a
 * dismissal instead. Both line-status cases keep display counters in the "ConsumerFlowPreferences"
 * store; onCreate bumps them and the click and dismiss handlers read them back.
 */
package uk.co.teldera.isubway.consumerflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * One instance handles one case key for its whole life; every handler below branches on the same
 * key strings onCreate used.
 */
public class ConsumerFlowActivity extends Activity {
    private static final String TAG = "ConsumerFlowActivity";

    private RoundedImageView roundedImage;
    private Button positiveButton;
    private Button negativeButton;
    private TextView titleText;
    private TextView descriptionText;
    private ImageView liveStatusTop;
    private ImageView liveStatusCentre;
    private ImageView liveStatusBottom;
    /**
     * Built only on the animation-layout path of onCreate; onResume starts them only when the
     * three status views were found there.
     */
    private ScaleAnimation topAnimation;
    private ScaleAnimation centreAnimation;
    private ScaleAnimation bottomAnimation;
    /**
     * The case key from the intent, compared case-insensitively everywhere. It stays null when the
     * extra is absent, and logDismissed and the positive listener then skip all case logic.
     */
    private String eventLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is no case key, so the else branch at the end sets a layout and
        // finishes at once.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            eventLocation = extras.getString("eventLocation");
            if (eventLocation != null) {
                // The line-status nudge first loads the animation layout so the common lookups
                // below can find its buttons and text views. Its own branch further down may
                // replace this content view and look the views up again.
                if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusNudgeSeen")) {
                    setContentView(R.layout.line_status_animation_layout);
                } else {
                    // Every other key uses the card layout. The first two radius arguments get the
                    // dimension and the last two get 0, so only the top corners are rounded.
                    setContentView(R.layout.consumer_flow_layout);
                    roundedImage = (RoundedImageView) findViewById(R.id.consumer_flow_image);
                    roundedImage.setCornerRadius(
                            getResources().getDimensionPixelSize(R.dimen.consumer_workflow_rounded_corner_roundedness),
                            getResources().getDimensionPixelSize(R.dimen.consumer_workflow_rounded_corner_roundedness),
                            0,
                            0
                    );
                }
                //common elements
                positiveButton = (Button) findViewById(R.id.consumer_flow_button_positive);
                // The listener fields are initialised when the instance is constructed, before
                // onCreate runs, so they are non-null here.
                positiveButton.setOnClickListener(positiveClickListener);
                negativeButton = (Button) findViewById(R.id.consumer_flow_button_negative);
                negativeButton.setOnClickListener(negativeClickListener);
                titleText = (TextView) findViewById(R.id.consumer_flow_title);
                descriptionText = (TextView) findViewById(R.id.consumer_flow_description);

                // Each branch logs its own view event and sets texts and image. A key matching no
                // branch keeps the layout's default texts and logs nothing.
                if (eventLocation.equalsIgnoreCase("ConsumerFlowRoutePlanNotSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowViewed: Route Planner");
                    titleText.setText(R.string.consumer_flow_route_planner_title);
                    descriptionText.setText(R.string.consumer_flow_route_planner_description);
                    positiveButton.setText(R.string.consumer_flow_route_planner_positive);
                    roundedImage.setImageResource(R.drawable.cwc_routeplanner);

                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowRemoveAdsSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowViewed: Remove ads");
                    titleText.setText(R.string.consumer_flow_remove_ads_title);
                    descriptionText.setText(R.string.consumer_flow_remove_ads_description);
                    positiveButton.setText(R.string.consumer_flow_remove_ads_positive);
                    roundedImage.setImageResource(R.drawable.cwc_removeadverts);

                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowRoutePlanSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowViewed: Carriage exits");
                    titleText.setText(R.string.consumer_flow_carriage_exits_title);
                    descriptionText.setText(R.string.consumer_flow_carriage_exits_description);
                    positiveButton.setText(R.string.consumer_flow_carriage_exits_positive);
                    roundedImage.setImageResource(R.drawable.cwc_carriage_exits);

                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowUpdateAppSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowViewed: Update App");
                    titleText.setText(R.string.consumer_flow_update_app_title);
                    descriptionText.setText(R.string.consumer_flow_update_app_description);
                    positiveButton.setText(R.string.consumer_flow_update_app_positive);
                    roundedImage.setImageResource(R.drawable.cwc_updateapp);

                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowMapClickSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowViewed: Map Tap");
                    titleText.setText(R.string.consumer_flow_map_click_title);
                    descriptionText.setText(R.string.consumer_flow_map_click_description);
                    positiveButton.setText(R.string.consumer_flow_map_click_positive);
                    // The map-tap card offers only the positive action, so its dismiss button is
                    // removed from the layout.
                    negativeButton.setVisibility(View.GONE);
                    roundedImage.setImageResource(R.drawable.cwc_clickablemap);

                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusLocationBasedNudgeSeen")) {
                    // Counts location-based nudge displays; for example, a stored 2 becomes 3 and
                    // is logged as "shown: 3 times". apply() updates the in-memory value at once,
                    // so later reads in the click and dismiss handlers see the new count.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
                    String lineName = prefs.getString("LastLineVisited", "");
                    int times = prefs.getInt("LocationBasedLineStatusUserNudgeDisplays", 0);
                    times++;
                    Log.d(TAG, "Location based nudge shown: " + String.valueOf(times) + " times");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("LocationBasedLineStatusUserNudgeDisplays", times);
                    editor.apply();

                    Bundle eventBundle = new Bundle();
                    // Strips the " Line" suffix before it goes into the analytics bundle and
                    // title; for example "Central Line" becomes "Central". replace removes every
                    // occurrence, not only a trailing one.
                    if (lineName.contains(" Line")) {
                        lineName = lineName.replace(" Line", "");
                    }
                    eventBundle.putString("lineName", lineName);
                    AnalyticsManager.logFirebaseEventWithLog("UserNudge_DeparturesLineStatus", eventBundle);
                    // lineName fills the format argument of the title resource, and the title is
                    // then set as plain text.
                    String title = String.format(getString(R.string.consumer_flow_line_status_location_based_nudge_title), lineName);
                    titleText.setText(title);
                    descriptionText.setText(R.string.consumer_flow_line_status_location_based_nudge_description);
                    positiveButton.setText(R.string.consumer_flow_line_status_positive);
                    roundedImage.setImageResource(R.drawable.cwc_linestatusalert);
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusNudgeSeen")) {
                    //only use this for new york
                    if ("newyork".equals("newyork")) {
                        // Swapping the content view drops the views bound earlier, so title,
                        // description, image and both buttons are looked up again and the
                        // listeners are re-attached.
                        setContentView(R.layout.consumer_flow_layout);
                        titleText = (TextView) findViewById(R.id.consumer_flow_title);
                        descriptionText = (TextView) findViewById(R.id.consumer_flow_description);
                        roundedImage = (RoundedImageView) findViewById(R.id.consumer_flow_image);
                        titleText.setText(R.string.onboarding_line_status_tutorial_title);
                        descriptionText.setText(R.string.consumer_flow_line_status_nudge_description);
                        roundedImage.setImageResource(R.drawable.cwc_linestatusalert);
                        positiveButton = (Button) findViewById(R.id.consumer_flow_button_positive);
                        positiveButton.setOnClickListener(positiveClickListener);
                        negativeButton = (Button) findViewById(R.id.consumer_flow_button_negative);
                        negativeButton.setOnClickListener(negativeClickListener);
                        positiveButton.setText(R.string.consumer_flow_line_status_positive);
                    } else {
                        setContentView(R.layout.line_status_animation_layout);
                        //common elements
                        positiveButton = (Button) findViewById(R.id.consumer_flow_button_positive);
                        positiveButton.setOnClickListener(positiveClickListener);
                        negativeButton = (Button) findViewById(R.id.consumer_flow_button_negative);
                        negativeButton.setOnClickListener(negativeClickListener);

                        liveStatusTop = (ImageView) findViewById(R.id.live_status_top);
                        liveStatusCentre = (ImageView) findViewById(R.id.live_status_centre);
                        liveStatusBottom = (ImageView) findViewById(R.id.live_status_bottom);

                        // The icons start hidden so they don't appear at full size before onResume
                        // plays their scale-in.
                        liveStatusTop.setVisibility(View.INVISIBLE);
                        liveStatusCentre.setVisibility(View.INVISIBLE);
                        liveStatusBottom.setVisibility(View.INVISIBLE);

                        // Each icon scales from 0 to full size around its own centre over 500 ms.
                        // The overshoot interpolator lets it grow slightly past full size before
                        // settling.
                        topAnimation = new ScaleAnimation(
                                0, 1,
                                0, 1,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                        );
                        topAnimation.setDuration(500);
                        topAnimation.setInterpolator(new OvershootInterpolator());

                        centreAnimation = new ScaleAnimation(
                                0, 1,
                                0, 1,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                        );
                        centreAnimation.setDuration(500);
                        centreAnimation.setInterpolator(new OvershootInterpolator());

                        bottomAnimation = new ScaleAnimation(
                                0, 1,
                                0, 1,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                        );
                        bottomAnimation.setDuration(500);
                        bottomAnimation.setInterpolator(new OvershootInterpolator());
                    }
                    // This counter is bumped after the layout is chosen, on whichever layout path
                    // ran. It is the value later reported as timeDisplayed.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
                    int times = prefs.getInt("LineStatusUserNudgeDisplays", 0);
                    times++;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("LineStatusUserNudgeDisplays", times);
                    Log.d(TAG, "Line status nudge shown: " + String.valueOf(times) + " times");
                    editor.apply();
                    AnalyticsManager.logEvent("ConsumerFlowViewed: Line Status Nudge");
                    AnalyticsManager.logFirebaseEvent("UserNudge_LineStatus");
                    // getBoolean returns false when the extra is missing, so the dismiss button
                    // keeps its layout text unless the caller sets the flag.
                    boolean nudgeShownLastTime = extras.getBoolean("nudgeShownLastTime");
                    if (nudgeShownLastTime) {
                        negativeButton.setText(R.string.dont_show_button_text);
                    }
                }
            }
        } else {
            // A layout is set before finishing, so the activity never shows without a content
            // view.
            setContentView(R.layout.consumer_flow_layout);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All three views are non-null only when the animation layout was bound. On every other
        // path onResume does nothing extra.
        if (liveStatusCentre != null && liveStatusTop != null && liveStatusBottom != null) {
            // The centre icon scales in at once. The top icon follows after 150 ms and the bottom
            // one after 300 ms, giving a staggered cascade. Visibility is switched on after each
            // animation starts so the view is drawn from scale 0.
            liveStatusCentre.startAnimation(centreAnimation);
            liveStatusCentre.setVisibility(View.VISIBLE);

            // A Handler created with no arguments posts to the current thread's looper; onResume
            // runs on the main thread, so the views are touched there.
            Handler topHandler = new Handler();
            topHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    liveStatusTop.startAnimation(topAnimation);
                    liveStatusTop.setVisibility(View.VISIBLE);
                }
            }, 150);

            Handler bottomHandler = new Handler();
            bottomHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    liveStatusBottom.startAnimation(bottomAnimation);
                    liveStatusBottom.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity; the dismissal is logged afterwards, using
        // fields that are still set.
        super.onBackPressed();
        logDismissed();
    }

    private void logDismissed() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);

        // With no case key there is nothing to attribute the dismissal to, so nothing is logged.
        if (eventLocation == null) {
            return;
        }

        if (eventLocation.equalsIgnoreCase("ConsumerFlowRoutePlanNotSeen")) {
            AnalyticsManager.logEvent("ConsumerFlowDismissed: Route Planner");
        } else if (eventLocation.equalsIgnoreCase("ConsumerFlowRemoveAdsSeen")) {
            AnalyticsManager.logEvent("ConsumerFlowDismissed: Remove ads");
        } else if (eventLocation.equalsIgnoreCase("ConsumerFlowRoutePlanSeen")) {
            AnalyticsManager.logEvent("ConsumerFlowDismissed: Carriage exits");
        } else if (eventLocation.equalsIgnoreCase("ConsumerFlowUpdateAppSeen")) {
            AnalyticsManager.logEvent("ConsumerFlowDismissed: Update App");
        } else if (eventLocation.equalsIgnoreCase("ConsumerFlowMapClickSeen")) {
            AnalyticsManager.logEvent("ConsumerFlowDismissed: Map Tap");
        } else if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusLocationBasedNudgeSeen")) {
            // The count read here already includes the current display, because onCreate
            // incremented it. For example, the third showing reports timeDisplayed 3.
            int displays = prefs.getInt("LocationBasedLineStatusUserNudgeDisplays", 0);
            Bundle eventBundle = new Bundle();
            eventBundle.putInt("timeDisplayed", displays);
            AnalyticsManager.logFirebaseEventWithLog("UserNudge_DeparturesLineStatus_Negative", eventBundle);
            AnalyticsManager.logEvent(" ConsumerFlowDismissed: Line Status");
        } else if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusNudgeSeen")) {
            int displays = prefs.getInt("LineStatusUserNudgeDisplays", 0);
            Bundle eventBundle = new Bundle();
            eventBundle.putInt("timeDisplayed", displays);
            AnalyticsManager.logFirebaseEventWithLog("UserNudge_LineStatus_Negative", eventBundle);
            AnalyticsManager.logEvent(" ConsumerFlowDismissed: Line Status");
        }
    }

    /**
     * The positive action depends on the case key. Every path, including a null or unknown key,
     * ends with finish().
     */
    View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (eventLocation != null) {
                if (eventLocation.equalsIgnoreCase("ConsumerFlowRoutePlanNotSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowClicked: Route Planner");
                    openRoutePlanner();
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowRemoveAdsSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowClicked: Remove ads");
                    // The product strings passed here become the "bundleHighlightIAP" extra read
                    // by HomeActivity.
                    openIapScreen("remove_ads");
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowRoutePlanSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowClicked: Carriage exits");
                    openIapScreen("tube_exits");
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowUpdateAppSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowClicked: Update App");
                    Utils.openAppInStore(getApplicationContext());
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowMapClickSeen")) {
                    AnalyticsManager.logEvent("ConsumerFlowClicked: Map Tap");
                    openHome();
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusLocationBasedNudgeSeen")) {
                    // The deep link is started before the analytics call; the display count logged
                    // is the one onCreate stored for this showing.
                    openLineStatus();
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
                    int displays = prefs.getInt("LocationBasedLineStatusUserNudgeDisplays", 0);
                    Bundle eventBundle = new Bundle();
                    eventBundle.putInt("timeDisplayed", displays);
                    AnalyticsManager.logFirebaseEventWithLog("UserNudge_DeparturesLineStatus_Positive", eventBundle);
                } else if (eventLocation.equalsIgnoreCase("ConsumerFlowLineStatusNudgeSeen")) {
                    openLineStatus();
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
                    int displays = prefs.getInt("LineStatusUserNudgeDisplays", 0);
                    Bundle eventBundle = new Bundle();
                    eventBundle.putInt("timeDisplayed", displays);
                    AnalyticsManager.logFirebaseEventWithLog("UserNudge_LineStatus_Positive", eventBundle);
                    AnalyticsManager.logEvent("ConsumerFlowClicked: Line Status");
                }
            }
            // Closes the card after its action has been launched, so going back returns to the
            // previous screen and not to this nudge.
            finish();
        }
    };

    View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Logs the case-specific dismissal first, the same path as back press, then closes.
            logDismissed();
            finish();
        }
    };

    private void openRoutePlanner() {
        // The deep link is built from the primary_scheme string resource, giving
        // "<scheme>://route"; Utils.openDeepLink receives this activity as its context.
        Utils.openDeepLink(this, getString(R.string.primary_scheme) + "://route");
    }

    private void openIapScreen(String productType) {
        // Targets HomeActivity with a custom action. The "bundleHighlightIAP" extra names the
        // product to highlight, and "origin" marks the request as coming from this flow.
        Intent openIab = new Intent(getApplicationContext(), HomeActivity.class);
        openIab.setAction("uk.co.teldera.isubway.intent.action.IAB");
        Bundle bundle = new Bundle();
        bundle.putString("bundleHighlightIAP", productType);
        bundle.putString("origin", "ConsumerWorkflow");
        openIab.putExtras(bundle);
        startActivity(openIab);
    }

    private void openHome() {
        // Starts HomeActivity with no action or extras. finish() in the positive listener then
        // removes this card.
        Intent openHome = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(openHome);
    }

    private void openLineStatus() {
        // Same scheme as openRoutePlanner, with the "line-status" host. Both line-status cases
        // call this.
        Utils.openDeepLink(this, getString(R.string.primary_scheme) + "://line-status");
    }
}
