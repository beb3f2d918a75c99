/*
 * Runs the route-planner screen, where the user picks an origin and a destination and, when the
 * network has time zones, a service period; it then replaces itself with
 * RoutePlannerSelectFragment. Stations come from SearchActivity results, from fragment arguments
 * (applied once, guarded by a runOnce flag), or from the device's last known location through a
 * GoogleApiClient. The fields fromLocation, toLocation and timeZoneIndex are mirrored into the
 * static RoutePlannerState, so a later instance can restore them in onCreateView and onResume.
 * calculate checks the inputs before calculateRoute swaps fragments.
 */
package uk.co.teldera.isubway.ui;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.CurrentLocation;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.datamanager.ServiceTimeZone;
import uk.co.teldera.isubway.playservices.PlayServicesChecker;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Acts as its own click listener for both station fields and the time-zone holder, as the checked
 * listener for the two-zone switch, and as the Play services callback that receives the current
 * location.
 */
public class RoutePlannerFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final String TAG = "RoutePlannerFragment";

	private View snackBarLayout;
	private CardView routeCard;
	private TextView fromStation;
	private TextView toStation;
	/**
	 * Supplies station names, time zones and station ids. On tubemap builds selectTimezone
	 * replaces it with the graph for the chosen position, so later lookups use that graph.
	 */
	private RouteGraph dataManager;
	/**
	 * These fields outlive the view, so onCreateView and onResume can push them back into freshly
	 * created text views.
	 */
	private SearchableLocation fromLocation;
	private SearchableLocation toLocation;
	/**
	 * Holds a ServiceTimeZone flags value, not an array position; -1 means unset.
	 * selectedTimezoneIndex maps flags back to a position.
	 */
	private int timeZoneIndex = -1;
	private TextView timeZoneText;

	/**
	 * Set through setCalculateOnStart, read in onStart and reset in onPause, so it triggers at
	 * most the next start.
	 */
	private boolean calculateOnStart = false;
	private FloatingActionButton calculateFab;
	/**
	 * True when the station came from fragment arguments; selectMapScreen then opens
	 * StationInfoHoldFragment instead of the default map screen.
	 */
	private boolean fromStationPreset = false;
	private boolean toStationPreset = false;
	private Switch timezoneSwitch;
	private TextView nightSwitchText;
	private TextView timezoneNightInfo;
	private GoogleApiClient apiClient;
	/**
	 * Holds the arguments bundle; showPendingAlert reads its mxd_title and mxd_body and nulls it
	 * after showing the dialog.
	 */
	private Bundle pendingAlert;

	/**
	 * Starts the reveal after the first layout pass, when sizes are known, and then unregisters
	 * itself so later layouts do not replay it.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (getView() != null) {
				animateReveal();
				getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		}
	};

	public RoutePlannerFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getHomeActivity().setSelectedItem(R.id.drawer_plan_route);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View rootView = inflater.inflate(R.layout.planner_activity_layout, container, false);

		// Apply padding for larger toolbar height
		int paddingTop = getHomeActivity().getToolbar().getHeight();
		// The toolbar height is used as top padding so content starts below the toolbar; before
		// layout this height can still be 0.
		rootView.setPadding(rootView.getPaddingStart(), paddingTop, rootView.getPaddingEnd(), rootView.getPaddingBottom());
		// If top insets are not yet applied, then set padding on update
		if (getHomeActivity().getToolbar().getHeight() == 0) {
			// Re-applies the top padding whenever the toolbar height changes. Any exception is
			// printed and ignored, and the padding stays as it was.
			getHomeActivity().addInsetListener(new HomeActivity.InsetListener() {
				@Override
				public void onTopInsetChanged(int insetHeight) {

				}

				@Override
				public void onHeightChanged(int newToolbarHeight) {
					try {
						rootView.setPadding(
								rootView.getPaddingStart(),
								getHomeActivity().getToolbar().getHeight(),
								rootView.getPaddingEnd(),
								rootView.getPaddingBottom());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		dataManager = DataManager.getCurrentGraph();
		if (getActivity() != null) {
			getActivity().setTitle(getString(R.string.route_planner_title));
		}

		getHomeActivity().setDrawerIndicatorEnabled(true);

		snackBarLayout = rootView.findViewById(R.id.snack_bar_layout);
		routeCard = (CardView)rootView.findViewById(R.id.route_card);
		fromStation = (TextView) rootView.findViewById(R.id.fromStation);
		toStation = (TextView) rootView.findViewById(R.id.toStation);

		RelativeLayout plannerView = (RelativeLayout) rootView.findViewById(R.id.route_planner_view);
		// Turns on CHANGING transitions, so children also animate when their bounds change, not
		// only when they appear or disappear.
		plannerView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

		final ImageButton switchBtn = (ImageButton) rootView.findViewById(R.id.switch_button);

		if ("newyork".equalsIgnoreCase("newyork")) {
			Drawable drawable = Utils.getTintedDrawable(R.drawable.ic_switch, R.color.white);
			switchBtn.setImageDrawable(drawable);
		}

		// The swap button passes itself in, so the swap can rotate it.
		switchBtn.setOnClickListener(switchView -> swapStations(switchBtn, switchView));

		Drawable drawable = Utils.getTintedDrawable(R.drawable.ic_action_accept, R.color.white);
		calculateFab = (FloatingActionButton) rootView.findViewById(R.id.calculate_fab);
		calculateFab.setImageDrawable(drawable);
		calculateFab.setOnClickListener(view -> onCalculateClick(view));

		setHints();

		fromStation.setOnClickListener(this);
		toStation.setOnClickListener(this);

		// Set up from / to selected stations on resume
		if (fromLocation != null) {
			// setFromLocation and setToLocation also write non-null values back into
			// RoutePlannerState now that the text views exist.
			setFromLocation(fromLocation);
		}
		if (toLocation != null) {
			setToLocation(toLocation);
		}

		if (ConfigManager.hasTimeZones()) {
			LinearLayout timezoneManager = rootView.findViewById(R.id.timeZoneHolder);
			timezoneManager.setVisibility(View.VISIBLE);
			// selectedIndex is static and outlives this fragment. The first time, it falls back to
			// the graph's default id and records it for later instances.
			if (RoutePlannerState.selectedIndex != -1) {
				timeZoneIndex = RoutePlannerState.selectedIndex;
			} else {
				timeZoneIndex = dataManager.getDefaultTimezoneId();
				RoutePlannerState.selectedIndex = timeZoneIndex;
			}
			timeZoneText = (TextView) rootView.findViewById(R.id.timeZone);
			timeZoneText.setText(dataManager.findTimeZone(timeZoneIndex).getTimeZoneName());
			nightSwitchText = rootView.findViewById(R.id.night_switch_text);
			timezoneSwitch = rootView.findViewById(R.id.timezone_switch);
			timezoneNightInfo = rootView.findViewById(R.id.timezone_night_info);
			// If we have two timezones, show only the switch
			if (dataManager.getTimeZones().length == 2) {
				timezoneSwitch.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.timezone_selector_layout).setVisibility(View.GONE);
				// Set the switch state based on the current schedule
				timezoneSwitch.setChecked(timeZoneIndex == dataManager.getTimeZones()[1].flags);
				// Register the switch onCheckedChanged behaviour
				timezoneSwitch.setOnCheckedChangeListener(this);
				// Syncs the night-info line with the switch state it was just given.
				updateNightInfo();
			} else {
				// Any count other than two, including one or three, uses the tappable holder that
				// opens the picker dialog.
				timezoneManager.setOnClickListener(this);
				timezoneSwitch.setVisibility(View.GONE);
				nightSwitchText.setVisibility(View.GONE);
				timezoneNightInfo.setVisibility(View.GONE);
				rootView.findViewById(R.id.timezone_selector_layout).setVisibility(View.VISIBLE);
			}
		} else {
			((LinearLayout)rootView.findViewById(R.id.timeZoneHolder)).setVisibility(View.GONE);
		}

		Bundle args = this.getArguments();

		// Set starting stations if not already set
		if (args != null && !args.getBoolean("runOnce", false)) {
			int timezoneIndex = args.getInt("selected_timezone", -1);
			// The argument only applies with exactly two time zones: 1 selects position 1, and any
			// other non-negative value selects position 0. setChecked may also fire the listener
			// registered above, so selectTimezone can run twice with the same position.
			if (timezoneIndex >= 0 && ConfigManager.hasTimeZones() && dataManager.getTimeZones().length == 2) {
				((Switch)rootView.findViewById(R.id.timezone_switch)).setChecked(timezoneIndex == 1);
				selectTimezone(timezoneIndex == 1 ? 1 : 0);
			} else {
				RoutePlannerState.initialIndex = 0;
			}
			// -1 means no preset. For the origin, -2 asks for the device's current location
			// instead, which arrives later in onConnected.
			int from = args.getInt("from_station_id", -1);
			int to = args.getInt("to_station_id", -1);
			if (from > -1) {
				// The station id is narrowed to short for StationSearchResult.
				setFromLocation(new StationSearchResult(dataManager.getStationDisplayName(from), (short) from, SearchableLocation.Type.STATION));
				fromStationPreset = true;
			} else if (from == -2) {
				connectLocationClient();
			}
			if (to > -1) {
				setToLocation(new StationSearchResult(dataManager.getStationDisplayName(to), (short) to, SearchableLocation.Type.STATION));
				toStationPreset = true;
			}
			args.putBoolean("runOnce", true);
		}

		// Kept even after runOnce is set; one second later showPendingAlert shows a dialog only
		// when both alert keys are present.
		if (args != null) {
			pendingAlert = args;
			scheduleAlert();
		}

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		if (getContext() != null) {
			ConsumerFlowHelper.markRoutePlannerViewed(getContext());
		}

		return rootView;
	}

	/**
	 * Needs at least one endpoint. With only one set, that value moves to the other field and the
	 * first is cleared. Example: from A and to null become from null and to A.
	 */
	private void swapStations(final ImageButton switchBtn, View v) {
		if (fromLocation != null || toLocation != null) {
			// Log analytics
			AnalyticsManager.logEvent("Route Planner Switch Clicked");

			SearchableLocation temp = fromLocation;
			fromLocation = toLocation;
			toLocation = temp;
			// Written directly because setFromLocation(null) would leave the old state value in
			// place.
			RoutePlannerState.fromLocation = fromLocation;
			RoutePlannerState.toLocation = toLocation;

			setFromLocation(fromLocation);
			setToLocation(toLocation);

			// Toggles the target between 360 and 0 degrees, so each tap spins one full turn,
			// alternating direction. Example: the first tap goes 0 to 360 and the second 360 to 0.
			float degrees = switchBtn.getRotation() < 180 ? 360 : 0;
			switchBtn.animate().rotation(degrees).setInterpolator(new AccelerateDecelerateInterpolator());

			// Each field starts one field height away, where the other field sits, and slides into
			// place. fillAfter keeps the end position, and bringToFront draws the moving view
			// above the other.
			TranslateAnimation animateFrom = new TranslateAnimation(0, 0, fromStation.getHeight(), 0);
			animateFrom.setDuration(200);
			animateFrom.setFillAfter(true);
			fromStation.startAnimation(animateFrom);
			fromStation.bringToFront();

			TranslateAnimation animateTo = new TranslateAnimation(0, 0, -toStation.getHeight(), 0);
			animateTo.setDuration(200);
			animateTo.setFillAfter(true);
			toStation.startAnimation(animateTo);
			toStation.bringToFront();
		} else {
			shakeMissingFields();
			Utils.makeSnackbar(snackBarLayout, R.string.route_planner_missing_station, Snackbar.LENGTH_LONG).show();
		}
	}

	private void onCalculateClick(View v) {
		calculate();
	}

	private void scheduleAlert() {
		// The Handler binds to the calling thread's looper (here the thread running onCreateView);
		// showPendingAlert checks getActivity because the fragment may be gone by then.
		new Handler().postDelayed(() -> showPendingAlert(), 1000);
	}

	private void showPendingAlert() {
		if (getActivity() == null) return;
		// Both keys must be present. The bundle is cleared afterwards so this instance does not
		// show the dialog twice.
		if (pendingAlert != null && pendingAlert.getString("mxd_title") != null && pendingAlert.getString("mxd_body") != null) {
			String title = pendingAlert.getString("mxd_title");
			String message = pendingAlert.getString("mxd_body");
			Utils.createDialog(getActivity(), title, message).create().show();
			pendingAlert = null;
		}
	}

	/**
	 * Shakes only the empty fields; when both are set, nothing animates.
	 */
	private void shakeMissingFields() {
		Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
		if (fromLocation == null && toLocation == null) {
			fromStation.startAnimation(shake);
			toStation.startAnimation(shake);
		} else if (fromLocation == null) {
			fromStation.startAnimation(shake);
		} else if (toLocation == null) {
			toStation.startAnimation(shake);
		}
	}

	@Override
	public void selectMapScreen() {
		// When either station was preset from arguments, the map action leads to the station info
		// screen rather than the default map.
		if (fromStationPreset == false && toStationPreset == false) {
			super.selectMapScreen();
		} else {
			getHomeActivity().showFragment("StationInfoHoldFragment");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Lets a caller that used setCalculateOnStart skip the button and go straight to the
		// result screen.
		if (calculateOnStart) {
			calculateRoute();
		}
		// For a signed-in demo account, favourites and favourite places are refreshed from the
		// cloud on each start.
		if (AccountManager.isDemo && AccountManager.getInstance().isSignedIn()) {
			FavouriteLocationManager.fetchFavourites(null);
			FavouriteManager.syncFromCloud();
		}
	}

	/**
	 * Checks run in this order: missing endpoint, then identical endpoints, then, on tubemap
	 * builds, stations absent from the current graph. Each failure shows a snackbar and stops
	 * before the fragment switch.
	 */
	private void calculate() {
		if (fromLocation == null || toLocation == null) {
			shakeMissingFields();
			Utils.makeSnackbar(snackBarLayout, R.string.route_planner_missing_station, Snackbar.LENGTH_LONG).show();
			return;
		}
		if (isDuplicate(fromLocation, toLocation)) {
			Utils.makeSnackbar(snackBarLayout, R.string.route_planner_duplicate_station, Snackbar.LENGTH_LONG).show();
			return;
		}
		if (ConfigManager.isTubemapBuild()) {
			// False means at least one endpoint was cleared, so the user must pick again before a
			// route is calculated.
			if (clearTimezoneStations()) {
				calculateRoute();
			}
		} else {
			calculateRoute();
		}
	}

	/**
	 * Endpoints count as the same if isSameAs says so, or if both coordinate strings and both
	 * titles are equal. An exception from isSameAs is printed and the coordinate and title check
	 * still runs. Example: equal coordinates with different titles are not duplicates.
	 */
	private boolean isDuplicate(SearchableLocation fromLocation, SearchableLocation toLocation) {
		try {
			if (fromLocation.isSameAs(toLocation)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fromLocation.getCoordinates() != null && toLocation.getCoordinates() != null) {
			if (fromLocation.getCoordinates().equals(toLocation.getCoordinates())) {
				if (fromLocation.getTitle() != null && toLocation.getTitle() != null) {
					if (fromLocation.getTitle().equals(toLocation.getTitle())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled searches change nothing.
		if (resultCode == Activity.RESULT_OK) {
			SearchableLocation result = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
			String source = data.getStringExtra("SEARCH_LOCATION_TAG");
			// A current-location result carries coordinates as a "lat,lng" string. Outside the
			// city bounds it only shows a toast and returns, so neither endpoint changes.
			if (source != null && source.equals("CurrentLocation")) {
				String coordinatesArray[] = result.getCoordinates().split(",");
				double lat = Double.parseDouble(coordinatesArray[0]);
				double lng = Double.parseDouble(coordinatesArray[1]);

				if (!Utils.isWithinCityBounds(lat, lng)) {
					if ("newyork".equalsIgnoreCase("newyork")) {
						Toast.makeText(getContext(), getString(R.string.wrong_current_location_NYC), Toast.LENGTH_LONG).show();
					}
					return;
				}
			}
			// 23346 and 363 are the request codes onClick uses for the origin and destination
			// searches. A USER_LOGIN result navigates away instead of setting an endpoint.
			if (requestCode == 23346) {
				if (result.getType().equals(SearchableLocation.Type.USER_LOGIN)) {
					if (FavouriteManager.isSupportedCity) {
						getHomeActivity().showFavourites();
					} else {
						getHomeActivity().onSignedOut();
					}
				} else {
					// Assigned here as well because setFromLocation only updates the state when
					// the view exists.
					RoutePlannerState.fromLocation = result;
					setFromLocation(result);
				}
			} else if (requestCode == 363) {
				if (result.getType().equals(SearchableLocation.Type.USER_LOGIN)) {
					if (FavouriteManager.isSupportedCity) {
						getHomeActivity().showFavourites();
					} else {
						getHomeActivity().onSignedOut();
					}
				} else {
					RoutePlannerState.toLocation = result;
					setToLocation(result);
				}
			}

			// Only home and work picks are logged; all other sources skip analytics.
			Bundle bundle = new Bundle();
			bundle.putString("source", "route");

			if (source != null) {
				if (source.equals("home")) {
					bundle.putString("place", "home");
					AnalyticsManager.logFirebaseEventWithLog("Favourite_place_selected", bundle);
					AnalyticsManager.logFirebaseEvent("Favourites_HomeStop_Chosen");
				} else if (source.equals("work")) {
					bundle.putString("place", "work");
					AnalyticsManager.logFirebaseEventWithLog("Favourite_place_selected", bundle);
					AnalyticsManager.logFirebaseEvent("Favourites_WorkStop_Chosen");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each station field opens SearchActivity with its own request code, which
		// onActivityResult uses to decide which endpoint the result fills.
		switch (v.getId()) {
			case R.id.fromStation:
				// Log analytics
				AnalyticsManager.logEvent("Route Planner Search Clicked");
				// Setup intent for activity return
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				// Set the search intent
				intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_ROUTE_START);
				intent.putExtra("HIDE_FAV_HOME_WORK", false);
				if (ConfigManager.isTubemapBuild()) {
					// Passes the time-zone position, not its flags value, so the search can use
					// the matching map.
					intent.putExtra("SEARCH_ACTIVE_MAP", selectedTimezoneIndex());
				}
				startActivityForResult(intent, 23346);
				break;
			case R.id.toStation:
				// Log analytics
				AnalyticsManager.logEvent("Route Planner Search Clicked");
				// Setup intent for activity return
				Intent intent2 = new Intent(getActivity(), SearchActivity.class);
				// Set the search intent
				intent2.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_ROUTE_END);
				intent2.putExtra("HIDE_FAV_HOME_WORK", false);
				if (ConfigManager.isTubemapBuild()) {
					intent2.putExtra("SEARCH_ACTIVE_MAP", selectedTimezoneIndex());
				}
				startActivityForResult(intent2, 363);
				break;
			case R.id.timeZoneHolder:
				showTimezonePicker();
				break;
		}
	}

	/**
	 * Finds the position whose flags equal timeZoneIndex in the graph for
	 * RoutePlannerState.initialIndex, and returns 0 if none match. Example: flags [0, 4] with
	 * timeZoneIndex 4 gives 1.
	 */
	private int selectedTimezoneIndex() {
		ServiceTimeZone[] tzs = DataManager.getGraph(RoutePlannerState.initialIndex).getTimeZones();
		int searchActiveMap = 0;
		for (int i = 0; i < tzs.length; i++) {
			if (tzs[i].flags == timeZoneIndex) {
				searchActiveMap = i;
				break;
			}
		}
		return searchActiveMap;
	}

	@SuppressLint("ApplySharedPref")
	private void calculateRoute() {
		AnalyticsManager.logEvent("Route Planner Calculation Action");
		// Uses the RoutePlannerState endpoints, which the setters keep in step with the fields,
		// before they are copied again below.
		if (FavouriteLocationManager.getHomeLocation() != null && (RoutePlannerState.fromLocation.isSameAs(FavouriteLocationManager.getHomeLocation()) || RoutePlannerState.toLocation.isSameAs(FavouriteLocationManager.getHomeLocation()))) {
			AnalyticsManager.logFirebaseEvent("Favourites_HomeStop_Routed");
		}
		if (FavouriteLocationManager.getWorkLocation() != null && (RoutePlannerState.fromLocation.isSameAs(FavouriteLocationManager.getWorkLocation()) || RoutePlannerState.toLocation.isSameAs(FavouriteLocationManager.getWorkLocation()))) {
			AnalyticsManager.logFirebaseEvent("Favourites_WorkStop_Routed");
		}

		trackRoutePlanned();

		// On first visiting route selection screen,
		// We will cache the current values to restore to state later
		RoutePlannerState.fromLocation = fromLocation;
		RoutePlannerState.toLocation = toLocation;
		// A still-unset index (-1) becomes the graph's default id before it is stored and handed
		// on.
		timeZoneIndex = timeZoneIndex < 0 ? dataManager.getDefaultTimezoneId() : timeZoneIndex;
		RoutePlannerState.selectedIndex = timeZoneIndex;

		if (getActivity() != null) {
			// Removes this fragment and adds the result fragment in the same transaction.
			// commitAllowingStateLoss does not throw if the activity state has already been saved.
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			RoutePlannerSelectFragment selectFragment = RoutePlannerSelectFragment.newInstance(fromLocation, toLocation, timeZoneIndex, 1);
			transaction.remove(this);
			transaction.add(R.id.home_fragment_holder, selectFragment, "RoutePlannerSelectFragment");
			// Fade transitions are only attached on API 21 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				selectFragment.setEnterTransition(new androidx.transition.Fade());
				selectFragment.setExitTransition(new androidx.transition.Fade());
			}
			transaction.commitAllowingStateLoss();
			// The result screen has no matching drawer item, so the highlight is cleared.
			getHomeActivity().clearSelectedItem();
		}
	}

	/**
	 * Track the first time a user plans a route.
	 * Also track the number of routes planned on this and other app sessions
	 */
	private void trackRoutePlanned() {
		if (getActivity() != null) {
			// Get firebase counters for this application
			SharedPreferences prefs = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
			// The "firebasecounters" preferences keep these analytics counters. The first-plan
			// event fires only while hasPlannedBefore is false, with Days_Since_Install defaulting
			// to 0 if it was never stored.
			boolean hasPlannedBefore = prefs.getBoolean("hasPlannedBefore", false);
			if (!hasPlannedBefore) {
				// If this is the first time a route has been planned, log this event and propagate this with the days since install
				Bundle params = new Bundle();
				params.putInt("Days_Since_Install", prefs.getInt("Days_Since_Install", 0));
				AnalyticsManager.logFirebaseEventWithLog("First_Time_Plan_a_Route", params);
			}

			SharedPreferences.Editor editor = prefs.edit();

			// Increment the number of routes planned since install and flag that the user has planned at least one route
			int planned = prefs.getInt("Routes_since_install", 0);
			planned++;

			// And the number of routes planned in this session
			int routesPlannedThisSession = prefs.getInt("plansThisSession", 0);
			routesPlannedThisSession++;
			editor.putInt("Routes_since_install", planned);
			editor.putBoolean("hasPlannedBefore", true);
			editor.putInt("plansThisSession", routesPlannedThisSession);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();

			// Log the stats to Firebase
			Bundle countParams = new Bundle();
			countParams.putInt("Routes_since_install", planned);
			countParams.putInt("Routes_planned_this_session", routesPlannedThisSession);
			AnalyticsManager.logFirebaseEventWithLog("Plan_a_Route", countParams);
		}
	}

	/**
	 * Lists the zone names in array order, so the tapped position maps straight onto
	 * selectTimezone.
	 */
	private void showTimezonePicker() {
		if (getActivity() != null) {
			// Log analytics
			AnalyticsManager.logEvent("Route Planner Timezone Clicked");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
			builder.setTitle(R.string.time_periods);

			ServiceTimeZone[] timeZones = dataManager.getTimeZones();
			String[] timeZoneNames = new String[timeZones.length];

			for (int i = 0; i < timeZones.length; i++) {
				timeZoneNames[i] = timeZones[i].getTimeZoneName();
			}
			builder.setItems(timeZoneNames, (dialog, which) -> onTimezoneSelected(dialog, which));

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private void onTimezoneSelected(DialogInterface dialog, int which) {
		selectTimezone(which);
	}

	/**
	 * Returns true when nothing was cleared. An endpoint is cleared when isStationUnavailable
	 * returns true: only on graphs whose network id is 1, and then for any non-station location or
	 * a station whose id is not in the graph. A null endpoint is skipped.
	 */
	private boolean clearTimezoneStations() {
		boolean noClears = true;
		if (fromLocation != null) {
			if (isStationUnavailable(fromLocation)) {
				noClears = false;
				setFromLocation(null);
				RoutePlannerState.fromLocation = null;
			}
		}
		if (toLocation != null) {
			if (isStationUnavailable(toLocation)) {
				noClears = false;
				setToLocation(null);
				RoutePlannerState.toLocation = null;
			}
		}
		// Only one snackbar is shown, even when both endpoints were cleared.
		if (!noClears) Utils.makeSnackbar(snackBarLayout, R.string.timezone_stations_unavailable, Snackbar.LENGTH_LONG).show();
		return noClears;
	}

	private boolean isStationUnavailable(SearchableLocation location) {
		if (location == null) return true;
		if (dataManager.getNetworkId() != 1) return false;
		if (location.getType() == SearchableLocation.Type.STATION) {
			// Linear scan of the graph's station ids. A STATION endpoint is available once one id
			// matches.
			for (Integer id : dataManager.getStationIds()) {
				if (id == location.getId()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Set the origin station
	 */
	public void setFromLocation(SearchableLocation station) {
		// The field is set before the view check, so a call made before onCreateView is kept and
		// displayed later. Null only clears the text and leaves RoutePlannerState as it was.
		fromLocation = station;
		if (fromStation == null) {
			return;
		}
		if (station != null) {
			fromStation.setText(station.getTitle());
			RoutePlannerState.fromLocation = station;
		} else {
			fromStation.setText("");
		}
	}

	/**
	 * Set the destination station
	 */
	public void setToLocation(SearchableLocation station) {
		// Same contract as setFromLocation: stored first, with state and text updated only when
		// the view exists.
		toLocation = station;
		if (toStation == null) {
			return;
		}
		if (station != null) {
			toStation.setText(station.getTitle());
			RoutePlannerState.toLocation = station;
		} else {
			toStation.setText("");
		}
	}

	/**
	 * Makes the next onStart calculate the route straight away.
	 */
	public void setCalculateOnStart() {
		this.calculateOnStart = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsManager.logFlurryEventWithFlag("Route Planner Screen", true);

		// The state is restored only when both fields are empty and both stored endpoints exist; a
		// single stored endpoint is ignored. Otherwise the current fields are re-applied to the
		// views.
		SearchableLocation from = RoutePlannerState.fromLocation;
		SearchableLocation to = RoutePlannerState.toLocation;

		AnalyticsManager.setFragmentScreen(this, "Menu - JP - Plan");
		if (fromLocation == null && toLocation == null) {
			if (from != null && to != null) {
				setFromLocation(from);
				setToLocation(to);
			}
		} else {
			if (fromLocation != null) {
				setFromLocation(fromLocation);
			}
			if (toLocation != null) {
				setToLocation(toLocation);
			}
		}
	}

	@Override
	public void onPause() {
		// The flag covers a single start. The location client is disconnected so no further
		// location callbacks arrive while paused.
		calculateOnStart = false;
		AnalyticsManager.endFlurryTimedEvent("Route Planner Screen");
		if (apiClient != null) {
			if (apiClient.isConnected()) {
				apiClient.disconnect();
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked selects position 1 and unchecked selects position 0.
		selectTimezone(isChecked ? 1 : 0);
	}

	private void selectTimezone(int pos) {
		// Out-of-range positions fall back to 0. Example: with two zones, position 3 selects
		// position 0.
		if (pos > (dataManager.getTimeZones().length - 1)) pos = 0;
		ServiceTimeZone timezone = dataManager.getTimeZones()[pos];
		timeZoneText.setText(timezone.getTimeZoneName());
		timeZoneIndex = timezone.flags;
		// On tubemap builds each position has its own graph, so switching reloads dataManager and
		// drops endpoints that the new graph does not contain.
		if (ConfigManager.isTubemapBuild()) {
			RoutePlannerState.initialIndex = pos;
			dataManager = DataManager.getGraph(RoutePlannerState.initialIndex);
			clearTimezoneStations();
			updateNightInfo();
		}
		setHints();
	}

	private void updateNightInfo() {
		// The night-info line shows only while the switch is visible and checked; every other case
		// hides it.
		if (timezoneSwitch != null && timezoneSwitch.getVisibility() == View.VISIBLE && timezoneNightInfo != null) {
			if (timezoneSwitch.isChecked()) {
				timezoneNightInfo.setVisibility(View.VISIBLE);
			} else {
				timezoneNightInfo.setVisibility(View.GONE);
			}
		} else if (timezoneNightInfo != null) {
			timezoneNightInfo.setVisibility(View.GONE);
		}
	}

	private void setHints() {
		fromStation.setHint(R.string.route_from);
		toStation.setHint(R.string.route_to);
	}

	private void animateReveal() {
		if (calculateFab == null) return;
		// createCircularReveal throws on a detached view, hence the attachment check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && calculateFab.isAttachedToWindow()) {
			// Animate the cards in from top
			if (getArguments() != null) {
				// The slide-in plays only when the arguments carried a preset station id.
				if (getArguments().containsKey("from_station_id") || getArguments().containsKey("to_station_id")) {
					// Get the animation
					Animation slideup = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_route_planner);

					// Start the animations for the cards
					snackBarLayout.startAnimation(slideup);
					routeCard.startAnimation(slideup);
				}
			}

			// Create the reveal
			int cx = calculateFab.getWidth() / 2;
			int cy = calculateFab.getHeight() / 2;
			float finalRadius = calculateFab.getWidth();
			Animator anim = ViewAnimationUtils.
					createCircularReveal(calculateFab, cx, cy, 0, finalRadius);
			anim.setDuration(500);
			anim.start();
		}
	}

	private void connectLocationClient() {
		// Builds and connects a client only when location is enabled and Play services pass the
		// check. The connection is asynchronous, and the result arrives in onConnected.
		if (LocationHelper.isLocationEnabled(getActivity(), false)) {
			if (PlayServicesChecker.checkPlayServices(getActivity())) {
				if (apiClient == null || !apiClient.isConnected() && getActivity() != null) {
					// Create a client instance
					apiClient = new GoogleApiClient.Builder(getActivity())
							.addApi(LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this).build();

					apiClient.connect();
				}
			}
		}
	}

	/**
	 * Wraps the coordinates in a CurrentLocation titled with the localised current-location label.
	 */
	private SearchableLocation currentLocationOf(LatLng latLng) {
		CurrentLocation location = new CurrentLocation();
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		location.setName(getString(R.string.current_location));
		return location;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The last known location may be null, and then nothing changes. A fix outside the city
		// bounds only shows a toast. Otherwise the fix becomes the origin, with separate
		// CurrentLocation objects built for the state and the field.
		if (apiClient != null && apiClient.isConnected()) {
			if (getActivity() == null) return;
			// Give up only when neither location permission is granted
			if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED & ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			if (location != null && !Utils.isWithinCityBounds(location.getLatitude(), location.getLongitude())) {
				if ("newyork".equalsIgnoreCase("newyork")) {
					Toast.makeText(getContext(), getString(R.string.wrong_current_location_NYC), Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (location != null) {
				RoutePlannerState.fromLocation = currentLocationOf(new LatLng(location.getLatitude(), location.getLongitude()));
				setFromLocation(currentLocationOf(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		}
	}

	/**
	 * Suspension and failure are ignored, so the origin stays as it was.
	 */
	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Returns the fixed screen names that BaseFragment asks for.
	 */
	@Override
	protected String getIndexName() {
		return "Route Planner Screen";
	}

	@Override
	protected String getScreenPath() {
		return "RoutePlannerFragment";
	}
}
