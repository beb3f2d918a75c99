/*
 * Shows one 'what's new' page that asks the user to accept or decline analytics. Either answer
 * updates analytics collection. The pager then jumps to its last page when ads are not removed;
 * otherwise the config version is saved and the activity closed. Until a button is pressed, the
 * fragment's touch listener on the shared pager swallows touches, so the user cannot swipe past
 * the page. The terms and privacy links are shown only when remove_ads is unlocked.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.newyorksub.R;

public class WhatsNewFragment extends OnboardingUpdatesFragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static String textKey = "whatsNewScreenText";
    private static String imageKey = "whatsNewScreenImage";
    private String screenId;
    private ViewPager pager;

    /**
     * Stays false until either button is tapped; the pager touch listener reads it to decide
     * whether swiping is allowed.
     */
    private Boolean actionTaken = false;

    public static WhatsNewFragment newInstance(String text, String imageName) {
        WhatsNewFragment f = new WhatsNewFragment();

        // Supply the screen text and image as arguments.
        Bundle args = new Bundle();
        args.putString(textKey, text);
        args.putString(imageKey, imageName);
        f.setArguments(args);

        return f;
    }

    public static WhatsNewFragment newInstance(JSONObject json) {
        // Maps the config entry's screenText and screenImage fields onto the two arguments.
        return newInstance(json.optString("screenText"), json.optString("screenImage"));
    }

    @SuppressLint ("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_updates_whats_new_fragment, container, false);
        TextView whatsNewText = view.findViewById(R.id.whats_new_text);
        Button acceptButton = view.findViewById(R.id.whats_new_accept_button);
        Button declineButton = view.findViewById(R.id.whats_new_decline_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager move inside onDecision is programmatic, so the touch listener does not
                // block it even though actionTaken is set afterwards.
                onDecision(true);
                actionTaken = true;
                AnalyticsManager.logEvent(
                        "Onboarding Updates Crash/Analytics - Accept Pressed"
                );
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.logEvent(
                        "Onboarding Updates Crash/Analytics - Decline Pressed"
                );
                onDecision(false);
                actionTaken = true;
            }
        });

        if (getArguments() != null) {
            screenId = getArguments().getString(textKey);
            // The screen text argument acts as an id here: only the value screen_1 sets the
            // analytics description, and any other value leaves the text view as the layout
            // defines it.
            if (Objects.equals(screenId, "screen_1")) {
                whatsNewText.setText(R.string.onboarding_analytics_description);
            }
        }

        SpannableString termsAndPrivacy = new SpannableString(
                getString(R.string.about_item_terms) +
                        " " +
                        getString(R.string.onboarding_and) +
                        " " +
                        getString(R.string.about_privacy)
        );

        // Same layout as on the remove-ads page: terms occupy the start of the text, privacy the
        // last privacy-length characters, with the joiner between them.
        termsAndPrivacy.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openUrl(getString(R.string.terms_link_external));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                },
                0,
                getString(R.string.about_item_terms).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        termsAndPrivacy.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openUrl(getString(R.string.privacy_link));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                },
                termsAndPrivacy.length() - getString(R.string.about_privacy).length(),
                termsAndPrivacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        TextView termsAndPrivacyView = view.findViewById(R.id.onboarding_updates_terms_and_privacy);
        termsAndPrivacyView.setText(termsAndPrivacy);
        termsAndPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndPrivacyView.setHighlightColor(Color.TRANSPARENT);
        RelativeLayout termsAndPrivacyLayout = view.findViewById(R.id.onboarding_updates_terms_and_privacy_layout);
        // Made visible and then hidden again unless remove_ads is unlocked, so the links appear
        // only once ads are removed.
        termsAndPrivacyLayout.setVisibility(View.VISIBLE);
        if (!IabManager.getInstance().isUnlocked("remove_ads")) {
            termsAndPrivacyLayout.setVisibility(View.GONE);
        }

        pager = getActivity().findViewById(R.id.onboarding_pager);
        // A View holds one touch listener, so each WhatsNewFragment replaces the previous one and
        // the most recently created page's actionTaken decides. Returning true consumes the touch
        // before ViewPager sees it, which blocks swiping.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (actionTaken) {
                    return false;
                }

                return true;
            }
        });

        return view;
    }

    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onDecision(Boolean accept) {
        if (accept) {
            AnalyticsManager.enableAnalytics(getActivity());
        } else {
            AnalyticsManager.disableAnalytics(getActivity());
        }

        if (!IabManager.getInstance().isUnlocked("remove_ads")) {
            // Example: with two config screens and ads not removed the list is WHATS_NEW,
            // WHATS_NEW, REMOVE_ADS, so this scrolls smoothly to index 2.
            pager.setCurrentItem(OnboardingUpdatesManager.getInstance().getScreenTypes().size() - 1, true);
        } else {
            // With ads removed the flow ends here instead: the version is saved and the activity
            // closed.
            OnboardingUpdatesManager.getInstance().saveVersion();
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageDeselected() {
    }

    @Override
    public void onPageSelected() {
    }
}
