/*
 * Builds the About screen: a list of rows whose taps open a support email, web pages, the store
 * listing, a share sheet, onboarding or acknowledgements, plus a preferences block and an
 * analytics switch. onCreateView inflates the layout, hides optional rows, fills in version,
 * container, proxy, id and rollout values, and starts a background advertising id lookup. Those
 * values are kept in fields that sendSupportEmail later writes into the email body. Repeated long
 * presses on the image pane first reveal hidden diagnostic rows and then build a debug section of
 * test buttons for purchases, ads, notifications, deep links, server environments and
 * consumer-flow screens. The fragment also acts as the tag-container refresh listener, so it can
 * relabel the container row when a refresh completes.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melvovio.advertising.ConsentManager;
import com.melvovio.advertising.SdkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowActivity;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.firebase.FirebaseTokenRegistrar;
import uk.co.teldera.isubway.iap.IabHelper;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.iap.IabResult;
import uk.co.teldera.isubway.iap.Inventory;
import uk.co.teldera.isubway.iap.Purchase;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.model.PercentageRolloutManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.products.ProductResources;
import uk.co.teldera.isubway.onboarding.updates.OnboardingUpdatesManager;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.GeofenceAlerts;
import uk.co.teldera.isubway.utils.Healthcheck;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RootChecker;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Implements View.OnClickListener so one onClick can serve all the plain rows, and
 * ContainerAvailableListener so the debug refresh button can pass this fragment to
 * TagContainerManager.refreshContainer.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener, ContainerHolder.ContainerAvailableListener  {

    /**
     * Version name and code are read from the package manager in onCreateView. sendSupportEmail
     * prints them, so they stay null and 0 if that lookup threw.
     */
    private String appVersionName;
    private int appVersionCode;
    /**
     * Read from a string resource in onCreateView and shown both in the hidden proxy row and in
     * the support email.
     */
    private String proxyCid;

    /**
     * Registration token read once when the view is created and reused by the support email. The
     * hidden push token row fetches a fresh token instead of using this field.
     */
    String firebaseToken = "";
    /**
     * Filled in by a background lookup started in onCreateView. Until that lookup finishes, the
     * email carries an empty value, and the field becomes null when the lookup returns no info.
     */
    String advertisingId = "";

    /**
     * Kept as a field so that onContainerAvailable can rewrite the same label after a refresh.
     */
    private TextView containerView;

    /**
     * Copy of the container label text, taken right after each refreshContainerInfo call and
     * printed in the support email.
     */
    private String containerNumber;

    /**
     * Counts long presses on the image pane for the whole life of this fragment instance. It is
     * never reset, so each reveal happens at most once.
     */
    private int longPressCount = 0;

    public static AboutFragment newInstance(Bundle extras) {

        AboutFragment fragment = new AboutFragment();

        return fragment;

    }

    /**
     * Clearing the menu before calling super leaves the About screen's bar with none of the items
     * added elsewhere. This callback runs only because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();    // clear ab menu
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Inflates the layout, decides which rows are visible, attaches every click, long-press and
     * switch listener, and fills the labels. It also stores the version, proxy, token and
     * container values that sendSupportEmail reads later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.about_fragment_layout, container, false);

        // apply padding to root to account for app bars
        view.setPadding(view.getPaddingStart(),
                getHomeActivity().getToolbar().getHeight(),
                view.getPaddingEnd(),
                view.getPaddingBottom());

        // The top padding set above uses the toolbar height at inflate time, so a toolbar that has
        // not been laid out yet contributes 0.
        getActivity().setTitle(getString(R.string.about_title));
        
        // Without this call onCreateOptionsMenu is never invoked, and the menu items from the
        // previous screen would stay in the bar.
        setHasOptionsMenu(true);
        
        // Turns off the drawer indicator in the host activity's toolbar; nothing in this fragment
        // turns it back on.
        getHomeActivity().setDrawerIndicatorEnabled(false);

        // Rows from here on are routed through this fragment's onClick, which tells them apart by
        // view id.
        RelativeLayout supportRow = (RelativeLayout) view.findViewById(R.id.about_row_support);
        RelativeLayout mxWebRow = (RelativeLayout) view.findViewById(R.id.about_row_mx_web);
        RelativeLayout versionRow = (RelativeLayout) view.findViewById(R.id.about_row_version);
        RelativeLayout appFacebookRow = (RelativeLayout) view.findViewById(R.id.about_row_app_facebook);
        RelativeLayout companyFacebookRow = (RelativeLayout) view.findViewById(R.id.about_row_company_facebook);
        RelativeLayout appTwitterRow = (RelativeLayout) view.findViewById(R.id.about_row_app_twitter);
        RelativeLayout companyTwitterRow = (RelativeLayout) view.findViewById(R.id.about_row_company_twitter);
        RelativeLayout termsRow = (RelativeLayout) view.findViewById(R.id.about_row_terms);
        RelativeLayout privacyRow = (RelativeLayout) view.findViewById(R.id.about_row_company_privacy);
        RelativeLayout rateRow = (RelativeLayout) view.findViewById(R.id.about_row_rate);
        RelativeLayout shareRow = (RelativeLayout) view.findViewById(R.id.about_row_share);
        RelativeLayout onboardingRow = (RelativeLayout) view.findViewById(R.id.about_row_onboarding);

        RelativeLayout tooltipsRow = (RelativeLayout) view.findViewById(R.id.about_row_tooltips);
        if(!"newyork".equals("tubemap") && !"newyork".equals("newyork")) {
            tooltipsRow.setVisibility(View.GONE);
        }

        // The onboarding-updates and acknowledgements rows are both hidden further down, one
        // unconditionally and one by configuration.
        RelativeLayout onboardingUpdatesRow = (RelativeLayout) view.findViewById(R.id.about_row_onboarding_updates);
        RelativeLayout acknowledgementsRow = (RelativeLayout) view.findViewById(R.id.about_row_acknowledgements);

        // preferences section on about page
        final TextView preferencesHeader = (TextView) view.findViewById(R.id.about_header_preferences);
        // Both this lookup and the uberPrefSwitch lookup near the end of the method use the same
        // id, so the text size set here and the checked state set there apply to one switch.
        final RelativeLayout uberPreferencesRow = (RelativeLayout) view.findViewById(R.id.about_row_preferences_uber);
        final Switch uberSwitch = (Switch) view.findViewById(R.id.preferencesUberSwitch);

        // The preferences header and its row start hidden and become visible only when the
        // remove_ads item is unlocked.
        preferencesHeader.setVisibility(View.GONE);
        uberPreferencesRow.setVisibility(View.GONE);

        if (IabManager.getInstance().isUnlocked("remove_ads")) {
            preferencesHeader.setVisibility(View.VISIBLE);
            uberPreferencesRow.setVisibility(View.VISIBLE);

            // A missing FONT_SCALE setting is caught below and only logged, leaving the default
            // size. A scale of exactly 1.3 already counts as large; for example, 1.15 keeps the
            // default size and 1.3 drops it to 10sp.
            try {
                // if system font scale is at least 130% we make our switch text size smaller for the layout
                if(Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE) >= 1.3f) {
                    uberSwitch.setTextSize(10f);
                }
            } catch(Settings.SettingNotFoundException e) {
                Logger.log(getClass().getSimpleName(), "Error: " + e);
            }
        }

        // hidden rows, revealed by long pressing the image pane
        final RelativeLayout pushTokenRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_push_token);
        final RelativeLayout splitTestRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_split_test);
        final RelativeLayout containerVersionRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_container_version);
        final RelativeLayout proxyRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_proxy);
        final RelativeLayout sgIdRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_sg_id);
        final RelativeLayout rolloutNumberRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_rollout_number);

        final RelativeLayout featureSingleRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_feature_rollout_number_single_modal);
        final RelativeLayout featureMultiRow = (RelativeLayout) view.findViewById(R.id.about_row_hidden_feature_rollout_number_multi_modal);
        final LinearLayout detailPane = (LinearLayout) view.findViewById(R.id.about_detail_pane);

        // All eight diagnostic rows start hidden. showHiddenRows makes them visible again on the
        // fourth long press.
        pushTokenRow.setVisibility(View.GONE);
        splitTestRow.setVisibility(View.GONE);
        containerVersionRow.setVisibility(View.GONE);
        proxyRow.setVisibility(View.GONE);
        sgIdRow.setVisibility(View.GONE);
        rolloutNumberRow.setVisibility(View.GONE);
        featureSingleRow.setVisibility(View.GONE);
        featureMultiRow.setVisibility(View.GONE);

        // The image pane is the only trigger for both the hidden rows and the debug section.
        final ViewGroup innerView = (ViewGroup) view.findViewById(R.id.about_image_pane);
        // longPressCount is compared before it is incremented. Presses one to three only count up,
        // the fourth press sees 3 and reveals the rows, and the fifth sees 4 and builds the debug
        // section. Later presses fall through because the count keeps growing, so the debug views
        // are added only once.
        innerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public boolean onLongClick(View v) {
                Logger.trace();
                // tap count - End result
                // 0 - 0
                // 1 - 1
                // 2 - 2
                // 3 - Show hidden rows
                // 4 - Show secret section
                // 5 - do nothing
                if(longPressCount == 3) {
                    showHiddenRows(pushTokenRow, splitTestRow, containerVersionRow, proxyRow, sgIdRow, rolloutNumberRow, featureSingleRow, featureMultiRow);

                } else if (longPressCount == 4) {
                    showDebugSection(detailPane);
                    // Logged only on the single press that builds the debug section.
                    AnalyticsManager.logEvent("AboutHiddenSectionShown");

                }
                longPressCount++;

                // consume the long click
                return true;
            }
        });

        // All these rows share onClick below. The push token row is one of the hidden rows, so it
        // can only be tapped after it has been revealed.
        supportRow.setOnClickListener(this);
        mxWebRow.setOnClickListener(this);
        versionRow.setOnClickListener(this);
        appFacebookRow.setOnClickListener(this);
        companyFacebookRow.setOnClickListener(this);
        appTwitterRow.setOnClickListener(this);
        companyTwitterRow.setOnClickListener(this);
        termsRow.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
        rateRow.setOnClickListener(this);
        shareRow.setOnClickListener(this);
        onboardingRow.setOnClickListener(this);
        onboardingUpdatesRow.setOnClickListener(this);
        acknowledgementsRow.setOnClickListener(this);
        pushTokenRow.setOnClickListener(this);
        // The tooltip row has its own listener. getContext() returns null once the fragment is
        // detached, and in that case the reset is skipped.
        tooltipsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    ConsumerFlowHelper.resetNotificationSettings(getContext());
                }
            }
        });

        TextView versionView = (TextView) view.findViewById(R.id.about_version);
        TextView copyrightView = (TextView) view.findViewById(R.id.copyright);
        TextView splitTestView = (TextView) view.findViewById(R.id.about_split_test);
        containerView = (TextView) view.findViewById(R.id.about_container_number);
        final TextView proxyView = (TextView) view.findViewById(R.id.about_proxy_number);
        final TextView sgIdView = (TextView) view.findViewById(R.id.about_sg_id_number);
        // A new data collector is created for each call here. A null id is shown as none, followed
        // by the library version; for example, no id and library 3 read as "none (lib #3)".
        String sgId = SubwayApplication.getInstance().createDataCollector().getDataCollectionId(getActivity());
        int libVer = SubwayApplication.getInstance().createDataCollector().getLibraryVersion();
        if (sgId == null) {
            sgId = "none";
        }
        sgIdView.setText(sgId + " (lib #" + libVer + ")");

        // The rollout number is turned into text by concatenating it to an empty string; for
        // example, 42 is shown as "42".
        final TextView rolloutNumberView = (TextView) view.findViewById(R.id.about_rollout_number);
        String value = "" + SubwayApplication.getInstance().createDataCollector().getRolloutNumber(getActivity());
        if (value == null) {
            value = "none";
        }
        rolloutNumberView.setText(value);

        // single modal feature rollout
        final TextView featureRolloutNumberViewM1 = (TextView) view.findViewById(R.id.about_feature_rollout_number_single_modal);
        // Both feature rollout values come from PercentageRolloutManager under a fixed feature key
        // and are shown with a leading space; for example, 57 appears as " 57".
        String rolloutM1 = " " + PercentageRolloutManager.getInstance().getRandomNumber("featureScheduledRouteRollout");
        if (rolloutM1 == null) {
            rolloutM1 = "none";
        }
        featureRolloutNumberViewM1.setText(rolloutM1);

        // multi modal feature rollout
        final TextView featureRolloutNumberViewM2 = (TextView) view.findViewById(R.id.about_feature_rollout_number_multi_modal);
        String rolloutM2 = " " + PercentageRolloutManager.getInstance().getRandomNumber("featureMultiModalRollout");
        if (rolloutM2 == null) {
            rolloutM2 = "none";
        }
        featureRolloutNumberViewM2.setText(rolloutM2);

        TextView readMore =(TextView) view.findViewById(R.id.read_more);
        // LinkMovementMethod lets the links inside the read-more text respond to taps; without it
        // they render but do nothing.
        readMore.setMovementMethod(LinkMovementMethod.getInstance());

        copyrightView.setText(getString(R.string.about_copyright));

        // if you haven't supplied a facebook link to app, remove it
        if (getString(R.string.facebook_app).length() == 0 || getString(R.string.facebook_app_link).length() == 0) {
            appFacebookRow.setVisibility(View.GONE);
        }

        // if you haven't supplied a twitter link to app, remove it
        if (getString(R.string.twitter_app).length() == 0 || getString(R.string.twitter_app_link).length() == 0) {
            appTwitterRow.setVisibility(View.GONE);
        }

        // acknowledgements only shown when enabled in the config
        if (!ConfigManager.getInstance().isTubemap()) {
            // The row stays in the layout but takes no space; its click listener is still
            // attached.
            acknowledgementsRow.setVisibility(View.GONE);
        }

        // onboarding updates row is always hidden
        onboardingUpdatesRow.setVisibility(View.GONE);


        // Everything in this try runs in order, and any exception stops the rest. If the package
        // lookup fails, the proxy text, token, advertising id lookup and container label are all
        // skipped, and the fields keep their defaults for the support email.
        try {
            appVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            appVersionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

            // The proxy value comes from resources, so it is the same for every launch of one
            // build.
            proxyCid = getString(R.string.proxy_cid);
            if (proxyCid != null) {
                proxyView.setText(proxyCid);
            }

            if (appVersionName != null) {
                // The version label reads as the name followed by the code in brackets; for
                // example, name 4.2 and code 420 give "4.2 (420)".
                versionView.setText(appVersionName + " (" + appVersionCode + ")");
            }

            // FirebaseInstanceId.getToken() returns null when no token has been generated yet, so
            // the field, and with it the email line, can hold null.
            if (FirebaseApp.getInstance() != null)
                firebaseToken = FirebaseInstanceId.getInstance().getToken();

            // The advertising id lookup must not run on the main thread, so it runs on AsyncTask's
            // shared executor. Errors there are only printed and leave the field at its empty
            // default.
            if (SubwayApplication.getInstance() != null)
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SubwayApplication.getInstance());
                            advertisingId = adInfo != null ? adInfo.getId() : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            // refreshContainerInfo hands its work to TagContainerManager.runWhenReady, so
            // containerNumber captures the label as it stands when this line runs. If that
            // runnable runs later, the email keeps the earlier text until onContainerAvailable
            // copies the label again.
            refreshContainerInfo(containerView);
            containerNumber = containerView.getText().toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the flag on and a saved prefix, the prefix is shown. With the flag on but no prefix
        // saved yet, the layout's own text stays. With the flag off, the label reads N/A.
        if (TagContainerManager.isConfigTrue("AdSplitTest_Enabled")) {
            SharedPreferences sharedPrefs = SubwayApplication.getAppContext().getSharedPreferences("SplitTestingGeneratedNumber", Context.MODE_PRIVATE);
            // if the prefix is populated, the test has been run, show prefix
            if (!Objects.equals(sharedPrefs.getString("savedSplitTestPrefix", ""), "")) {
                splitTestView.setText(sharedPrefs.getString("savedSplitTestPrefix", "N/A"));
            }
        } else {
            splitTestView.setText("N/A");
        }
        final Switch analyticsSwitch = (Switch) view.findViewById(R.id.analytics_and_data_switch);
        // The switch is set from the stored preference before the listener is attached, so
        // restoring its state does not run enable or disable again.
        analyticsSwitch.setChecked(AnalyticsManager.loadAnalyticsPreference(getActivity()));
        analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Enabling runs before the on event is logged, and disabling runs before the off
                // event is logged.
                if (b) {
                    // the switch is on
                    AnalyticsManager.enableAnalytics(getActivity());
                    AnalyticsManager.logFlurryEvent("About Analytics On");
                } else {
                    // the switch is off
                    AnalyticsManager.disableAnalytics(getActivity());
                    AnalyticsManager.logFlurryEvent("About Analytics Off");
                }
            }
        });

        final Switch uberPrefSwitch = (Switch) view.findViewById(R.id.preferencesUberSwitch);
        // This is the same switch found at the top of the method. Its state mirrors
        // ConfigManager's stored preference, and each change writes that preference back;
        // setChecked again comes before the listener is attached.
        uberPrefSwitch.setChecked(ConfigManager.getInstance().isUberPreferenceSupported());
        uberPrefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // the switch is on
                    ConfigManager.getInstance().setUberPreferenceSupported(true);
                } else {
                    // the switch is off
                    ConfigManager.getInstance().setUberPreferenceSupported(false);
                }
            }
        });

        return view;
    }

    /**
     * Matches the clicked view's id against two separate chains: the first covers the support and
     * mx web rows, the second covers every other row. Both chains are checked on each click. The
     * version row opens the store listing, just like the rate row.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.about_row_support) {
            AnalyticsManager.logEvent("About Support Email");
            // Each branch logs an analytics event first, so the event is recorded even if the
            // action that follows fails.
            sendSupportEmail();
        } else if (view.getId() == R.id.about_row_mx_web) {
            AnalyticsManager.logEvent("About Routeworks Site");
            openWebPage(getString(R.string.about_item_info_website_melvovio));
        }

        if (view.getId() == R.id.about_row_version) {
            AnalyticsManager.logEvent("About App Version");
            rateApp();

        } else if (view.getId() == R.id.about_row_onboarding) {
            AnalyticsManager.logEvent("About Onboarding");
            // Reloads the onboarding screens and shows them again from this screen.
            openOnboarding();

        } else if (view.getId() == R.id.about_row_onboarding_updates) {
            AnalyticsManager.logEvent("About Onboarding Updates");
            openOnboardingUpdates();

        } else if (view.getId() == R.id.about_row_acknowledgements) {
            AnalyticsManager.logEvent("About Acknowledgements");
            openAcknowledgements();

        } else if (view.getId() == R.id.about_row_app_facebook) {
            AnalyticsManager.logEvent("About App Facebook");
            // The app-specific social rows are hidden in onCreateView when either their name or
            // link string is empty, so these two branches only run with both strings set.
            openWebPage(getString(R.string.facebook_app_link));

        } else if (view.getId() == R.id.about_row_company_facebook) {
            AnalyticsManager.logEvent("About Company Facebook");
            openWebPage(getString(R.string.facebook_company_link));

        } else if (view.getId() == R.id.about_row_app_twitter) {
            AnalyticsManager.logEvent("About App Twitter");
            openWebPage(getString(R.string.twitter_app_link));

        } else if (view.getId() == R.id.about_row_company_twitter) {
            AnalyticsManager.logEvent("About Company Twitter");
            openWebPage(getString(R.string.twitter_company_link));

        } else if (view.getId() == R.id.about_row_company_privacy) {
            AnalyticsManager.logEvent("About Privacy");
            openWebPage(getString(R.string.privacy_link));

        } else if (view.getId() == R.id.about_row_terms) {
            AnalyticsManager.logEvent("About Terms");
            openWebPage(getString(R.string.terms_link));

        } else if (view.getId() == R.id.about_row_rate) {
            AnalyticsManager.logEvent("About Rate");
            rateApp();

        } else if (view.getId() == R.id.about_row_share) {
            AnalyticsManager.logEvent("About Share");
            shareApp();

        } else if (view.getId() == R.id.about_row_hidden_push_token) {
            // Shares a freshly read token rather than the firebaseToken field captured when the
            // view was built.
            sendFirebaseToken();
        }

    }

    @Override
    public void onResume() {
        // Starts a timed screen event (flag true) that onPause ends, so the measured time covers
        // only the period the screen is resumed.
        super.onResume();
        AnalyticsManager.logFlurryEventWithFlag("About Screen", true);
        AnalyticsManager.setFragmentScreen(this, "Menu - About");
    }

    @Override
    public void onPause() {
        // Ends the timed event before super.onPause, so each onResume start is paired with one
        // end.
        AnalyticsManager.endFlurryTimedEvent("About Screen");
        super.onPause();
    }

    /**
     * Builds a plain-text diagnostic block and passes it to Utils.sendEmail with the support
     * address and a subject. Most values come from fields filled in onCreateView, so a failed
     * lookup there shows up here as null, 0 or an empty string.
     */
    private void sendSupportEmail() {
        int libraryVersion = SubwayApplication.getInstance().createDataCollector().getLibraryVersion();

        // This flag only changes the consent line: with remove_ads unlocked, the consent date gets
        // an " (IAP)" suffix.
        boolean removeAdsPurchased = IabManager.getInstance().isUnlocked("remove_ads");


        Date currentDate = new Date();
        // Time of day with an RFC 822 zone offset, for example 14:05:09 +0100. The fixed Locale.UK
        // keeps the pattern from following the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss ZZZ", Locale.UK);
        String timeFormatted = formatter.format(currentDate);

        // The body starts with three blank lines for the user's own text, then one "- " line per
        // detail, and ends with a dashed separator. The last detail line is the time followed by
        // the default locale as country_language; for example, a US English device gives "US_en".
        String message = "\n\n\n" + getString(R.string.support_email_body_details) +
                "\n- " + getString(R.string.app_name) + " v" + appVersionName + " (" + appVersionCode + ")" +
                "\n- " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "): " + getString(R.string.support_email_body_os) + " " + Build.VERSION.RELEASE +
                "\n- " + getString(R.string.support_email_body_container) + " " + containerNumber +
                "\n- " + getString(R.string.support_email_body_proxy) + " " + proxyCid +
                "\n- " + getString(R.string.support_email_body_data_collection) + " " + SubwayApplication.getInstance().createDataCollector().getDataCollectionId(getActivity()) + " (lib #" + libraryVersion + ")" +
                "\n- " + getString(R.string.support_email_body_ad_id) + " " + advertisingId +
                "\n- " + getString(R.string.support_email_body_root) + " " + RootChecker.isRooted() +
                "\n- " + getString(R.string.support_email_body_firebase_token) + " " + firebaseToken +
                "\n- " + getString(R.string.support_email_body_consent) +
                "\n- " + (removeAdsPurchased ? ConsentManager.getInstance().getConsentDate(getContext()) + " (IAP)" : ConsentManager.getInstance().getConsentDate(getContext())) +
                "\n- " + timeFormatted + " " + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage() +
                "\n----------" +
                "\n\n\n";

        // The recipient comes from a resource string rather than from code.
        String emailAddress = getString(R.string.about_item_info_email);

        // The subject reads as the app name, then the start and end subject strings, separated by
        // single spaces.
        String subject = getString(R.string.app_name) + " " + getString(R.string.support_email_subject_start) + " " + getString(R.string.support_email_subject_end);

        Utils.sendEmail(getActivity(), emailAddress, subject, message);
    }

    /**
     * Shares the share message with the app name substituted into it, a blank line, and the store
     * URL prefix followed by this package name. A chooser lets the user pick the target app; a
     * missing handler is only printed.
     */
    private void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.about_share_message), getString(R.string.app_name)) +
                    "\n\n" +
                    getString(R.string.market_url_http) + getActivity().getPackageName());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.about_item_share)));

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void openWebPage(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the page in the in-app web view instead of an external browser. The acknowledgements
     * string serves as both the title and the analytics label.
     */
    private void openAcknowledgements() {
        openGenericWebView(getString(R.string.acknowledgements_link), getString(R.string.acknowledgements));
    }

    /**
     * loadScreens is called right before showOnboarding on every tap of the row.
     */
    private void openOnboarding() {
        OnBoardingManager.getInstance().loadScreens();
        OnBoardingManager.getInstance().showOnboarding(getActivity());
    }

    /**
     * Hands the whole flow to OnboardingUpdatesManager; its row is hidden in onCreateView.
     */
    private void openOnboardingUpdates() {
        OnboardingUpdatesManager.getInstance().launch(getActivity());
    }

    /**
     * Reached from both the version row and the rate row.
     */
    private void rateApp() {
        Utils.openAppInStore(getActivity());
    }

    /**
     * Shares the current token through a text chooser. When the FirebaseApp check fails, the
     * shared text is the literal word null. The token is also written to the debug log.
     */
    private void sendFirebaseToken() {
        String shareText = "null";
        if (FirebaseApp.getInstance() != null) {
            String token = FirebaseInstanceId.getInstance().getToken();

            // The label and the token each sit on their own line, with a line break before and
            // after.
            shareText = String.format("\nfirebaseToken:\n%s\n", token);

            Logger.d("AboutFragment", "FCM firebaseToken: " + token);
        }

        ShareCompat.IntentBuilder.from(getActivity())
                .setType("text/plain")
                .setText(shareText)
                .startChooser();
    }

    /**
     * Defers its work to TagContainerManager.runWhenReady. Inside, a null container returns early,
     * and the label changes only when both containerId and containerVersion are non-empty; for
     * example, id abc and version 12 give "abc (12)". Otherwise the label keeps its previous text.
     */
    private void refreshContainerInfo(final TextView textView) {
        TagContainerManager.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if(TagContainerManager.getContainer() == null){
                    return;
                }

                String gtmContainerId = TagContainerManager.getContainer().getString("containerId");
                if (gtmContainerId != null && gtmContainerId.length() > 0) {
                    Logger.log("AboutFragment", "container id [containerId] = " + gtmContainerId);

                    String gtmVersionId = TagContainerManager.getContainer().getString("containerVersion");
                    if (gtmVersionId != null && gtmVersionId.length() > 0) {
                        Logger.log("AboutFragment", "container version [containerVersion] = " + gtmVersionId);
                        textView.setText(gtmContainerId + " (" + gtmVersionId + ")");
                    }
                }
            }
        });
    }

    /**
     * Fixed name handed to BaseFragment for this screen.
     */
    @Override
    protected String getIndexName() {
        return "About Screen";
    }

    /**
     * Fixed path handed to BaseFragment for this screen.
     */
    @Override
    protected String getScreenPath() {
        return "AboutFragment";
    }

    /**
     * Starts GenericWebViewActivity with JavaScript on and both zoom and zoom controls off. The
     * title doubles as the analytics label.
     */
    private void openGenericWebView(final String url, final String title) {
        Intent intent = new Intent(getActivity(), GenericWebViewActivity.class);
        intent.putExtra("analytics", title);
        intent.putExtra("title", title);
        intent.putExtra("js_enabled", true);
        intent.putExtra("zoom_enabled", false);
        intent.putExtra("zoom_controls", false);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Vibrates for 200 ms as feedback, then makes visible all eight diagnostic rows that
     * onCreateView hid.
     */
    private void showHiddenRows(RelativeLayout pushTokenRow, RelativeLayout splitTestRow, RelativeLayout containerVersionRow, RelativeLayout proxyRow, RelativeLayout sgIdRow, RelativeLayout rolloutNumberRow, RelativeLayout featureSingleRow, RelativeLayout featureMultiRow) {
        vibrate(200);

        pushTokenRow.setVisibility(View.VISIBLE);
        splitTestRow.setVisibility(View.VISIBLE);
        containerVersionRow.setVisibility(View.VISIBLE);
        proxyRow.setVisibility(View.VISIBLE);
        sgIdRow.setVisibility(View.VISIBLE);
        rolloutNumberRow.setVisibility(View.VISIBLE);
        featureSingleRow.setVisibility(View.VISIBLE);
        featureMultiRow.setVisibility(View.VISIBLE);
    }

    /**
     * Appends views to detailPane in a fixed order: a header, the ad library and dependency
     * versions, one consume button per product, then ad, notification, tag-container, crash,
     * push-test and healthcheck buttons, optional geofence tests, deep link tests, the server
     * environment row, async and analytics tests, and popup simulations. It runs once per fragment
     * instance, because the long-press counter equals 4 only once.
     */
    private void showDebugSection(LinearLayout detailPane) {
        vibrate(200);

        TextView hiddenLbl = new TextView(getActivity());
        hiddenLbl.setText("\uD83D\uDC32 Here be dragons \uD83D\uDC32");
        hiddenLbl.setTextSize(20);
        hiddenLbl.setGravity(Gravity.CENTER_HORIZONTAL);
        detailPane.addView(hiddenLbl);

        // Show Ad library and third party versions
        detailPane.addView(createRowText("Ad Library Version: " + SdkInfo.getVersion()));
        // Null dependency entries are skipped, and the rest are indented with four tabs under this
        // heading.
        detailPane.addView(createRowText("Third Party Versions"));
        for (String dep: SdkInfo.getSdkDependencies()) {
            if (dep != null) {
                detailPane.addView(createRowText("\t\t\t\t" + dep));
            }
        }

        // create a button for each product to consume
        for(final String sku:ProductResources.getProductList()) {
            final Button consumeBtn = new Button(getActivity());
            consumeBtn.setText("Consume " + sku.replace("_", " "));
            consumeBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            consumeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.d("AboutFragment", "User clicked to consume " + sku);
                    // The flow is: query the inventory, look up this sku's purchase, consume it,
                    // then clear the cached purchase. A null helper makes the tap do nothing; a
                    // null inventory or a missing purchase only shows a toast.
                    final IabHelper helper = IabManager.getInstance().getHelper();
                    if (helper != null)
                        helper.queryInventoryAsync(new IabHelper.QueryInventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult res, Inventory inv) {
                                Logger.d("AboutFragment", "Consumption inventory query finished");
                                if (inv != null) {
                                    Purchase ownedPurchase = inv.getPurchase(sku);
                                    if (ownedPurchase!=null) {
                                        Logger.d("AboutFragment", "Consumption begins");
                                        // The cached purchase is cleared and "Consumed" is shown
                                        // whatever result the consume call reports.
                                        helper.consumeAsync(ownedPurchase, new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                Logger.d("AboutFragment", "Consumption finished");
                                                // clear the cached purchase
                                                IabManager.getInstance().clearCachedPurchase(purchase.getSku());
                                                Toast.makeText(getActivity(), "Consumed", Toast.LENGTH_SHORT).show();
                                            }
                                        });


                                    } else Toast.makeText(getActivity(), "Consumption Failed, not owned", Toast.LENGTH_SHORT).show();
                                } else Toast.makeText(getActivity(), "Consumption Query Failed, no inventory. Check Wifi", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            });
            detailPane.addView(consumeBtn);
        }

        Button showInterstitialBtn = new Button(getActivity());
        showInterstitialBtn.setText("Show Interstitial");
        showInterstitialBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        showInterstitialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to show interstitial ");
                // Asks the advertising service to show its campaign straight away from this
                // activity.
                AdvertManager.getAdvertisingService().showCampaign(getActivity());
            }
        });
        detailPane.addView(showInterstitialBtn);

        Button adLogsBtn = new Button(getActivity());
        adLogsBtn.setText("Ad Logs Enabled");
        adLogsBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        adLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to enable logs in ad");
                // Turns on logging in the advertising library; no button here turns it off again.
                com.melvovio.advertising.AdManager.enableLogging();

            }
        });
        detailPane.addView(adLogsBtn);

        Button adTestModeBtn = new Button(getActivity());
        adTestModeBtn.setText("Ad Test Mode");
        adTestModeBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        adTestModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to enable ad test mode");
                // Switches the advertising library into test mode; no button here switches it
                // back.
                com.melvovio.advertising.AdManager.enableTestMode();

            }
        });
        detailPane.addView(adTestModeBtn);


        Button showNotificationBtn = new Button(getActivity());
        showNotificationBtn.setText("Show Notification Page");
        showNotificationBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        showNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to show notification page \u2709\ufe0f");
                // Adds the fragment rather than replacing this one, so this fragment stays in the
                // holder underneath. No back-stack entry is added before the commit, and the
                // host's toolbar is then refreshed.
                FragmentTransaction transaction = getHomeActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.home_fragment_holder, NotificationUrlFragment.newInstance("Notification Title", "https://www.routeworks.example"), NotificationUrlFragment.TAG);
                transaction.commit();

                getHomeActivity().refreshToolbar();
            }
        });
        detailPane.addView(showNotificationBtn);

        Button sendLsTestNotificationBtn = new Button(getActivity());
        sendLsTestNotificationBtn.setText("Test Line Status Notification");
        sendLsTestNotificationBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        sendLsTestNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent lineStatusIntent = new Intent(getContext(), HomeActivity.class);
                lineStatusIntent.setAction("uk.co.teldera.isubway.intent.action.LINE_STATUS");
                lineStatusIntent.putExtra("uk.co.teldera.isubway.intent.action.LINE_STATUS", "test test test");

                // The tap target is a VIEW intent on the app's own scheme with the line-status
                // action string as host. It is wrapped with request code 0 and
                // FLAG_UPDATE_CURRENT, so a repeated test updates the existing pending intent
                // instead of making a new one.
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                Uri lineStatusUri = Uri.parse(getString(R.string.primary_scheme) + "://uk.co.teldera.isubway.intent.action.LINE_STATUS");
                appIntent.setData(lineStatusUri);
                PendingIntent appPendingIntent = PendingIntent.getActivity(getContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String channelId = getString(R.string.main_notification_channel);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The builder takes its channel id from a string resource, but the setChannelId
                // call at the end replaces it with the literal main_notification_channel, and that
                // is the id the notification uses.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), channelId)
                        .setContentTitle("TEST Line Status")
                        .setContentText("TEST Line Status Message")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(appPendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("TEST Line Status Message"))
                        .setChannelId("main_notification_channel");

                notificationBuilder.setCategory("linestatus");
                notificationBuilder.setSmallIcon(R.drawable.pw_notification);

                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 0 means each test replaces the previous line-status test,
                // independently of the geofence and deep link tests that share id 1903.
                if (notificationManager != null) {
                    Logger.d("AboutFragment", "Displaying a notification to user");
                    // this will display the notification
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }
        });
        detailPane.addView(sendLsTestNotificationBtn);

        Button refreshGtmBtn = new Button(getActivity());
        refreshGtmBtn.setText("Refresh GTM ");
        refreshGtmBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        refreshGtmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to refresh GTM");

                // Passes this fragment as the listener, so onContainerAvailable shows a toast and
                // relabels the row when the refresh completes.
                TagContainerManager.refreshContainer(AboutFragment.this);
            }
        });
        detailPane.addView(refreshGtmBtn);
        
        Button crashAppBtn = new Button(getActivity());
        crashAppBtn.setText("\uD83D\uDCA5 CRASH THE APP \uD83D\uDCA5");
        crashAppBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        crashAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to Crash App");

                // Forces a crash through Crashlytics so that crash reporting can be checked end to
                // end; the app process ends here.
                Crashlytics.getInstance().crash();
            }
        });
        detailPane.addView(crashAppBtn);

        // The test-notification flag is stored as a string in the firebasecounters preferences.
        // The default f, in either case, means off, and any other value means on.
        final SharedPreferences sharedPrefs = SubwayApplication.getAppContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);

        // toggle for test push notifications
        final Button testNotificationBtn = new Button(getActivity());
        testNotificationBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        if (sharedPrefs.getString("notification_test_enabled", "f").equalsIgnoreCase("f")) {
            testNotificationBtn.setText("Enable Test Notifications");
        } else {
            testNotificationBtn.setText("Disable Test Notifications");
        }
        testNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and toast are chosen from the flag as read before
                // toggleNotificationTest runs, so they show the opposite of the state that was
                // read.
                if (sharedPrefs.getString("notification_test_enabled", "f").equalsIgnoreCase("f")) {
                    testNotificationBtn.setText("Disable Test Notifications");
                    Toast.makeText(getContext(), "Test Notifications ENABLED", Toast.LENGTH_LONG).show();
                } else {
                    testNotificationBtn.setText("Enable Test Notifications");
                    Toast.makeText(getContext(), "Test Notifications DISABLED", Toast.LENGTH_LONG).show();
                }

                FirebaseTokenRegistrar.getInstance().toggleNotificationTest();
            }
        });
        detailPane.addView(testNotificationBtn);

        final Button healthcheckBtn = new Button(getActivity());
        healthcheckBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        healthcheckBtn.setText("Send Healthcheck Request");
        healthcheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a healthcheck request; nothing about its result is shown on this screen.
                Healthcheck.getInstance().sendHealthcheckRequest();
            }
        });
        detailPane.addView(healthcheckBtn);


        // The geofence test buttons exist only when GeofenceAlerts.isNewYork() is true. Passing
        // true means no line issue; passing false means a line issue.
        if (GeofenceAlerts.isNewYork()) {
            final Button testGeofenceNoIssueBtn = new Button(getActivity());
            testGeofenceNoIssueBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            testGeofenceNoIssueBtn.setText("Enter Geofence - NO Line Issue");
            testGeofenceNoIssueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGeofenceNotification(true);
                }
            });
            detailPane.addView(testGeofenceNoIssueBtn);


            final Button testGeofenceIssueBtn = new Button(getActivity());
            testGeofenceIssueBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            testGeofenceIssueBtn.setText("Enter Geofence - Line Issue");
            testGeofenceIssueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGeofenceNotification(false);
                }
            });
            detailPane.addView(testGeofenceIssueBtn);
        }

       final Button testDeeplinkLineStatus = new Button(getActivity());
        testDeeplinkLineStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testDeeplinkLineStatus.setText("deeplinkLineStatus");
        testDeeplinkLineStatus.setOnClickListener(new View.OnClickListener() {
           @Override public void onClick(View v) {
               showDeeplinkNotification("linestatus");
           }
       });
        detailPane.addView(testDeeplinkLineStatus);

        final Button testDeeplinkLineStatusWeekend = new Button(getActivity());
        testDeeplinkLineStatusWeekend.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testDeeplinkLineStatusWeekend.setText("deeplinkLineStatusWeekend");
        testDeeplinkLineStatusWeekend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeeplinkNotification("linestatus/weekend");
            }
        });
        detailPane.addView(testDeeplinkLineStatusWeekend);

        final Button testDeeplinkLineStatusPlanned = new Button(getActivity());
        testDeeplinkLineStatusPlanned.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testDeeplinkLineStatusPlanned.setText("deeplinkLineStatusPlanned");
        testDeeplinkLineStatusPlanned.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeeplinkNotification("linestatus/planned");
            }
        });
        detailPane.addView(testDeeplinkLineStatusPlanned);

        final Button testDeeplinkRoutePlanner = new Button(getActivity());
        testDeeplinkRoutePlanner.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testDeeplinkRoutePlanner.setText("deeplinkRoutePlanner");
        testDeeplinkRoutePlanner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeeplinkNotification("routeplanner");
            }
        });
        detailPane.addView(testDeeplinkRoutePlanner);

        final Button testDeeplinkUnlock = new Button(getActivity());
        testDeeplinkUnlock.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testDeeplinkUnlock.setText("deeplinkUnlock");
        testDeeplinkUnlock.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeeplinkNotification("unlock");
            }
        });
        detailPane.addView(testDeeplinkUnlock);

        final Button testDeeplinkPlannedService = new Button(getActivity());
        testDeeplinkPlannedService.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testDeeplinkPlannedService.setText("deeplinkPlannedService");
        testDeeplinkPlannedService.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeeplinkNotification("plannedservicechanges");
            }
        });
        detailPane.addView(testDeeplinkPlannedService);


        // create a row for dev/stage/prd functionality
        // change our urls based on whether they want Development, Staging, or Production webservices
        LinearLayout btnRow = new LinearLayout(getActivity());
        // The three environment buttons sit side by side in one full-width, centred row.
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_HORIZONTAL);
        btnRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button prodBtn = new Button(getActivity());
        prodBtn.setText("Prd");
        prodBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        prodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to set Prd");
                // Prd and Stg also switch the data collector's server environment (false for
                // production, true for staging) and apply its matching settings. Dev only changes
                // BaseUrlHelper, leaving the collector on whichever of the two was set last.
                BaseUrlHelper.setProduction();
                SubwayApplication.getInstance().createDataCollector().setServerEnvironment(getActivity(), false);
                SubwayApplication.getInstance().createDataCollector().applyProductionEnvironment(getActivity());
                Toast.makeText(getActivity(), "Production Server Activated", Toast.LENGTH_SHORT).show();

            }
        });
        Button stagingBtn = new Button(getActivity());
        stagingBtn.setText("Stg");
        stagingBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        stagingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to set Stg");
                BaseUrlHelper.setStaging();
                SubwayApplication.getInstance().createDataCollector().setServerEnvironment(getActivity(), true);
                SubwayApplication.getInstance().createDataCollector().applyStagingEnvironment(getActivity());
                Toast.makeText(getActivity(), "Staging Server Activated", Toast.LENGTH_SHORT).show();

            }
        });
        Button devBtn = new Button(getActivity());
        devBtn.setText("Dev");
        devBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        devBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to set Dev");
                BaseUrlHelper.setDev();
                Toast.makeText(getActivity(), "Dev Server Activated", Toast.LENGTH_SHORT).show();

            }
        });

        btnRow.addView(prodBtn);
        btnRow.addView(stagingBtn);
        btnRow.addView(devBtn);

        detailPane.addView(btnRow);

        // Test Async Task
        Button testAsyncBtn = new Button(getActivity());
        testAsyncBtn.setText("Test Async");
        testAsyncBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testAsyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task does no work. It only logs the pre-execute, background and post-execute
                // stages so their order can be seen, and a null result reaches onPostExecute.
                Logger.d("AboutFragment", "User clicked to test Async");

                // logs each stage of an async task
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        Logger.d("AboutFragment", "async onPreExecute");
                        super.onPreExecute();
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        Logger.d("AboutFragment", "async doInBackground");
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        Logger.d("AboutFragment", "async onPostExecute");

                    }
                }.execute();

            }
        });
        detailPane.addView(testAsyncBtn);

        // Test Ad Warning analytics events
        Button testAdWarningBtn = new Button(getActivity());
        testAdWarningBtn.setText("Test Ad Warning Analytic");
        testAdWarningBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        testAdWarningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to test warning analytics");
                // Sends two fixed warning event names to Firebase analytics so their arrival can
                // be checked.
                AnalyticsManager.logFirebaseEvent("WARNING_mopub_banner_id_null");
                AnalyticsManager.logFirebaseEvent("WARNING_mopub_interstitial_id_null");

            }
        });
        detailPane.addView(testAdWarningBtn);

        // Heading for the popup simulation buttons that follow it.
        TextView popUpHiddenLbl = new TextView(getActivity());
        popUpHiddenLbl.setText("Simulate Popups");
        popUpHiddenLbl.setTextSize(20);
        popUpHiddenLbl.setGravity(Gravity.CENTER_HORIZONTAL);
        detailPane.addView(popUpHiddenLbl);


        // show rating screen
        Button showRatingBtn = new Button(getActivity());
        showRatingBtn.setText("Show Rating");
        showRatingBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        showRatingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("AboutFragment", "User clicked to show Rating");
                // Opens RateAppActivity directly, tagging where it was started from through the
                // eventLocation extra.
                Intent startIntent = new Intent();
                startIntent.setClass(getActivity(), RateAppActivity.class);
                startIntent.putExtra("eventLocation", "AboutFragment");
                getActivity().startActivity(startIntent);

            }
        });
        detailPane.addView(showRatingBtn);

        // late night activity
        if ("newyork".equalsIgnoreCase("tubemap")) {
            Button lateNightBtn = new Button(getActivity());
            lateNightBtn.setText("Show Late Night Popup \uD83C\uDF12");
            lateNightBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            lateNightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show Late Night Popup");
                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), LateNightActivity.class);
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(lateNightBtn);
        }

        if ("newyork".equalsIgnoreCase("tubemap") || "newyork".equalsIgnoreCase("newyork")) {

            // Each consumer-flow button opens the same ConsumerFlowActivity; only the
            // eventLocation value passed with it differs.
            Button noRoutePlanBtn = new Button(getActivity());
            noRoutePlanBtn.setText("Consumer Flow: No Route Planned");
            noRoutePlanBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            noRoutePlanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: No Route Planned");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowRoutePlanNotSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(noRoutePlanBtn);

            Button tenInterstitialBtn = new Button(getActivity());
            tenInterstitialBtn.setText("Consumer Flow: 10 Interstitials Seen");
            tenInterstitialBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            tenInterstitialBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: 10 Interstitials Seen");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowRemoveAdsSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(tenInterstitialBtn);

            Button routePlansMadeBtn = new Button(getActivity());
            routePlansMadeBtn.setText("Consumer Flow: 10 Route Plans Made");
            routePlansMadeBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            routePlansMadeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: 10 Route Plans Made");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowRoutePlanSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(routePlansMadeBtn);

            Button updatedAppBtn = new Button(getActivity());
            updatedAppBtn.setText("Consumer Flow: Old app version in use");
            updatedAppBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            updatedAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: Old app version in use");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowUpdateAppSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(updatedAppBtn);

            Button mapClickBtn = new Button(getActivity());
            mapClickBtn.setText("Consumer Flow: Map never clicked");
            mapClickBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            mapClickBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: Map never clicked");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowMapClickSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(mapClickBtn);

            Button lineStatusClickBtn = new Button(getActivity());
            lineStatusClickBtn.setText("Consumer Flow: Line Status");
            lineStatusClickBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            lineStatusClickBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: Map never clicked");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowLineStatusNudgeSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(lineStatusClickBtn);

            Button lineStatusLocationClickBtn = new Button(getActivity());
            lineStatusLocationClickBtn.setText("Consumer Flow: Location Based Line Status");
            lineStatusLocationClickBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            lineStatusLocationClickBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("AboutFragment", "User clicked to show, Consumer Flow: Map never clicked");

                    Intent startIntent = new Intent();
                    startIntent.setClass(getActivity(), ConsumerFlowActivity.class);
                    startIntent.putExtra("eventLocation", "ConsumerFlowLineStatusLocationBasedNudgeSeen");
                    getActivity().startActivity(startIntent);

                }
            });
            detailPane.addView(lineStatusLocationClickBtn);
        }
    }

    /**
     * Plain, non-title label used for the debug rows.
     */
    private TextView createRowText(String text) {
      return createLabel(text, false);
    }

    /**
     * Titles get bold text, the medium text appearance, and 8dp margins above and below, converted
     * through Utils.dpToPx. Plain labels keep the TextView defaults.
     */
    private TextView createLabel(String text, boolean isTitle) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        if (isTitle) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Utils.dpToPx(8f);
            layoutParams.bottomMargin = Utils.dpToPx(8f);
            textView.setLayoutParams(layoutParams);
        }
        return textView;
    }

    /**
     * Called after a refresh requested by the debug button. It shows a toast, reruns the container
     * lookup on the same label, and copies the label into containerNumber for later support
     * emails.
     */
    @Override
    public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
        Toast.makeText(getActivity(), "Container Refreshed", Toast.LENGTH_SHORT).show();
        refreshContainerInfo(containerView);
        containerNumber = containerView.getText().toString();

    }


    /**
     * Vibrates for the given number of milliseconds; used as feedback when the hidden rows and the
     * debug section appear.
     */
    private void vibrate(long duration) {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /**
     * Builds a sample nearby-alert notification for the station with id 123 in the current graph.
     * true uses the first title, which takes the station name, with the first description; false
     * uses the second title with the second description, which takes the station name.
     */
    private void showGeofenceNotification(Boolean noIssue) {
        String stationName = DataManager.getCurrentGraph().getStationName(123);

        String title = String.format(getString(R.string.nearby_alerts_notification_title_1), stationName);
        String body = getString(R.string.nearby_alerts_notification_description_1);

        if (!noIssue) {
            title = getString(R.string.nearby_alerts_notification_title_2);
            body = String.format(getString(R.string.nearby_alerts_notification_description_2), stationName);
        }

        // The tap opens the app's own scheme with the linestatus host. FLAG_ONE_SHOT lets that
        // pending intent fire only once.
        Intent appIntent = new Intent(Intent.ACTION_VIEW);
        Uri lineStatusUri = Uri.parse(getString(R.string.primary_scheme) + "://linestatus");
        appIntent.setData(lineStatusUri);
        PendingIntent appPendingIntent = PendingIntent.getActivity(getActivity(), 0, appIntent, PendingIntent.FLAG_ONE_SHOT);
        final String channelId = getString(R.string.main_notification_channel);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // As with the line-status test, the final setChannelId replaces the channel id taken from
        // the resource.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(), channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(appPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setChannelId("main_notification_channel");

        // Both branches set the same icon; only Lollipop and later also get the accent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
            notificationBuilder.setColor(getResources().getColor(R.color.accent_colour));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
        }

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Logger.d("AboutFragment", "Displaying a geofence notification to user");
            // Shares id 1903 with the deep link tests, so a notification of either kind replaces
            // whichever of them is showing.
            int testNotificationId = 1903;
            // this will display the notification
            notificationManager.notify(testNotificationId, notificationBuilder.build());
        }

    }

    private void showDeeplinkNotification(String deeplinkAppend) {
        String title = "Test deeplink title";
        String body = "Test deeplink message " + deeplinkAppend;

        //create the deeplink PendingIntent
        Intent appIntent = new Intent(Intent.ACTION_VIEW);

        String fullDeeplink = getString(R.string.primary_scheme)
                + "://"
                + deeplinkAppend;
        Uri lineStatusUri = Uri.parse(fullDeeplink);
        appIntent.setData(lineStatusUri);
        appIntent.putExtra("mxd_title", title);
        appIntent.putExtra("mxd_body", body);

        // Request code 0 with FLAG_ONE_SHOT. Intents with different paths still give distinct
        // pending intents, because intent matching compares the data URI.
        PendingIntent appPendingIntent = PendingIntent.getActivity(getActivity(), 0, appIntent, PendingIntent.FLAG_ONE_SHOT);

        final String channelId = getString(R.string.main_notification_channel);

        //build the notification
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The literal channel id set last overrides the resource value given to the builder.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(), channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(appPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setChannelId("main_notification_channel");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
            notificationBuilder.setColor(getResources().getColor(R.color.accent_colour));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
        }

        //display the notification
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Same id as the geofence test, so the newest of these test notifications replaces the
            // last one shown.
            int testNotificationId = 1903;
            // this will display the notification
            notificationManager.notify(testNotificationId, notificationBuilder.build());
        }
    }
}
