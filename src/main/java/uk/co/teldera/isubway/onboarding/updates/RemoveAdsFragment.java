/*
 * Shows the remove-ads decision page, which is the last pager page while ads are not removed. The
 * remove-ads button goes straight to the purchase path. The continue-with-ads button first asks
 * for confirmation in an alert whose two buttons either finish onboarding or start the purchase.
 * Starting the purchase opens HomeActivity with an in-app-billing action and then finishes
 * onboarding as well; finishing saves the config version, updates data collection and closes the
 * hosting activity. Title, text and button labels switch to a thank-you version when remove_ads is
 * already unlocked.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.newyorksub.R;

public class RemoveAdsFragment extends OnboardingUpdatesFragment implements View.OnClickListener {

    private TextView titleView;
    private TextView descriptionView;
    private TextView thirdDescriptionView;
    private Button removeAdsButton;
    private Button continueButton;

    // Listener for the opt out of ads alert that is displayed if the user presses the
    // 'continue with ads' button.
    DialogInterface.OnClickListener optOutListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    AnalyticsManager.logEvent(
                            "Onboarding Updates - Remove Adverts Opt Ads Pressed"
                    );
                    finishOnboarding();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    AnalyticsManager.logEvent(
                            "Onboarding Updates - Remove Adverts Opt No Ads Pressed"
                    );
                    startIapPurchase();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Ended under the same name in onPause, so both strings must match.
        AnalyticsManager.logFlurryEventWithFlag(
                "Onboarding Updates - Remove Adverts Decision Screen",
                true
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsManager.endFlurryTimedEvent("Onboarding Updates - Remove Adverts Decision Screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.onboarding_remove_adverts_decision_fragment_layout,
                container,
                false
        );

        titleView = v.findViewById(R.id.onboarding_remove_advert_title);
        descriptionView = v.findViewById(R.id.onboarding_remove_advert_text_one);
        thirdDescriptionView = v.findViewById(R.id.onboarding_remove_advert_text_three);
        removeAdsButton = v.findViewById(R.id.onboarding_remove_advert_button);
        continueButton = v.findViewById(R.id.onboarding_continue_button);

        continueButton.setOnClickListener(this);
        removeAdsButton.setOnClickListener(this);
        // Must run after the views are found, since both branches write to all five of them.
        updateContent();

        // Create the 'terms and conditions' and 'privacy' copy for this page.
        SpannableString termsAndPrivacy = new SpannableString(
                getString(R.string.about_item_terms) +
                        " " +
                        getString(R.string.onboarding_and) +
                        " " +
                        getString(R.string.about_privacy)
        );

        // Example: with terms, joiner and privacy strings of lengths 5, 3 and 7 the full text is
        // 5+1+3+1+7 = 17 characters, so the terms span covers 0 to 5 and the privacy span covers
        // 10 to 17.
        termsAndPrivacy.setSpan(
                createLinkSpan(getString(R.string.terms_link_external)),
                0,
                getString(R.string.about_item_terms).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        termsAndPrivacy.setSpan(
                createLinkSpan(getString(R.string.privacy_link)),
                termsAndPrivacy.length() - getString(R.string.about_privacy).length(),
                termsAndPrivacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        TextView termsAndPrivacyView = v.findViewById(R.id.tutorial_terms_and_privacy);
        termsAndPrivacyView.setText(termsAndPrivacy);
        // LinkMovementMethod routes taps to the ClickableSpans, without which the links would not
        // respond; the transparent highlight stops a tapped span from being tinted.
        termsAndPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndPrivacyView.setHighlightColor(Color.TRANSPARENT);

        return v;
    }

    private void updateContent() {
        // If the user has already removed the ads change the copy to express thanks.
        if (IabManager.getInstance().isUnlocked("remove_ads")) {
            titleView.setText(R.string.onboarding_remove_ads_thank_you);
            // In this state the remove-ads button is relabelled as continue, but onClick goes by
            // view id, so tapping it still runs startIapPurchase, which opens HomeActivity and
            // finishes onboarding.
            descriptionView.setText(getString(R.string.onboarding_remove_ads_description_one_iap_purchased) + "\n\n" + getString(R.string.onboarding_remove_ads_description_two_iap_purchased));
            thirdDescriptionView.setVisibility(View.GONE);
            removeAdsButton.setText(R.string.onboarding_updates_continue);
            removeAdsButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.onboarding_remove_ads_title);
            descriptionView.setText(getString(R.string.onboarding_remove_ads_description_one) + "\n\n" + getString(R.string.onboarding_remove_ads_description_two));
            // Only this branch sets the third text; the unlocked branch hides that view instead.
            thirdDescriptionView.setText(getString(R.string.onboarding_remove_ads_description_three));
            removeAdsButton.setText(R.string.onboarding_remove_ads_button);
            removeAdsButton.setVisibility(View.VISIBLE);
            continueButton.setText(R.string.onboarding_dont_remove_ads_button);
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each span opens its own URL and adds an underline on top of the default link styling.
     */
    private ClickableSpan createLinkSpan(final String url) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(url);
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
        // If the user responds with 'continue with ads' present them with an alert allowing them
        // to take another action.
        if (v.getId() == R.id.onboarding_continue_button) {
            // The alert uses optOutListener for both buttons, so the choice is resolved there by
            // button index.
            AnalyticsManager.logEvent(
                    "Onboarding Updates - Continue Pressed"
            );

            AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
            dBuilder
                    .setMessage(getString(R.string.onboarding_opt_out_message))
                    .setPositiveButton(getString(R.string.onboarding_opt_out_continue), optOutListener)
                    .setNegativeButton(getString(R.string.onboarding_opt_out_rethink), optOutListener)
                    .show();
        } else
            // User has chosen to remove the ads so start the in-app purchase.
            if (v.getId() == R.id.onboarding_remove_advert_button) {
                AnalyticsManager.logEvent(
                        "Onboarding Updates - Remove Adverts Pressed"
                );
                startIapPurchase();
            }
    }

    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startIapPurchase() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        // HomeActivity receives this action with remove_ads named under bundleHighlightIAP and the
        // origin set to Onboarding.
        intent.setAction("uk.co.teldera.isubway.intent.action.IAB");
        Bundle bundle = new Bundle();
        bundle.putString("bundleHighlightIAP", "remove_ads");
        bundle.putString("origin", "Onboarding");
        intent.putExtras(bundle);
        startActivity(intent);
        // Onboarding finishes straight after the purchase screen is launched, so the version is
        // saved whether or not a purchase follows.
        finishOnboarding();
    }

    private void finishOnboarding() {
        // Saving first means isUpdateAvailable reports false for this config version from now on.
        OnboardingUpdatesManager.getInstance().saveVersion();
        SubwayApplication.getInstance().updateDataCollection();
        Activity activity = getActivity();
        // getActivity() returns null once the fragment is detached, in which case the finish is
        // skipped.
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onPageSelected() {
        // When this page is selected hide the pager's continue button and show the
        // page indicator.
        Button continueButton = getActivity().findViewById(R.id.onboarding_updates_continue_button);
        View pageIndicator = getActivity().findViewById(R.id.page_indicator_container);
        continueButton.setVisibility(View.GONE);
        pageIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageDeselected() {
    }
}
