/*
 * Shows the advert removal upsell page that ends onboarding, or a thank-you page when the
 * remove_ads purchase is already unlocked. The two buttons share one click handler. The primary
 * button opens the purchase screen in HomeActivity, or continues when already unlocked. The
 * secondary button asks for confirmation through a dialog whose buttons either open the purchase
 * or finish. Each path ends in finishOnboarding, which marks onboarding complete, refreshes data
 * collection and analytics, and closes the activity. Below the buttons, a text with two clickable
 * spans opens the terms and privacy pages.
 */
package uk.co.teldera.isubway.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class RemoveAdsDecisionFragment extends OnBoardingPage implements View.OnClickListener {

    private TextView titleView;
    private TextView bodyView;
    private TextView thirdTextView;
    private Button primaryButton;
    private Button secondaryButton;

    /**
     * Serves both dialog buttons and tells them apart by which. The negative button, labelled with
     * the rethink string, sends the user to the purchase screen; the positive button finishes
     * onboarding with adverts kept.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Bundle bundle;
            switch (which){
                case DialogInterface.BUTTON_NEGATIVE:
                    bundle = new Bundle();
                    // Both branches log the same Firebase event name and differ only in this
                    // bundle value.
                    bundle.putString("remove_ads_dialogue ", "do_this_now");
                    AnalyticsManager.logFirebaseEventBundle("Onboarding_RemoveAdverts_EnableAdverts", bundle);
                    AnalyticsManager.logEvent("Onboarding Remove Adverts Opt No Ads Pressed");
                    openRemoveAdsIap();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    bundle = new Bundle();
                    bundle.putString("remove_ads_dialogue ", "ok_thanks");
                    AnalyticsManager.logFirebaseEventBundle("Onboarding_RemoveAdverts_EnableAdverts", bundle);
                    AnalyticsManager.logEvent("Onboarding Remove Adverts Opt Ads Pressed");
                    finishOnboarding();
                    break;
            }
        }
    };

    @Override
    public void onPageDeselected() {

    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.logFlurryEventWithFlag("Onboarding Remove Adverts Decision Screen", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsManager.endFlurryTimedEvent("Onboarding Remove Adverts Decision Screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("DUMMY", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_remove_adverts_decision_fragment_layout, container, false);

        titleView = (TextView) root.findViewById(R.id.onboarding_remove_advert_title);
        bodyView = (TextView) root.findViewById(R.id.onboarding_remove_advert_text_one);
        thirdTextView = (TextView) root.findViewById(R.id.onboarding_remove_advert_text_three);

        primaryButton = (Button) root.findViewById(R.id.onboarding_remove_advert_button);
        secondaryButton = (Button) root.findViewById(R.id.onboarding_continue_button);

        // Both buttons use this fragment's onClick, which tells them apart by view id.
        secondaryButton.setOnClickListener(this);
        primaryButton.setOnClickListener(this);

        // Must run after the five views above are found, since it writes to all of them.
        updateTexts();

        // Joins the terms, "and" and privacy strings with spaces. The first span covers the terms
        // text from index 0, and the second covers the last privacy-length characters. For
        // example, "Terms", "and" and "Privacy" give 17 characters, with links over 0 to 5 and 10
        // to 17.
        SpannableString terms = new SpannableString(getString(R.string.about_item_terms) + " " + getString(R.string.onboarding_and) + " " + getString(R.string.about_privacy));
        terms.setSpan(createLinkSpan(getString(R.string.terms_link_external)), 0, getString(R.string.about_item_terms).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        terms.setSpan(createLinkSpan(getString(R.string.privacy_link)), terms.length() - getString(R.string.about_privacy).length(), terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView termsView = (TextView)root.findViewById(R.id.tutorial_terms_and_privacy);
        termsView.setText(terms);
        // LinkMovementMethod makes the ClickableSpans react to taps, and the transparent highlight
        // removes the coloured flash on tap.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setHighlightColor(Color.TRANSPARENT);

        try {
            // scaling hack for the large text on additional screen sizes
            Context context = SubwayApplication.getInstance().getApplicationContext();
            float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
            float density = context.getResources().getDisplayMetrics().density;
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

            // scaledDensity is density times the user's font scale, so the second test holds for
            // any scale above 1. For example, density 2.0 and scale 1.15 give 2.3, and the texts
            // drop to these fixed sp sizes.
            if (fontScale >= 1.3f || density < scaledDensity) {
                titleView.setTextSize(16);
                bodyView.setTextSize(13);
                thirdTextView.setTextSize(13);
                secondaryButton.setTextSize(11);
                primaryButton.setTextSize(11);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(getClass().getSimpleName(), "Error: " + e);
        }

        return root;
    }

    private void updateTexts() {
        // When the purchase is unlocked, only the primary button stays and it is relabelled as
        // continue. onClick recognises this state by that label.
        if (IabManager.getInstance().isUnlocked("remove_ads")) {
            // make sure the opt-out button is hidden
            titleView.setText(R.string.onboarding_remove_ads_thank_you);
            bodyView.setText(getString(R.string.onboarding_remove_ads_description_one_iap_purchased) + "\n\n" + getString(R.string.onboarding_remove_ads_description_two_iap_purchased));
            thirdTextView.setVisibility(View.GONE);
            primaryButton.setText(R.string.onboarding_updates_continue);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.onboarding_remove_ads_title);
            bodyView.setText(getString(R.string.onboarding_remove_ads_description_one) + "\n\n" + getString(R.string.onboarding_remove_ads_description_two));
            thirdTextView.setText(getString(R.string.onboarding_remove_ads_description_three));
            primaryButton.setText(R.string.onboarding_remove_ads_button);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.onboarding_dont_remove_ads_button);
            secondaryButton.setVisibility(View.VISIBLE);
        }
    }

    private ClickableSpan createLinkSpan(final String link) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLink(link);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The continue button does not finish onboarding directly; it first shows a confirmation
        // dialog handled by dialogListener.
        if (v.getId() == R.id.onboarding_continue_button) {
            AnalyticsManager.logEvent("Onboarding Continue Pressed");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.onboarding_opt_out_message))
                    .setPositiveButton(getString(R.string.onboarding_opt_out_continue), dialogListener)
                    .setNegativeButton(getString(R.string.onboarding_opt_out_rethink), dialogListener)
                    .show();
        }
        else if (v.getId() == R.id.onboarding_remove_advert_button) {

            // Compares the label with the string updateTexts sets in the unlocked state, so both
            // places must use the same resource.
            if (primaryButton.getText().equals(getString(R.string.onboarding_updates_continue))) {
                finishOnboarding();

            } else {
                AnalyticsManager.logEvent("Onboarding Remove Adverts Pressed");
                AnalyticsManager.logFirebaseEvent("Onboarding_RemoveAdverts_GoAdFree");

                openRemoveAdsIap();
            }
        }
    }
    private void openLink(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user clicking on the remove ads option means that we
     * close onboarding after opening the iap page, and therefore
     * the onboarding activity.
     */
    private void openRemoveAdsIap() {
        // The custom action and the extras name the remove_ads item and the origin for
        // HomeActivity. The intent is started before finishOnboarding because that call finishes
        // the activity getActivity returns.
        Intent iabIntent = new Intent(getActivity(), HomeActivity.class);
        iabIntent.setAction("uk.co.teldera.isubway.intent.action.IAB");
        final Bundle bundle = new Bundle();
        bundle.putString("bundleHighlightIAP", "remove_ads");
        bundle.putString("origin", "Onboarding");
        iabIntent.putExtras(bundle);
        startActivity(iabIntent);

        // close onboarding
        finishOnboarding();
    }

    private void finishOnboarding() {
        // This method is the shared end point for the dialog's positive button, the unlocked
        // continue button and openRemoveAdsIap.
        OnBoardingManager.getInstance().completeOnboarding(getActivity());

        Logger.debug("Onboarding", "Onboarding finished, data collection setup");
        // Runs after completion is recorded, so the data collection refresh and tag container
        // setup happen once onboarding counts as complete.
        SubwayApplication.getInstance().updateDataCollection();
        TagContainerManager.initProxama(SubwayApplication.getInstance(), 1);

        // excluded regions do not auto-enable full analytics
        if (!isExcludedRegion()) {
            AnalyticsManager.enableAnalytics(getActivity());
        }

        Activity activity = getActivity();
        // getActivity returns null when the fragment is detached; in that case this step does
        // nothing.
        if (activity != null) {
            activity.finish();
        }
    }
    private boolean isExcludedRegion() {
        return "newyork".equalsIgnoreCase("paris")
                || "newyork".equalsIgnoreCase("madrid")
                || "newyork".equalsIgnoreCase("mexico");
    }

    @Override
    public void onPageSettled() {
       // Reports this page to analytics each time the pager settles on it.
       AnalyticsManager.setActivityScreen(getActivity(), "OB - Ad Upsell");
    }
}
