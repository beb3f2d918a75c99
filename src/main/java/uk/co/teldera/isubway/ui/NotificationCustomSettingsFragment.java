/*
 * Lets the user choose custom days and times for line-status notifications. onCreate copies the
 * saved days and times from LineNotificationManager into editable lists. The day circles and time
 * checkboxes start from those lists, and their listeners (onPress for days, toggleTime for times)
 * add or remove entries and then recheck whether Done may be used. Done runs saveChanges, which
 * writes and syncs only when both lists are non-empty and differ from what is saved, then shows
 * the line status screen. Cancel and the toolbar home item go back to the notification settings
 * screen without saving the lists.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.notification.LineNotificationManager;
import uk.co.teldera.isubway.ui.view.CircleButton;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class NotificationCustomSettingsFragment extends BaseFragment implements CircleButton.OnPressListener {

	/**
	 * Working copies of the saved day names and time keys. Every edit on this screen changes only
	 * these lists, and nothing reaches LineNotificationManager until saveChanges runs.
	 */
	private List<String> days;
	private List<String> times;

	/**
	 * Assigned in onCreateView only after setupCheckBoxes has run, so it is still null while the
	 * saved checkbox state is first applied; updateDoneButton dereferences it.
	 */
	private Button doneButton;
	/**
	 * These box fields are shared by setupCheckBoxes, disableIndividualTimes and
	 * enableIndividualTimes; the early-morning and late-evening boxes sit in rows that
	 * setupCheckBoxes hides.
	 */
	private CheckBox earlyMorningBox;
	private CheckBox rushAmBox;
	private CheckBox middayBox;
	private CheckBox rushPmBox;
	private CheckBox lateEveningBox;

	public static NotificationCustomSettingsFragment newInstance(Bundle args) {
		NotificationCustomSettingsFragment fragment = new NotificationCustomSettingsFragment();

		// With null args the fragment keeps no arguments at all, rather than getting an empty
		// bundle.
		if (args != null) {
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Wrapped in ArrayList because Arrays.asList returns a fixed-size view, and toggleTime and
		// onPress add and remove entries; calling add or remove on that view would throw
		// UnsupportedOperationException.
		days = new ArrayList<>(Arrays.asList(LineNotificationManager.getInstance().getSavedDays()));
		times = new ArrayList<>(Arrays.asList(LineNotificationManager.getInstance().getSavedTimes()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_notification_custom_settings, container, false);
        // Top padding equals the toolbar height, so the content begins below the toolbar instead
        // of under it.
        root.setPadding(root.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), root.getPaddingEnd(), root.getPaddingBottom());
		getActivity().setTitle(getString(R.string.notification_options));

		// Both setup calls read days and times, which onCreate filled before this view is created.
		setupDayCircles(root);
		setupCheckBoxes(root);

		doneButton = (Button) root.findViewById(R.id.done_button);

		Button cancelButton = (Button) root.findViewById(R.id.cancel_button);

		// Both sides are the same literal, so the three separators are always shown.
		if ("newyork".equalsIgnoreCase("newyork")) {
			View rushAmSeparator = root.findViewById(R.id.rush_am_separator);
			View middaySeparator = root.findViewById(R.id.midday_separator);
			View rushPmSeparator = root.findViewById(R.id.rush_pm_separator);

			rushAmSeparator.setVisibility(View.VISIBLE);
			middaySeparator.setVisibility(View.VISIBLE);
			rushPmSeparator.setVisibility(View.VISIBLE);
		}

		// "check" is the key that NotificationSettingsFragment.newInstance reads into
		// fromCustomSettings, which makes that screen select its custom radio in onResume.
		final Bundle extras = new Bundle();

        extras.putBoolean("check", true);

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation happens even when saveChanges writes nothing because a list is empty
				// or unchanged.
				saveChanges();
				getHomeActivity().showFragment("LineStatusFragment");
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsManager.logFirebaseEvent("LineStatus_Notifications_Custom_Cancel");
				// The edited lists are dropped here; the saved days and times stay as they were.
				getHomeActivity().showFragment("NotificationSettings", extras);
			}
		});

		return root;
	}

	private void setupDayCircles(View root) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		// The circles are square and sized from the shorter side: a 1080x1920 portrait screen
		// gives 1080/8 = 135 px, and a 1920x1080 landscape screen switches to the height, 1080/8 =
		// 135 px. circleHeight is the value passed on.
		int circleWidth = (size.x / 8);
		int circleHeight = circleWidth;

		if (size.y < size.x) {
			circleHeight = (size.y / 8);
		}

		// The lower-case day keys must match those in the saved days, which is also the form
		// NotificationSettingsFragment saves for its presets.
		addDayCircle(root, R.id.circle_monday, "monday", getString(R.string.monday_abv), circleHeight);
		addDayCircle(root, R.id.circle_tuesday, "tuesday", getString(R.string.tuesday_abv), circleHeight);
		addDayCircle(root, R.id.circle_wednesday, "wednesday", getString(R.string.wednesday_abv), circleHeight);
		addDayCircle(root, R.id.circle_thursday, "thursday", getString(R.string.thursday_abv), circleHeight);
		addDayCircle(root, R.id.circle_friday, "friday", getString(R.string.friday_abv), circleHeight);
		addDayCircle(root, R.id.circle_saturday, "saturday", getString(R.string.saturday_abv), circleHeight);
		addDayCircle(root, R.id.circle_sunday, "sunday", getString(R.string.sunday_abv), circleHeight);

	}

	private void setupCheckBoxes(View root) {
		earlyMorningBox = (CheckBox) root.findViewById(R.id.early_morning_checkbox);
		rushAmBox = (CheckBox) root.findViewById(R.id.rush_am_checkbox);
		middayBox = (CheckBox) root.findViewById(R.id.midday_checkbox);
		rushPmBox = (CheckBox) root.findViewById(R.id.rush_pm_checkbox);
		lateEveningBox = (CheckBox) root.findViewById(R.id.late_evening_checkbox);
		Switch allDayBox = (Switch) root.findViewById(R.id.all_day_checkbox);

		// "All+Day" overrides the individual times. disableIndividualTimes runs here before any
		// listener is attached, so unchecking the boxes does not remove entries from times.
		if (times.contains("All+Day")) {
			allDayBox.setChecked(true);
			disableIndividualTimes();
		} else {
			allDayBox.setChecked(false);

			// The literal comparison is always true, so the early and late rows are hidden and
			// only the Morning+Rush, Midday and Afternoon+Rush keys are read.
			if ("newyork".equals("newyork")) {
				root.findViewById(R.id.early_morning_layout).setVisibility(View.GONE);
				root.findViewById(R.id.late_evening_layout).setVisibility(View.GONE);

				if (times.contains("Morning+Rush")) {
					rushAmBox.setChecked(true);
				} else {
					rushAmBox.setChecked(false);
				}

				if (times.contains("Midday")) {
					middayBox.setChecked(true);
				} else {
					middayBox.setChecked(false);
				}

				if (times.contains("Afternoon+Rush")) {
					rushPmBox.setChecked(true);
				} else {
					rushPmBox.setChecked(false);
				}
			} else {
				if (times.contains("Early+Morning")) {
					earlyMorningBox.setChecked(true);
				} else {
					earlyMorningBox.setChecked(false);
				}

				if (times.contains("Rush+Hour+AM")) {
					rushAmBox.setChecked(true);
				} else {
					rushAmBox.setChecked(false);
				}

				if (times.contains("Midday")) {
					middayBox.setChecked(true);
				} else {
					middayBox.setChecked(false);
				}

				if (times.contains("Rush+Hour+PM")) {
					rushPmBox.setChecked(true);
				} else {
					rushPmBox.setChecked(false);
				}

				if (times.contains("Late+Evening")) {
					lateEveningBox.setChecked(true);
				} else {
					lateEveningBox.setChecked(false);
				}
			}
		}

		// Listeners are attached only after the saved states are applied. Otherwise each
		// setChecked above would call toggleTime and then updateDoneButton while doneButton is
		// still null.
		if ("newyork".equals("newyork")) {
			root.findViewById(R.id.early_morning_layout).setVisibility(View.GONE);
			root.findViewById(R.id.late_evening_layout).setVisibility(View.GONE);

			// The keys sent here (Morning+Rush, Afternoon+Rush) differ from the Rush+Hour keys in
			// the else branch, so the saved times must use the same form.
			rushAmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Morning+Rush", isChecked);
				}
			});

			middayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Midday", isChecked);
				}
			});

			rushPmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Afternoon+Rush", isChecked);
				}
			});
		} else {
			earlyMorningBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Early+Morning", isChecked);
				}
			});

			rushAmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Rush+Hour+AM", isChecked);
				}
			});

			middayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Midday", isChecked);
				}
			});

			rushPmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Rush+Hour+PM", isChecked);
				}
			});

			lateEveningBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					toggleTime("Late+Evening", isChecked);
				}
			});
		}

		// The order matters. toggleTime adds All+Day first, then disableIndividualTimes unchecks
		// the other boxes, whose listeners remove their keys. For example, [Midday, Morning+Rush]
		// becomes [Midday, Morning+Rush, All+Day] and then [All+Day], so Done stays enabled.
		// Switching it off removes All+Day and only re-enables the boxes, leaving times empty and
		// Done disabled until a box is checked.
		allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				toggleTime("All+Day", isChecked);

				if (isChecked) {
					disableIndividualTimes();
				} else {
					enableIndividualTimes();
				}
			}
		});
	}

	/**
	 * Only the rush AM, midday and rush PM boxes are cleared and disabled, because comparing two
	 * different literals is false.
	 */
	private void disableIndividualTimes() {
		rushAmBox.setChecked(false);
		middayBox.setChecked(false);
		rushPmBox.setChecked(false);

		if ("newyork".equals("tubemap")) {
			earlyMorningBox.setChecked(false);
			lateEveningBox.setChecked(false);

			earlyMorningBox.setEnabled(false);
			lateEveningBox.setEnabled(false);
		}

		rushAmBox.setEnabled(false);
		middayBox.setEnabled(false);
		rushPmBox.setEnabled(false);
	}

	private void enableIndividualTimes() {
		rushAmBox.setEnabled(true);
		middayBox.setEnabled(true);
		rushPmBox.setEnabled(true);

		if ("newyork".equals("tubemap")) {
			earlyMorningBox.setEnabled(true);
			lateEveningBox.setEnabled(true);
		}
	}

	/**
	 * Adds only when the key is absent and removes only when it is present, so repeated events
	 * never create duplicates. Checking Midday twice leaves one entry, and unchecking an absent
	 * key changes nothing.
	 */
	private void toggleTime(String time, boolean isChecked) {
		Logger.debug("NotificationCustomSettingsFragment", "toggleTime " + time + ", " + isChecked);

		if (times.contains(time) && !isChecked) {
			times.remove(time);

			Logger.debug("NotificationCustomSettingsFragment", "toggleTime remove");
		} else if (!times.contains(time) && isChecked) {
			times.add(time);

			Logger.debug("NotificationCustomSettingsFragment", "toggleTime add");
		}

		updateDoneButton();
	}

	private void updateDoneButton() {
		// Done is usable only with at least one day and one time. Alpha 125 out of 255 shows it at
		// about half opacity while it is disabled.
		if (times.size() == 0 || days.size() == 0) {
			doneButton.getBackground().setAlpha(125);
			doneButton.setEnabled(false);
		} else {
			doneButton.getBackground().setAlpha(255);
			doneButton.setEnabled(true);
		}
	}

	/**
	 * Each circle starts selected when its day is in days and is sized height by height. The day
	 * name passed to setId is the id that onPress later matches against days.
	 */
	private void addDayCircle(View v, int viewId, String day, String text, int height) {
		CircleButton circleButton = (CircleButton) v.findViewById(viewId);

		if (days.contains(day)) {
			circleButton.setSelected(true);
		} else {
			circleButton.setSelected(false);
		}

		circleButton.setTextSize(18);
		circleButton.setText(text);
		circleButton.setId(day);
		circleButton.setLayoutParams(new LinearLayout.LayoutParams(height, height));
		circleButton.setOnPressListener(this);
	}

	private void saveChanges() {
		Logger.debug("NotificationCustomSettingsFragment", "commit days[" + days.size() + "] times[" + times.size() + "]");
		Logger.info("NotificationCustomSettingsFragment", times.toString());

		// With either list empty nothing is written; Done is normally disabled in that state
		// anyway.
		if (days.size() > 0 && times.size() > 0) {
			String[] stringDays = new String[days.size()];
			days.toArray(stringDays);

			String[] stringTimes = new String[times.size()];
			times.toArray(stringTimes);

			String[] currentDays = LineNotificationManager.getInstance().getSavedDays();
			String[] currentTimes = LineNotificationManager.getInstance().getSavedTimes();

			// Only sync when the selection differs from what is already saved
			boolean changes = false;

			// The comparison depends on order. Saved [Midday, Morning+Rush] against the working
			// list [Morning+Rush, Midday] differs at index 0, so changes becomes true and the same
			// set is saved and synced again. New entries are always appended at the end.
			if (stringTimes.length != currentTimes.length) {
				changes = true;
			} else {
				for (int i = 0; i < stringTimes.length; i++) {
					if (!stringTimes[i].equals(currentTimes[i])) {
						changes = true;
						break;
					}
				}
			}

			if (stringDays.length != currentDays.length) {
				changes = true;
			} else {
				for (int i = 0; i < stringDays.length; i++) {
					if (!stringDays[i].equals(currentDays[i])) {
						changes = true;
						break;
					}
				}
			}

			if (changes) {
				Logger.info("NotificationCustomSettingsFragment", "changes noticed so syncing");

				LineNotificationManager.getInstance().saveDaysAndTimes(stringDays, stringTimes);
				LineNotificationManager.getInstance().syncWithServer();
			} else {
				Logger.info("NotificationCustomSettingsFragment", "no changes noticed so not syncing");
			}
		}
	}

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onOptionsItemSelected(MenuItem item) {
        // super runs first, and its result is returned even when the home item is handled below.
        boolean result = super.onOptionsItemSelected(item);

        Bundle extras = new Bundle();

        extras.putBoolean("check", true);

        switch (item.getItemId()) {
            case android.R.id.home:
                getHomeActivity().showFragment("NotificationSettings",extras);
                break;
        }
        return result;
    }

    @Override
    public void selectMapScreen() {
        // Unlike Cancel and the home item, this passes no "check" flag, so the settings screen
        // does not force its custom radio.
        getHomeActivity().showFragment("NotificationSettings");
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.logFlurryEventWithFlag("Notification Settings Screen", true);

        AnalyticsManager.setFragmentScreen(this, "Menu - Service Status - Notification Options");

        if (getActivity() != null) {
			// Locks the screen to portrait for as long as this fragment is shown.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        // Ends the timed event that onResume started under the same name.
        AnalyticsManager.endFlurryTimedEvent("Notification Settings Screen");

        super.onPause();
    }


	@Override
	public void onPress(String id, boolean pressed) {
		Logger.debug("NotificationCustomSettingsFragment", "onPressed " + id + ", " + pressed);

		// Keeps days free of duplicates in the same way toggleTime does for times: a press adds a
		// missing day, a release removes a present one, and any other combination changes nothing.
		if (days.contains(id) && !pressed) {
			days.remove(id);

			Logger.debug("NotificationCustomSettingsFragment", "onPressed remove");
		} else if (!days.contains(id) && pressed) {
			days.add(id);

			Logger.debug("NotificationCustomSettingsFragment", "onPressed add");
		}

		updateDoneButton();
	}

	@Override
	protected String getIndexName() {
		return "Notification Settings Screen";
	}

	@Override
	protected String getScreenPath() {
		return "NotificationCustomSettingsFragment";
	}
}
