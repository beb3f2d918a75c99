/*
 * Offers preset notification schedules (all day, weekdays, weekends) or a custom one. The radio
 * group is preselected from the alert label passed in the arguments, and the custom radio is
 * forced on when the "check" flag was set; tapping custom opens
 * NotificationCustomSettingsFragment. Done saves the chosen preset's days with the single time
 * All+Day, calls syncWithServer, logs the option and returns to line status. newInstance passes
 * its arguments to the view through two static fields, so every instance shares them.
 */
package uk.co.teldera.isubway.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.model.notification.LineNotificationManager;
import uk.co.teldera.newyorksub.R;

public class NotificationSettingsFragment extends BaseFragment {

    /**
     * Kept across Done clicks and set only when the checked label matches a known option; the
     * analytics event is skipped while it is null.
     */
    private String selectedOption;
    /**
     * Static and set only in newInstance when args is non-null, so an instance created without
     * arguments sees the values left by an earlier one.
     */
    private static String currentAlerts;
    private RadioButton customRadio;
    private static boolean fromCustomSettings;

    public static NotificationSettingsFragment newInstance(Bundle args) {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();

        if (args != null) {
            fragment.setArguments(args);

            // True when arriving from the custom screen's Cancel or home item, which put "check"
            // in the extras.
            fromCustomSettings = args.getBoolean("check", false);
            currentAlerts = args.getString("set_alerts", "");
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        root.setPadding(root.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), root.getPaddingEnd(), root.getPaddingBottom());
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.notification_options));
        }
        getHomeActivity().setDrawerIndicatorEnabled(false);

        final RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.radio_group);

        final RadioButton alwaysOnRadio = (RadioButton) root.findViewById(R.id.radio_button_247);

        final RadioButton weekdaysRadio = (RadioButton) root.findViewById(R.id.radio_button_weekdays);

        final RadioButton weekendsRadio = (RadioButton) root.findViewById(R.id.radio_button_weekends);

        customRadio = (RadioButton) root.findViewById(R.id.radio_button_custom);

        // The label is matched case-insensitively against the three preset strings; anything else
        // selects custom, and null leaves the radios as the layout defines them.
        if (currentAlerts != null) {
            if (currentAlerts.equalsIgnoreCase(getString(R.string.all_day_alerts))) {
                alwaysOnRadio.setChecked(true);
            } else if (currentAlerts.equalsIgnoreCase(getString(R.string.weekdays))) {
                weekdaysRadio.setChecked(true);
            } else if (currentAlerts.equalsIgnoreCase(getString(R.string.weekends))) {
                weekendsRadio.setChecked(true);
            } else {
                customRadio.setChecked(true);
            }
        }

        // Only opens the custom screen; that screen saves its own days and times in saveChanges.
        customRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getHomeActivity().showFragment("NotificationCustomSettingsFragment");

                AnalyticsManager.logFirebaseEvent("LineStatus_Notifications_Options_Custom");
            }
        });

        Button doneButton = (Button) root.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
                public void onClick(View v) {
                // Every preset stores the single time key All+Day alongside its list of day names.
                String[] anyTime = new String[1];
                anyTime[0] = "All+Day";

                int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();

                // -1 means no radio is checked. Then nothing is saved, but syncWithServer below
                // still runs.
                if (checkedRadioButtonId != -1) {
                    RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(checkedRadioButtonId);
                    String checkedRadioButtonText = checkedRadioButton.getText().toString();

                    if (checkedRadioButtonText.equalsIgnoreCase(getString(R.string.all_day))) {
                        selectedOption = "247";

                        String[] always = new String[7];
                        always[0] = "monday";
                        always[1] = "tuesday";
                        always[2] = "wednesday";
                        always[3] = "thursday";
                        always[4] = "friday";
                        always[5] = "saturday";
                        always[6] = "sunday";

                        LineNotificationManager.getInstance().saveDaysAndTimes(always, anyTime);
                    } else if (checkedRadioButtonText.equalsIgnoreCase(getString(R.string.weekdays))) {
                        selectedOption = "Weekdays";

                        String[] weekdays = new String[5];
                        weekdays[0] = "monday";
                        weekdays[1] = "tuesday";
                        weekdays[2] = "wednesday";
                        weekdays[3] = "thursday";
                        weekdays[4] = "friday";

                        LineNotificationManager.getInstance().saveDaysAndTimes(weekdays, anyTime);
                    } else if (checkedRadioButtonText.equalsIgnoreCase(getString(R.string.weekends))) {
                        selectedOption = "Weekend";

                        String[] weekend = new String[2];
                        weekend[0] = "saturday";
                        weekend[1] = "sunday";

                        LineNotificationManager.getInstance().saveDaysAndTimes(weekend, anyTime);
                    } else if (checkedRadioButtonText.equalsIgnoreCase(getString(R.string.custom))) {
                        selectedOption = "Custom";
                    }
                }

                // Runs on every Done, whichever option is checked and whether or not anything was
                // saved above.
                LineNotificationManager.getInstance().syncWithServer();

                if (selectedOption != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("option", selectedOption);

                    AnalyticsManager.logFirebaseEventBundle("LineStatus_Notifications_Options_Done", bundle);
                }

                getHomeActivity().showFragment("LineStatusFragment");
            }
        });

        Button cancelButton = (Button) root.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getHomeActivity().showFragment("LineStatusFragment");

                AnalyticsManager.logFirebaseEvent("LineStatus_Notifications_Options_Cancel");
            }
        });
        ConsumerFlowHelper.markNotificationSettingsViewed(getContext());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AnalyticsManager.logFlurryEventWithFlag("Menu - Service Status - Notification Options", true);
        Bundle params = new Bundle();
        params.putString("is_forced", "false");
        AnalyticsManager.logFirebaseEventWithLog("LineStatus_Notifications_Options", params);
        AnalyticsManager.setFragmentScreen(this, "Menu - Service Status - Notification Options");
        // onResume runs after onCreateView, so this overrides the label-based selection made
        // there.
        if (fromCustomSettings) {
            customRadio.setChecked(true);
        }
    }

    @Override
    public boolean isIndexable() {
        // Each call also triggers selectMapScreen, which shows the line status fragment, before
        // returning true.
        selectMapScreen();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

            // Cleared so the custom radio is not forced again when the screen resumes without
            // having been opened with the flag.
            fromCustomSettings = false;
    }

    @Override
    public void selectMapScreen() {
        getHomeActivity().showFragment("LineStatusFragment");
    }

    @Override
    protected String getIndexName() {
        return null;
    }

    @Override
    protected String getScreenPath() {
        return null;
    }
}
