/*
 * Shows a tiled transit map with one tab per configured map, and acts as the TileView.TileProvider
 * that turns a viewport and zoom into tile file names from the active map's JSON config. Taps are
 * scaled back to station coordinates and matched to the nearest station. A match opens station
 * info, hands off to a rail app or reports a closed station, and a pulsing highlight marks the
 * pending station. Switching maps runs a circular reveal, loads the new config into the TileView
 * through loadMap, and only then calls onMapRevealed, which re-centres on the same station or the
 * same relative spot. A Play services client gets a single location fix to centre on the nearest
 * station. The fields activeMap, pendingStationId and stationInfoShown tie the tab animation, the
 * overlays and the centring together.
 */
package uk.co.teldera.isubway.ui.map;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.playservices.PlayServicesChecker;
import uk.co.teldera.isubway.ui.BaseFragment;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.isubway.ui.StationInfoFragment;
import uk.co.teldera.isubway.ui.StationInfoFragment2;
import uk.co.teldera.isubway.ui.map.overlay.BitmapTileCache;
import uk.co.teldera.isubway.ui.map.overlay.PulseHighlight;
import uk.co.teldera.isubway.ui.map.overlay.StationOverlay;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.ExitState;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class MapFragment extends BaseFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, TileView.TileProvider {

    /**
     * Request code used by startLocating. When the result comes back for this code, a grant starts
     * locating again and a refusal shows the denial snackbar.
     */
    private static final int PERMISSION_ACCESS_LOCATION = 6;
    /**
     * Request code used by the resume-time request and by the rationale snackbar's action. A
     * refusal under this code only brings the rationale back, shown for 10000 ms.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 8;
    protected TileView tileView;
    protected MapOverlayView overlayView;

    protected TouchGestureListener touchListener;
    private View snackBarLayout;
    private TabLayout tabLayout;
    private RelativeLayout contentFrame;
    private GoogleApiClient googleApiClient;
    private Animation tabAnimation;
    /**
     * Clamped copy of targetCentre. prepareScrollAnimation rebuilds it on every animation step,
     * and its zoom is used for every step except the last.
     */
    private TilePoint endCentre;
    /**
     * Destination of the current scroll animation. The last step lands on it exactly, without the
     * clamping applied to endCentre.
     */
    private TilePoint targetCentre;

    /**
     * Static, so every instance shares the walking overlay state. onCreateOptionsMenu reads it to
     * pick the icon, and both updateStationMarker (while station info is shown) and
     * onLocationChanged turn it off again.
     */
    private static boolean walkingRouteEnabled = false;

    /**
     * A caller sets this so that the next onResume skips the location permission request. That
     * resume clears the flag, so only one resume is skipped.
     */
    public void markSkipNextResume() {
        this.skipNextResume = true;
    }

    private boolean skipNextResume = false;
    /**
     * True while the location settings dialog is up. It is saved in onSaveInstanceState and
     * restored in onCreate, so a recreated fragment shows the prompt again from onResume. Every
     * button and a cancel set it back to false.
     */
    private boolean locationDisplayed = false;

    private static final int REQUEST_CHECK_SETTINGS = 1001;

    /**
     * Set by suspendTabs. setupTabs then hides the tab bar, and the weekend map choice in
     * selectDefaultMap is skipped.
     */
    private boolean tabsHidden = false;
    /**
     * Counts resume-time permission requests for this instance. The fourth and later calls to
     * requestLocationPermission return without asking.
     */
    private int permissionRequestCount = 0;
    private View circularRevealView;
    /**
     * Pixel height passed in through onHeightChanged. applyTopInset uses it as the tab bar's top
     * padding.
     */
    private int topInset = 0;

    private IndexTracker appIndexAction = null;
    /**
     * Becomes true in setupTabs when the config lists more than one map. animateTabs and
     * onConfigurationChanged change tab visibility only while it is true.
     */
    private boolean hasMultipleMaps = false;

    /**
     * True while station info is open. animateTabs will not reveal the tabs, the tile load
     * callbacks leave them alone, and flings do not switch maps.
     */
    private boolean stationInfoShown = false;
    /**
     * Index into ConfigManager's map list. It selects the map config, the route graph, the tab and
     * the analytics event name.
     */
    private int activeMap = 0;
    private boolean tabsEnabled = true;

    /**
     * Written by TouchGestureListener on each touch. revealMap makes the reveal circle visible
     * only when the last touch was consumed by the gesture detector.
     */
    private boolean gestureHandled = true;

    /**
     * Station to highlight with the pulse overlay. The value -1 means none, and
     * updateStationMarker draws nothing for it.
     */
    private int pendingStationId = -1;



    /**
     * Asks for an options menu, restores the settings-prompt flag, and registers for inset
     * changes. It then starts the consumer flow when onboarding is not due.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            locationDisplayed = savedInstanceState.getBoolean("enable_location_displayed");
        }

        // A height change stores the new height as topInset before re-applying it. A top-inset
        // change only re-applies the stored value.
        if (getHomeActivity() != null) {
            getHomeActivity().addInsetListener(
                new HomeActivity.InsetListener() {
                    @Override
                    public void onTopInsetChanged(int pixels) {
                        applyTopInset();
                    }
                    @Override
                    public void onHeightChanged(int height) {
                        topInset = height;
                        applyTopInset();
                    }
                }
            );
        }

        OnBoardingManager onBoardingManager = OnBoardingManager.getInstance();
        if (!isMapDisabled() && !onBoardingManager.shouldShowOnboarding(getActivity())) {
            ConsumerFlowHelper.showConsumerFlow(getActivity(), 0);
        }
    }

    String getMapTitle() {
        return getString(R.string.map_title);
    }

    View rootView;

    /**
     * The order of steps matters. The map is chosen before inflation because inflateMapView loads
     * activeMap at once through reloadActiveMap. Tabs are built after rootView exists. The touch
     * listener is attached last, once tileView is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        selectDefaultMap();
        inflateMapView(inflater, container);
        getHomeActivity().getLeftDrawer().setSelectedMenuItem(R.id.drawer_map);

        rootView.findViewById(R.id.map_route_bottom_layout).setVisibility(View.GONE);
        snackBarLayout = rootView.findViewById(R.id.snack_bar_layout);

        showUrlWarning();
        setupTabs();
        applyTopInset();

        // This listener is also re-attached in loadMap each time tileView.setup runs for a new
        // map.
        this.touchListener = new TouchGestureListener(getContext());

        if (tabsEnabled) {
            tileView.setOnTouchListener(touchListener);
        }

        return rootView;
    }

    /**
     * Used while station info takes over. Forcing map 0 and setting stationInfoShown stops
     * animateTabs from revealing the tabs, and tabsHidden keeps them hidden the next time
     * setupTabs runs.
     */
    public void suspendTabs() {
        tabsHidden = true;
        setActiveMap(0);
        stationInfoShown = true;
    }

    private void selectDefaultMap() {
        // If we have tube map configured:
        if ("newyork".equals("tubemap") && !tabsHidden) {
            // select the second map on saturday and sunday before 05h00, the first map on other days
            Calendar rightNow = Calendar.getInstance();
            int day = rightNow.get(Calendar.DAY_OF_WEEK);
            int hourOfDay = rightNow.get(Calendar.HOUR_OF_DAY);
            // On Saturday or Sunday at 05:00 or later no map is selected, so the current activeMap
            // stays.
            switch (day) {
                case Calendar.SUNDAY:
                    if (hourOfDay < 5) selectMapSilently(1);
                    break;
                case Calendar.SATURDAY:
                    if (hourOfDay < 5) selectMapSilently(1);
                    break;
                default:
                    selectMapSilently(0);
            }
        }
    }
    public void hideTabs() {
        Logger.d("MXMapFragment","hideTabs");
        animateTabs(false);
    }
    /**
     * Slides the tab bar up or down by changing its top margin. Nothing happens with a single map
     * or when tabs are off. In landscape the bar is simply hidden.
     */
    private void animateTabs(boolean reveal) {
        Logger.d("MXMapFragment","animateTabs " + reveal);
        if (hasMultipleMaps && tabLayout != null && tabsEnabled) {
            HomeActivity homeActivity = getHomeActivity();
            if (homeActivity != null && !homeActivity.isPortrait()) {
                tabLayout.setVisibility(View.GONE);
                return;
            }

            if (this.stationInfoShown && reveal) {
                // Don't animate the tabs open while the station info is shown.
                return;
            }

            tabLayout.setVisibility(View.VISIBLE);
            Logger.d("MXMapFragment", "tabbarLayoutHeight = " + tabLayout.getHeight());

            if (Utils.areAnimationsEnabled(getActivity())) {
                if (this.tabAnimation == null) {
                    this.tabAnimation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            setTabOffset(interpolatedTime);
                        }
                    };
                }

                // If a reveal is still running when a hide is asked for, the hide gets a zero
                // duration so that the bar snaps away. Otherwise a reveal takes 750 ms and a hide
                // 250 ms.
                if (this.tabAnimation.hasStarted() && !tabAnimation.hasEnded() && !reveal) {
                    this.tabAnimation.setDuration(0);
                } else {
                    this.tabAnimation.setDuration(reveal ? 750 : 250);
                }

                // The reveal uses PowerInterpolator, which runs from 1 down to 0, so the bar
                // starts fully hidden and drops into place. The hide uses AccelerateInterpolator
                // from 0 to 1, which pushes the bar out.
                if (reveal) {
                    this.tabAnimation.setInterpolator(new PowerInterpolator(2.0f));
                } else {
                    this.tabAnimation.setInterpolator(new AccelerateInterpolator());
                }

                tabLayout.startAnimation(tabAnimation);
            } else {
                setTabOffset(1);
            }
        }
    }


    /**
     * Pushes the bar up by the given fraction of its own height. For example, a height of 120 px
     * and a value of 0.5 give a top margin of -60, and a value of 1 hides it completely.
     */
    private void setTabOffset(float interpolatedTime) {

        if (tabLayout != null && tabLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
            layoutParams.topMargin = (int) -(tabLayout.getHeight() * interpolatedTime);
            tabLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Colours the tab bar, then adds one tab per configured map, tagged with its index, and
     * selects the tab for activeMap. When tabs are disabled, the bar is hidden and no tabs or
     * listener are added.
     */
    private void setupTabs() {
        this.tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        this.tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_colour));
        tabLayout.setTabTextColors(
                ContextCompat.getColor(getContext(), R.color.route_result_unselected),
                ContextCompat.getColor(getContext(), R.color.route_result_selected));
        if (!tabsEnabled) {
            tabLayout.setVisibility(View.GONE);
            return;
        }

        JSONArray maps = ConfigManager.getInstance().getMaps();
        if (maps.length() > 1) {
            hasMultipleMaps = true;
        }

        if (hasMultipleMaps) {
            tabLayout.setVisibility(View.VISIBLE);
        }else {
            tabLayout.setVisibility(View.GONE);
        }

        for (int i = 0; i < maps.length(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(i);
            styleTab(tab, (i == getActiveMap()));
            tabLayout.addTab(tab);
        }

        // The tabs are added before this listener, so the TabLayout's automatic selection of the
        // first tab does not reach it. Selecting the activeMap tab below fires onTabSelected only
        // when that tab is not already selected.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                clearOverlay();
                styleTab(tab, true);

                // activeMap still holds the old map at this point, because revealMap changes it
                // later. This call therefore ends the timed event of the map being left.
                if (getActiveMap() == 0 ) {
                    AnalyticsManager.endFlurryTimedEvent("Map Standard");
                } else if (ConfigManager.isTubemapIndex(getActiveMap())) {
                    AnalyticsManager.endFlurryTimedEvent("Map Night");
                } else {
                    AnalyticsManager.endFlurryTimedEvent("Map Secondary");
                }
                // Closes any open StationInfoFragment through resetMapState before the new map is
                // revealed.
                if (getHomeActivity() != null) {
                    Fragment fragment = getHomeActivity().getCurrentFragment();
                    if (fragment != null && fragment instanceof StationInfoFragment) {
                        resetMapState();
                    }
                }
                revealMap(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                styleTab(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabLayout.Tab tab = tabLayout.getTabAt(getActiveMap());
        if (tab != null ) tab.select();

        if (tabsHidden) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts how often each map is loaded, in the preference file "map_prefs" under "map_" plus
     * the index. For example, a fourth load of map 1 stores 4 under "map_1".
     */
    private void incrementMapUsage() {
        if (!isMapDisabled()) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("map_prefs", Context.MODE_PRIVATE);
            int uses = sharedPreferences.getInt("map_" + getActiveMap(), 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("map_" + getActiveMap(), uses + 1);
            editor.apply();
        }
    }

    /**
     * Tag 0 gets the day icon, tag 1 the night icon and the second label, and tag 2 the rail icon
     * and the third label. Any other tag keeps the first label and no image. Selected tabs use the
     * selected tint colour.
     */
    private void styleTab(TabLayout.Tab tab, boolean selected) {
        if (!tabsEnabled) {
            return;
        }

        Drawable img = null;
        int labelId = R.string.map_tab_1;

        if (((int) tab.getTag()) == 0) {

                img = selected ? Utils.getTintedDrawable(R.drawable.day_selected, R.color.route_result_selected) :
                        Utils.getTintedDrawable(R.drawable.day_deselected, R.color.route_result_unselected);

        } else if (((int) tab.getTag()) == 1 ) {
            labelId = R.string.map_tab_2;

                img = selected ? Utils.getTintedDrawable(R.drawable.night_selected, R.color.route_result_selected) :
                        Utils.getTintedDrawable(R.drawable.night_deselected, R.color.route_result_unselected);

        } else if (((int) tab.getTag()) == 2 ) {
            labelId = R.string.map_tab_3;

                img = selected ? Utils.getTintedDrawable(R.drawable.rail_selected, R.color.route_result_selected) :
                        Utils.getTintedDrawable(R.drawable.rail_deselected, R.color.route_result_unselected);


        }

        // The custom view is inflated once per tab and reused on later calls. Restyling on select
        // and unselect therefore only swaps the icon and the text.
        LinearLayout layout = tab.getCustomView() == null ?
                (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.map_tab_layout,
                        null) : (LinearLayout) tab.getCustomView();


        ImageView tabImg = (ImageView) layout.findViewById(R.id.tab_image);
        TextView tabTxt = (TextView) layout.findViewById(R.id.tab_text);

        // When the system font scale is 1.3 or more, the tab text is fixed at 10 so that labels
        // fit. If the setting cannot be read, the default size is kept.
        try {
            float fontScale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE);
            if(fontScale >= 1.3f) {
                tabTxt.setTextSize(10f);
            }
        } catch (Settings.SettingNotFoundException e) {
            //font scale setting not found
            Logger.verbose(this.getClass().getSimpleName(), "Error: " + e);
            Logger.d("MXMapFragment", "Error with font scale ");
        }

        tabImg.setImageDrawable(img);
        tabTxt.setText(labelId);

        if (tab.getCustomView() == null) {
            tab.setCustomView(layout);
        }
    }

    /**
     * Sets the title, inflates the layout and wires the overlay into the tile view. It then loads
     * activeMap through reloadActiveMap, so selectMapSilently must have run before this.
     */
    void inflateMapView(LayoutInflater inflater, ViewGroup container) {

        if (getActivity() != null ) {
            getActivity().setTitle(getMapTitle());
        }

        rootView = inflater.inflate(R.layout.mxmap_activity_layout, container, false);

        contentFrame = (RelativeLayout) rootView.findViewById(R.id.content_frame);
        tileView = (TileView) rootView.findViewById(R.id.mapview);
        overlayView = (MapOverlayView) rootView.findViewById(R.id.overlay_view);

        tileView.setOverlay(overlayView);
        circularRevealView = rootView.findViewById(R.id.circular_reveal_view);

        reloadActiveMap();
    }

    /**
     * Removes the padding from the content frame and the tab bar. onStationInfoShown calls it.
     */
    void clearPadding() {
        contentFrame.setPadding(0, 0, 0, 0);
        if (tabLayout != null) {
            tabLayout.setPadding( 0, 0, 0, 0);
        }
    }

    /**
     * The content frame gets no padding, and the tab bar takes topInset as top padding. The
     * toolbar elevation is set to 0 and the tab bar is raised 4 dp, so the shadow falls below the
     * tabs.
     */
    private void applyTopInset() {
        if (contentFrame != null ) {
            contentFrame.setPadding( 0, 0, 0, 0 );
        }
        if (tabLayout != null ) {
            setToolbarElevation(0);
            tabLayout.setPadding( 0, topInset, 0, 0);
            if (Build.VERSION.SDK_INT >= 21){
                tabLayout.setElevation( Utils.dpToPx(4.0f) );
            }
        }
    }

    /**
     * Rebuilds the options menu, because the search item depends on orientation. With several
     * maps, it also hides the tab bar in landscape and shows it in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        HomeActivity homeActivity = getHomeActivity();
        if (hasMultipleMaps && tabsEnabled) {
            if (homeActivity != null && !homeActivity.isPortrait()) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setPendingStationId(int stationId) {
        this.pendingStationId = stationId;
    }
    private int getPendingStationId() {
        return pendingStationId;
    }

    /**
     * Shows the base URL in a long snackbar whenever BaseUrlHelper does not report production.
     */
    private void showUrlWarning() {
        if (!BaseUrlHelper.isProduction()) {
            Snackbar.make(snackBarLayout, "Non production URL! ("+ BaseUrlHelper.getBaseUrl() +")", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the screen and map timed analytics events once startup is complete. It asks for
     * location permission unless a skip was marked, refreshes the station marker, and re-opens the
     * settings prompt if one was showing before recreation.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onResume() {
        super.refreshTagIfNeeded(isMapDisabled());
        Logger.d("MapFragment", "onResume()");
        AnalyticsManager.setFragmentScreen(this, "Map");
        if (HomeActivity.isStartupComplete()) {
            AnalyticsManager.logFlurryEventWithFlag("Map Screen", true);
            if (getActiveMap() == 0) {
                AnalyticsManager.logFlurryEventWithFlag("Map Standard", true);
            } else
            if (getActiveMap() == 1) {
                AnalyticsManager.logFlurryEventWithFlag("Map Night", true);
            } else {
                AnalyticsManager.logFlurryEventWithFlag("Map Secondary", true);
            }
        }

        if (getHomeActivity() != null) {
            if (skipNextResume) {
                skipNextResume = false;
            } else {
                requestLocationPermission();
            }
        }

        settleCentre();
        if (locationDisplayed && !isMapDisabled()) {
            showLocationSettingsPrompt();
        }

        applyElevation();
    }

    public void onHomeResumed(){
        getHomeActivity().refreshLayout();
        requestLocationPermission();
    }

    /**
     * Skips while onboarding is active or once permission is held, and allows at most three asks
     * per instance. When the system advises a rationale, a snackbar explains first. Otherwise the
     * permission is requested directly.
     */
    private void requestLocationPermission() {
        if (OnBoardingManager.isActive()) {
            return;
        }

        if (hasLocationPermission()) {
            return;
        }

        permissionRequestCount++;
        if (permissionRequestCount > 3) {
            return;
        }

        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat
                    .requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION_PERMISSION);
        } else {
            // 0 is the value of Snackbar.LENGTH_LONG.
            showPermissionRationale(0);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same elevation split as applyTopInset, used when tabs are enabled, without touching the
     * padding.
     */
    public void applyElevation() {
        if (tabsEnabled) {
            setToolbarElevation(0);
            if (tabLayout != null) tabLayout.setElevation( Utils.dpToPx(4.0f) );
        }
    }

    /**
     * Hiding ends the screen event and the current map's timed event. Showing starts them again.
     * On show, any map that is not 0 and is a tube-map index counts as night.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            AnalyticsManager.endFlurryTimedEvent("Map Screen");
            if (getActiveMap() == 0 ) {
                AnalyticsManager.endFlurryTimedEvent("Map Standard");
            }else if (getActiveMap() == 1) {
                AnalyticsManager.endFlurryTimedEvent("Map Night");
            }else {
                AnalyticsManager.endFlurryTimedEvent("Map Secondary");
            }
            ExitState.set(false);
        }else {
            AnalyticsManager.logFlurryEventWithFlag("Map Screen", true);
            if (getActiveMap() == 0) {
                AnalyticsManager.logFlurryEventWithFlag("Map Standard", true);
            }else if ( ConfigManager.isTubemapIndex(getActiveMap()) ){
                AnalyticsManager.logFlurryEventWithFlag("Map Night", true);
            } else {
                AnalyticsManager.logFlurryEventWithFlag("Map Secondary", true);
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Ends the timed events started in onResume. Like onResume, it does this only after startup is
     * complete.
     */
    @Override
    public void onPause() {
        if (HomeActivity.isStartupComplete()) {
            AnalyticsManager.endFlurryTimedEvent("Map Screen");
            if (getActiveMap() == 0 ) {
                AnalyticsManager.endFlurryTimedEvent("Map Standard");
            }else if (getActiveMap() == 1) {
                AnalyticsManager.endFlurryTimedEvent("Map Night");
            }else {
                AnalyticsManager.endFlurryTimedEvent("Map Secondary");
            }
        }
        super.onPause();
    }

    private void loadOverlayResources() {
        initTileCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("orientation", getActivity().getChangingConfigurations());
        outState.putBoolean("enable_location_displayed", locationDisplayed);
        super.onSaveInstanceState(outState);
    }

    /**
     * The menu is cleared first, so when the map is disabled no map actions remain. The walking
     * item's icon follows the static walkingRouteEnabled flag.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (!isMapDisabled()) {
            inflater.inflate(R.menu.main, menu);
            super.onCreateOptionsMenu(menu, inflater);

            Logger.d("MapFragment", "onCreateOptionsMenu()");

            MenuItem walkingItem = menu.findItem(R.id.menu_walking);

            if (walkingRouteEnabled) {
                walkingItem.setIcon(Utils.getDrawable(R.drawable.ic_walking_route_on));
            }else {
                walkingItem.setIcon(Utils.getDrawable(R.drawable.ic_walking_route_off));
            }


        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Search shows only in portrait. The map switcher is hidden when tabs are on or only one map
     * exists, and its icon reflects whether map 0 or map 1 is active.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isMapDisabled()) {
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem != null) {
                searchItem.setIcon(Utils.getDrawable(R.drawable.ic_action_search));
                HomeActivity homeActivity = getHomeActivity();
                if (homeActivity != null && homeActivity.isPortrait()) {
                    searchItem.setVisible(true);
                } else {
                    searchItem.setVisible(false);
                }
            }
            MenuItem mapSwitcher = menu.findItem(R.id.menu_switch_map);
            JSONArray maps = ConfigManager.getInstance().getMaps();

            if (maps == null || (maps.length() == 1 && mapSwitcher != null) || (tabsEnabled && (mapSwitcher != null))) {
                mapSwitcher.setVisible(false);
            }
            if (mapSwitcher != null) {
                if (getActiveMap() == 0) {
                    mapSwitcher.setIcon(R.drawable.ic_switch_map);
                } else if (getActiveMap() == 1) {
                    mapSwitcher.setIcon(R.drawable.ic_switch_map_tube);
                }
            }

            MenuItem nearestItem = menu.findItem(R.id.menu_nearest);
            if (nearestItem != null) {
                nearestItem.setIcon(Utils.getDrawable(R.drawable.ic_geolocate));
            }
        }
    }

    /**
     * Search opens SearchActivity with request code 3463, which onActivityResult matches. The
     * switch item swaps maps, the nearest item starts a location fix, and the walking item toggles
     * the overlay. Any other item returns the superclass result.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            AnalyticsManager.logFlurryEventIfEnabled("Map Search");
            getHomeActivity().prepareForSearch();
            Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
            AnalyticsManager.setFragmentScreen(this, "Search");
            searchIntent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_FIND);
            searchIntent.putExtra("SEARCH_ACTIVE_MAP", getActiveMap());
            startActivityForResult(searchIntent, 3463);
            updatePinchZoom();
            return true;
        } else if (item.getItemId() == R.id.menu_switch_map) {
            AnalyticsManager.logFlurryEventIfEnabled("Map Switch");
            this.clearOverlay();
            if (getActiveMap() == 0) {
                AnalyticsManager.endFlurryTimedEvent("Map Standard");
            } else if (getActiveMap() == 1) {
                AnalyticsManager.endFlurryTimedEvent("Map Secondary");
            }
            // 1 - activeMap flips between the first two maps: 0 becomes 1 and 1 becomes 0.
            revealMap(1 - getActiveMap());
            return true;

        } else if (item.getItemId() == R.id.menu_nearest) {
            AnalyticsManager.logFlurryEventIfEnabled("Map Close Station");
            this.locateNearest();
            return true;
        }else if (item.getItemId() == R.id.menu_walking) {
            toggleWalkingRoute(item);
            return true;
        } else {
            return consumed;
        }
    }

    /**
     * Picks the pinch zoom factor from the tile resolution: 1.4 for extra-extra-high, 1.8 for
     * extra-high and 2.6 otherwise. It then redraws.
     */
    private void updatePinchZoom(){
        Utils.TileResolution tileResolution = Utils.getTileResolution(getResources(), null);

        if (tileResolution == Utils.TileResolution.XXHIGH_RES){
            tileView.setPinchZoom(1.4f);
        } else if (tileResolution == Utils.TileResolution.XHIGH_RES){
            tileView.setPinchZoom(1.8f);
        } else {
            tileView.setPinchZoom(2.6f);
        }
        tileView.invalidate();
    }

    /**
     * If the client is not connected yet, this registers for onConnected, which unregisters itself
     * and calls startLocating. A connected client starts locating at once. Nothing happens without
     * Play services.
     */
    private void locateNearest() {
        if (PlayServicesChecker.checkPlayServices(getActivity())) {
            if (googleApiClient == null) {
                connectLocationClient();
            }
            if (googleApiClient != null && !googleApiClient.isConnected()) {
                googleApiClient.registerConnectionCallbacks(this);
                googleApiClient.connect();
            } else if (googleApiClient != null) {
                startLocating();
            }
        }
    }

    /**
     * Replaces any existing client with a new location client and connects it. onStart calls it,
     * so each start gets a fresh connection, and onStop disconnects it.
     */
    private void connectLocationClient() {
        if (PlayServicesChecker.checkPlayServices(getActivity())) {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();
        }
    }

    /**
     * With both GPS and network providers off, it offers the settings prompt. With a connected
     * client and fine location granted, it asks for one fix. Without the grant, it requests
     * permission with PERMISSION_ACCESS_LOCATION and resumes from onRequestPermissionsResult.
     */
    private void startLocating() {
        Logger.d("MXMapFragment", "requesting location");
        LocationManager lm = (LocationManager) SubwayApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showLocationSettingsPrompt();
            } else if (googleApiClient != null && googleApiClient.isConnected()) {
                if (ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION )
                        == PackageManager.PERMISSION_GRANTED) {
                    requestSingleLocationUpdate();
                } else {
                    ActivityCompat.requestPermissions( getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_ACCESS_LOCATION);
                }
            }
        }
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, shows the denial
     * snackbar for the locating request. For the resume-time request it does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d("MXMapFragment", "permission results received");
        Logger.d("MXMapFragment", "permission request results received");
        if (requestCode == PERMISSION_ACCESS_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocating();
            } else {
                showPermissionDenied();
            }
        } else
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionRationale(10000);
            }
        }
    }

    private void showPermissionDenied() {
        try {
            Utils.makeSnackbar(snackBarLayout, R.string.permission_location_explanation, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the rationale snackbar only while permission is missing and the system still advises a
     * rationale. Its allow action asks again under REQUEST_LOCATION_PERMISSION. Any exception is
     * printed and otherwise ignored.
     */
    private void showPermissionRationale( int duration ) {
        try {
            if (!hasLocationPermission()) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Explain why the location permission is needed.
                    Utils.makeSnackbar(snackBarLayout, R.string.permission_location_explanation_generic, duration)
                            .setAction(R.string.allow, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasLocationPermission()) {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                REQUEST_LOCATION_PERMISSION);
                                    }
                                }
                            }).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One high-accuracy update is requested with this fragment as listener, so onLocationChanged
     * runs once per request. The call returns early when neither fine nor coarse location is
     * granted.
     */
    private void requestSingleLocationUpdate() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setNumUpdates(1);// Try request just one
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) !=
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Turning the overlay on replaces all overlays with a StationOverlay for the active map and
     * fades it in. Turning it off swaps the icon and fades out.
     */
    private void toggleWalkingRoute(MenuItem item) {
        walkingRouteEnabled = !walkingRouteEnabled;
        if (walkingRouteEnabled) {
            overlayView.clearOverlays();
            StationOverlay stationOverlay = new StationOverlay();
            stationOverlay.setLevel(getActiveMap());
            stationOverlay.attach(overlayView);
            setOverlayBackground();
            overlayView.addOverlay(stationOverlay);
            tileView.invalidate();
            if (item != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                    fadeIn.setDuration(500);
                    overlayView.startAnimation(fadeIn);
                }

                item.setIcon(R.drawable.ic_walking_route_on);
                getActivity().invalidateOptionsMenu();
            }
        } else {
            if (item != null) {

                item.setIcon(R.drawable.ic_walking_route_off);
                getActivity().invalidateOptionsMenu();
                if (Build.VERSION.SDK_INT >= 21) {
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    fadeOut.setDuration(500);
                    overlayView.startAnimation(fadeOut);
                }
            }
            // The overlays are cleared only after 500 ms, matching the fade-out duration, so the
            // fade can play before the overlay disappears.
            final Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    overlayView.clearOverlays();
                }
            }, 500 );

        }
    }

    private void setOverlayBackground() {
        if (overlayView != null) {
            overlayView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_white));
        }
    }


    public int getActiveMap() {
        return activeMap;
    }

    private void setActiveMap( int index ) {
        activeMap = index;
    }

    /**
     * Warms the bitmap tile cache, builds a new location client, and starts app indexing for the
     * map deep link built from the package name and primary scheme.
     */
    @Override
    public void onStart() {
        Logger.d("MapFragment", "onStart()");
        super.onStart();
        loadOverlayResources();
        connectLocationClient();
        if (!isMapDisabled()) {
            appIndexAction = createIndexTracker(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/map"));
            appIndexAction.startIndexing(getString(R.string.app_index_map_title), getString(R.string.app_index_map_description));
        }
        Logger.info("MAP", "Started.");
    }

    /**
     * Undoes onStart: it ends indexing, disconnects the location client and detaches the overlays.
     * The client stays connected when the map is disabled.
     */
    @Override
    public void onStop() {
        super.onStop();

        Logger.info("MapFragment", "onStop()");
        if (appIndexAction != null) {
            appIndexAction.endIndexing();
        }

        if (googleApiClient != null && !isMapDisabled()) {
            googleApiClient.disconnect();
        }

        if (overlayView != null) {
            this.overlayView.detachOverlays();
        }

        Logger.info("MAP", "Stopped.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("MapFragment", "onDestroy()");
    }

    /**
     * Pauses the overlays before removing them. Tab changes and map switches call this before the
     * new map is revealed.
     */
    public void clearOverlay() {
        overlayView.pauseOverlays();
        overlayView.clearOverlays();
    }

    /**
     * TileView callback. When station info is not shown, the tabs slide away.
     */
    @Override
    public void cancelTileLoads() {
        if (!stationInfoShown) {
            animateTabs(false);
        }
    }

    /**
     * TileView callback. When station info is not shown, the toolbar is reset and the tabs slide
     * back in.
     */
    @Override
    public void pauseTileLoads() {
        if (!stationInfoShown) {
            getHomeActivity().resetToolbar();
            animateTabs(true);
        }
    }

    /**
     * TileView callback. It only refreshes the station overlay, and refreshStationOverlay returns
     * null, so no centre is returned to the TileView.
     */
    @Override
    public TilePoint settleCentre() {
        return refreshStationOverlay();
    }

    /**
     * moveCentre ignores null, so this call moves the centre only if refreshStationOverlay returns
     * a point.
     */
    void restoreCentre() {
        TilePoint centre = refreshStationOverlay();
        this.moveCentre(centre);
    }

    /**
     * Pauses the overlays and redraws the pending-station highlight. It needs both views, because
     * it runs from onResume and from delayed callbacks.
     */
    TilePoint refreshStationOverlay() {
        if (overlayView != null && tileView != null) {
            overlayView.pauseOverlays();
            updateStationMarker();
        }
        return null;
    }

    /**
     * Returns from station info to the plain map. It clears the pending station and overlays,
     * either lets StationInfoFragment2 go back or shows the map fragment, removes the bottom
     * padding and reveals the tabs.
     */
    public void resetMapState() {
        setPendingStationId(-1);
        applyTopInset();
        clearOverlay();
        settleCentre();
        Fragment fragment = getHomeActivity().getCurrentFragment();
        if (fragment instanceof StationInfoFragment2) {
            ((StationInfoFragment2) fragment).returnToMap();
        } else if (!(fragment instanceof MapFragment)) {
            getHomeActivity().showFragment("MXMapFragment");
        }
        stationInfoShown = false;
        getHomeActivity().resetToolbar();
        refreshPadding(0);
        animateTabs(true);
    }
    /**
     * Reads the tile size from the active map's resolution config. Any failure, such as a missing
     * key or config, falls back to a default TileSize.
     */
    @Override
    public TileSize getTileSize(TileView tileView) {
        TileSize tileSize;
        try {
            JSONObject config = this.getMapConfig(getActiveMap());
            tileSize = new TileSize(config.getInt("tileWidth"), config.getInt("tileHeight"));
        } catch (Exception e) {
            logError(e);
            tileSize = new TileSize();
        }
        return tileSize;
    }

    /**
     * Any error while building names is logged and null is returned to the TileView.
     */
    @Override
    public java.util.ArrayList<String> getTileNames(TileView tileView, TileRect viewport, int zoom, TilePoint drawOffset, TileSize gridSize) {
        try {
            JSONObject mapConfig = getMapConfig(getActiveMap());
            return buildTileNames(mapConfig, viewport, drawOffset, gridSize, zoom);
        } catch (Exception e) {
            logError(e);
        }
        return null;
    }

    /**
     * Builds the file names of every tile that touches the viewport, plus a one-tile margin. It
     * writes the grid size into gridSize and the pixel shift of the first tile into drawOffset.
     * Example: with 256-pixel tiles, mapWidth 2000, zoom 1 and a viewport starting at x 300 and
     * 600 wide, maxTileW is 2000/256+1 = 8, columns run 0 to 5, gridSize.width is 6 and
     * drawOffset.xPos is 300.
     */
    private java.util.ArrayList<String> buildTileNames(JSONObject config, TileRect viewport, TilePoint drawOffset, TileSize gridSize, int zoom) throws JSONException {
        String prefix = config.getString("tileNamePrefix");
        String suffix = config.optString("tileNameSuffix");
        TileSize tileSize = new TileSize(config.getInt("tileWidth"), config.getInt("tileHeight"));
        // Zoom 1 gives a factor of 1, zoom 2 gives 2 and zoom 3 gives 4. The same factor
        // divides 500 to form the size field of every name.
        int scaleFactor = (int) Math.pow(2, zoom - 1);
        int scaledTileWidth = tileSize.width * scaleFactor;
        int scaledTileHeight = tileSize.height * scaleFactor;
        // floor((x - w) / w) is one column before the one holding the viewport's left edge. For
        // example, x 1000 with 256-pixel tiles gives floor(744/256) = 2.
        int xStart = (int) Math.floor((double) (viewport.origin.xPos - tileSize.width) / tileSize.width);
        int xEnd = (int) Math.ceil((double) (viewport.origin.xPos + viewport.size.width) / tileSize.width);
        int yStart = (int) Math.floor((double) (viewport.origin.yPos - tileSize.height) / tileSize.height);
        int yEnd = (int) Math.ceil((double) (viewport.origin.yPos + viewport.size.height) / tileSize.height);
        // Integer division truncates before the floor, so the extra 1 counts the partial last
        // tile. At zoom 2, 2000/(256*2) is 3, so the map is 4 tiles across.
        int maxTileW = (int) Math.floor(config.getInt("mapWidth") / scaledTileWidth) + 1;
        int maxTileH = (int) Math.floor(config.getInt("mapHeight") / scaledTileHeight) + 1;

        // The end index grows by one column or row as a margin while it is under the tile count,
        // and is then capped at the count.
        if ((xEnd < maxTileW)) xEnd++;
        if ((yEnd < maxTileH)) yEnd++;
        if ((xEnd > maxTileW)) xEnd = maxTileW;
        if ((yEnd > maxTileH)) yEnd = maxTileH;

        // A positive start steps back one more column. With x 1000, 2 becomes 1, so the first
        // drawn column starts at 256 px.
        if ((xStart <= 0)) xStart = 0;
        else xStart--;
        if ((yStart <= 0)) yStart = 0;
        else yStart--;
        gridSize.height = yEnd - yStart + 1;
        gridSize.width = xEnd - xStart + 1;
        // Distance from the first drawn tile's left edge to the viewport's left edge. With x 1000
        // and xStart 1, it is (1000/256 - 1) * 256 = 744.
        double fractionL = ((double) viewport.origin.xPos / tileSize.width) - xStart;
        double realign = fractionL * tileSize.width;
        double fractionT = ((double) viewport.origin.yPos / tileSize.height) - yStart;
        double realignT = fractionT * tileSize.height;
        drawOffset.xPos = (int) realign;
        drawOffset.yPos = (int) realignT;
        // Zoom 1 gives 500, zoom 2 gives 250 and zoom 3 gives 125. This number is part of every
        // file name at that level.
        int scaleMax = 500 / scaleFactor;
        ArrayList<String> ret = new ArrayList<>();

        // x walks the rows and i the columns. Tiles are numbered row by row with maxTileW per row,
        // so row 2, column 3 with 8 per row is tile 19, written as 019. Both bounds are inclusive,
        // matching gridSize.width and gridSize.height.
        for (int x = yStart; x <= yEnd; x++) {
            for (int i = xStart; i <= xEnd; i++) {
                int tileNum = x * maxTileW + (i);
                if (suffix != null) {
                    ret.add(String.format(Locale.UK, "%s_%d_%03d" + suffix + ".png", prefix, scaleMax, tileNum));
                } else {
                    ret.add(String.format(Locale.UK, "%s_%d_%03d.png", prefix, scaleMax, tileNum));
                }
            }
        }
        return ret;
    }

    private void initTileCache() {
        BitmapTileCache.getInstance();
    }

    /**
     * Moves to a higher zoom number by halving the coordinates, only while canZoomOut allows it. A
     * zoom 0 centre at (800, 600) becomes zoom 1 at (400, 300).
     */
    @Override
    public TilePoint zoomInCentre(TileView tileView, TilePoint current) {
        TilePoint result = new TilePoint();
        result.copyFrom(current);
        if (canZoomOut(tileView, result.zoom)) {
            result.zoom++;
            result.xPos = current.xPos / 2;
            result.yPos = current.yPos / 2;
        }
        return result;
    }

    /**
     * The opposite step: it doubles the coordinates and lowers the zoom number while canZoomIn
     * allows it. Because of these limits, a centre at zoom 1 comes back unchanged from both
     * methods.
     */
    @Override
    public TilePoint zoomOutCentre(TileView tileView, TilePoint current) {
        TilePoint result = new TilePoint();
        result.copyFrom(current);
        if (canZoomIn(tileView, result.zoom)) {
            result.zoom--;
            result.xPos = current.xPos * 2;
            result.yPos = current.yPos * 2;
        }
        return result;
    }

    /**
     * The whole map at the given zoom, with its size divided by 2^(zoom - 1). At zoom 0 the factor
     * 0.5 truncates to 0 and is raised to 1, so the full size is used.
     */
    @Override
    public TileRect getZoomViewport(TileView tileView, int zoom) {
        TileRect tileRect;
        try {
            JSONObject config = getMapConfig(getActiveMap());
            int scaleFactor = (int) Math.pow(2, zoom - 1);
            if (scaleFactor <= 0) scaleFactor = 1;
            tileRect = new TileRect(0, 0, config.getInt("mapWidth") / scaleFactor, config.getInt("mapHeight") / scaleFactor);
        } catch (Exception e) {
            logError(e);
            tileRect = new TileRect(0, 0, 0, 0);
        }
        return tileRect;
    }

    /**
     * Converts a tap back to station coordinates: it removes the resolution scale, then multiplies
     * by 2^(zoom - 1). Extra-extra-high tiles at zoom 2 turn a tap at (400, 600) into (200, 300)
     * and then (400, 600). The non-forced search only accepts a station within 40.
     */
    @Override
    public void onTileTap(TileView tileView, int xPos, int yPos, int zoom) {
        if (isMapDisabled()) {
            return;
        }
        int scale = (int) Math.pow(2, zoom - 1);
        int xt = unscaleForResolution( xPos );
        int yt = unscaleForResolution( yPos );
        int xx = xt * scale;
        int yy = yt * scale;
        onStationSelected(findNearestStation(xx, yy, false, getActiveMap()));
    }

    /**
     * The value -1 means no station and -2 means a closed one. Only in portrait does a station
     * open station info or, for a rail station, a rail app. Otherwise the pending station is
     * cleared, open station info is closed, and a -2 shows the closed snackbar.
     */
    public void onStationSelected(int stationId) {
        RouteGraph routeGraph = DataManager.getGraph(getActiveMap());
        if (stationId > -1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isMapDisabled()) {
            try {
                StationData stationData = routeGraph.findStationById(stationId);
                if (stationData.hasStationInfo) {
                    openStationInfo(stationId);
                } else if (stationData.isRailStation) {
                    // When the rail planner package can be opened, it gets a details: URI with the
                    // station's display name and rail code. Otherwise the user is offered the
                    // store page.
                    if (Utils.canOpenPackage(getString(R.string.my_trains_package))) {
                        Intent appToLaunch = new Intent("com.teldera.railplanner.LAUNCH_STATION");
                        Uri data = Uri
                                .parse(String.format("details:%s,%s", DataManager.getGraph(getActiveMap()).getStationDisplayName(stationId),
                                        stationData.railCode));
                        appToLaunch.setData(data);
                        startActivity(appToLaunch);
                    } else {
                        promptMarketInstall();
                    }
                }
                updateStationMarker();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!isMapDisabled()) {
            setPendingStationId(-1);
            if (stationInfoShown) {
                resetMapState();
            }
            if (stationId == -2) {
                Utils.makeSnackbar(snackBarLayout, R.string.station_closed, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks the station as pending, opens the station info holder with the station and map index,
     * hides the tabs, records the view for the consumer flow, and scrolls the map to the station.
     */
    public void openStationInfo(int stationId) {
        setPendingStationId(stationId);

        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        args.putInt("active-map", getActiveMap());

        getHomeActivity().showFragment("StationInfoHoldFragment", args);
        stationInfoShown = true;
        hideTabs();
        Logger.d("MapFragment", "Station clicked");

        ConsumerFlowHelper.markStationInfoViewed(getContext());

        centreOnStation(stationId);
    }

    /**
     * Called when station info appears. It resets the title, switches to the station info toolbar
     * and drops the padding.
     */
    public void onStationInfoShown(){
        Logger.d("MXMapFragment", "onStationInfoResumed");
        getActivity().setTitle(getString(R.string.map_title));
        getHomeActivity().showStationInfoToolbar();
        clearPadding();

    }
    /**
     * Re-selects and re-centres on a station. One second later it redraws the highlight, so the
     * overlay is drawn after the scroll animation has started.
     */
    public void onStationRestored(int stationId) {
        setPendingStationId(stationId);
        centreOnStation(stationId);

        // Refresh the station overlay after a short delay.
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        settleCentre();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },
            1000);
    }

    private void centreOnStation(int stationId) {
        TilePoint centre = this.computeStationCentre(stationId);
        if (tileView != null && centre != null) {
            animateCentreTo(centre);
        }
    }
    /**
     * Takes the station's config coordinates, scales them to the tile resolution and adds the
     * offsets. With a visible height of 1200, the centre lies 400 below the station, so the
     * station shows 200 px from the top. It returns null before the tile view exists.
     */
    private TilePoint computeStationCentre(int stationId) {
        if (tileView != null) {
            updatePinchZoom();
            RouteGraph routeGraph = DataManager.getGraph(getActiveMap());
            int xo = routeGraph.getStationX(stationId);
            int yo = routeGraph.getStationY(stationId);
            int x = scaleForResolution( xo );
            int y = scaleForResolution( yo );
            int offsetX = getHorizontalOffset();
            int offsetY = getVerticalOffset();
            Logger.verbose("MXMapFragment", "Offset ["+offsetY+"]");
            Logger.verbose("MXMapFragment", "1: x["+x+"] y["+y+"] y+centre["+(y+offsetY)+"]");
            return new TilePoint(x+offsetX, y+offsetY, tileView.getZoomLevel());
        } else {
            return null;
        }
    }
    /**
     * A third of the visible height, or 150 when there is no visible rectangle. For example,
     * origin 0 and bottom 1200 give 400.
     */
    private int getVerticalOffset(){
        TileRect tileRect = tileView.getVisibleRectangle();
        if (tileRect != null){
            Logger.verbose("MXMapFragment", "visible originY["+tileRect.origin.yPos+"] bottom["+tileRect.bottom()+"]");
            return ( (tileRect.bottom() - tileRect.origin.yPos ) / 3 );
        } else {
            return 150;
        }
    }
    /**
     * Detaches the overlays and, for a pending station, builds a pulse highlight at its scaled
     * position. The highlight replaces the overlays only if the position differs from the current
     * one. The overlays are attached again at the end whether or not anything changed.
     */
    private void updateStationMarker() {
        overlayView.detachOverlays();
        RouteGraph routeGraph = DataManager.getGraph(getActiveMap());
        int stationId = getPendingStationId();
        if (stationId != -1) {
            if (!this.isMapDisabled()) {
                PulseHighlight station = new PulseHighlight();
                station.attach(this.overlayView);
                int xo = routeGraph.getStationX(stationId);
                int yo = routeGraph.getStationY(stationId);
                int x = scaleForResolution( xo );
                int y = scaleForResolution( yo );
                if (tileView != null) {
                    int offsetY = getVerticalOffset();
                    int offsetX = getHorizontalOffset();
                    TilePoint centre = new TilePoint(x+offsetX, y+offsetY, tileView.getZoomLevel());
                    // The offsets are added for the centre and then subtracted again, so the
                    // marker sits at the scaled station position.
                    station.setMarker(0, centre.xPos-offsetX, centre.yPos-offsetY);
                    if (isSelectionChanged(station)) {
                        overlayView.clearOverlays();
                        overlayView.addOverlay(station);
                    }
                }
            }
        }
        // A station highlight while station info is open turns the walking overlay state off and
        // refreshes the menu icon.
        if (walkingRouteEnabled && stationInfoShown) {
            walkingRouteEnabled = false;
            getActivity().invalidateOptionsMenu();
        }
        overlayView.attachOverlays();
    }

    /**
     * Converts config coordinates to tile pixels: halved for low resolution, times 1.5 for
     * extra-high, doubled for extra-extra-high and unchanged otherwise. For extra-high, 100
     * becomes 150.
     */
    int scaleForResolution( int n ) {
        Utils.TileResolution res = Utils.getTileResolution(getResources(), tileView.getConfig());
        if ( res == Utils.TileResolution.LOW_RES ) {
            n /= 2;
        } else if ( res == Utils.TileResolution.XHIGH_RES ) {
            n = n * 3 / 2;
        } else if ( res == Utils.TileResolution.XXHIGH_RES ) {
            n *= 2;
        }

        return n;

    }

    /**
     * The inverse of scaleForResolution. For extra-high it divides before multiplying, so 100
     * gives 33 * 2 = 66, not 67, and round trips can lose up to 2 units.
     */
    private int unscaleForResolution( int n ) {
        Utils.TileResolution res = Utils.getTileResolution(getResources(), tileView.getConfig());
        if ( res == Utils.TileResolution.LOW_RES ) {
            n *= 2;
        } else if ( res == Utils.TileResolution.XHIGH_RES ) {
            n = n / 3 * 2;
        } else if ( res == Utils.TileResolution.XXHIGH_RES ) {
            n /= 2;
        }

        return n;

    }

    private boolean isSelectionChanged(PulseHighlight station) {
        PulseHighlight existing = overlayView.getSelectedStationOverlay();
        if (existing == null) {
            return true;
        } else {
            TileInfo existingTile = existing.getMarker();
            TileInfo requestedTile = station.getMarker();
            // Only the position is compared, so a new highlight that matches in both keeps
            // the current overlay instead of replacing it.
            return existingTile == null || existingTile.xPos != requestedTile.xPos || existingTile.yPos != requestedTile.yPos;
        }
    }

    private void reloadActiveMap() {
        revealMap(getActiveMap());
    }

    /**
     * Only sets the index. It loads nothing and starts no analytics events, which is why
     * onCreateView uses it before the map is built.
     */
    void selectMapSilently(int mapIndex) {
        setActiveMap(mapIndex);
    }

    /**
     * The previous index and centre are captured first, because loadMap overwrites activeMap.
     * Without an attached reveal view or with tabs off, the map loads and is placed at once.
     */
    private void revealMap(final int mapIndex) {
        final int previousMap = getActiveMap();
        final TilePoint centre = tileView.getCentre();
        if (circularRevealView.isAttachedToWindow() && tabsEnabled) {
            circularRevealView.bringToFront();
            circularRevealView.setVisibility(View.GONE);

            if (mapIndex != 1) {
                // Map 1 reveals with the night base colour and all other maps with the normal
                // background.
                circularRevealView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_colour));
            } else {
                circularRevealView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.night_map_base_colour));
            }

            int numMaps = 1;
            JSONArray maps = ConfigManager.getInstance().getMaps();
            if (maps != null) {
                numMaps = maps.length();
            }

            // The circle grows from the tab's share of the width. With 3 maps, a width of 1080 and
            // map index 1, cx is 1080 * 2 / 4 = 540, the middle tab, and cy is the bottom of the
            // tab bar.
            int cx = (circularRevealView.getLeft() + circularRevealView.getRight()) * (mapIndex+1) / (numMaps+1);
            int cy = tabLayout.getHeight();
            // 1.2 times the larger side, so the circle covers the whole view from any starting
            // point.
            int finalRadius = (int) Math.max(circularRevealView.getWidth() * 1.2, circularRevealView.getHeight() * 1.2);

            Animator anim = ViewAnimationUtils.createCircularReveal(circularRevealView, cx, cy, 0, finalRadius);

            anim.addListener(new Animator.AnimatorListener() {
                private boolean mapChanged;

                @Override
                public void onAnimationStart(Animator animator) {
                    // The new map loads as the circle starts to grow, and its result records
                    // whether this was a first load with no centre.
                    mapChanged = loadMap(mapIndex);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The tile view is hidden while onMapRevealed moves the centre, then shown
                    // again. The jump therefore happens out of sight as the reveal view is
                    // removed.
                    tileView.setVisibility(View.GONE);
                    onMapRevealed(mapChanged, centre, previousMap, mapIndex);
                    circularRevealView.setVisibility(View.GONE);
                    tileView.setVisibility(View.VISIBLE);
                }
                @Override public void onAnimationCancel(Animator animator) { }
                @Override public void onAnimationRepeat(Animator animator) { }
            });
            if (gestureHandled){
                circularRevealView.setVisibility(View.VISIBLE);
            }else {
                circularRevealView.setVisibility(View.GONE);
            }
            anim.start();

        } else {
            boolean mapChanged = loadMap(mapIndex);
            onMapRevealed(mapChanged, centre, previousMap, mapIndex);
            circularRevealView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the index active, sets up the tile view with that map's config and re-attaches the
     * touch listener. It starts the map's analytics event and counts its use. It returns true only
     * when the centre was still (0,0) and had to be given a default.
     */
    private boolean loadMap(int mapIndex) {
        JSONObject config = getMapConfig(mapIndex);
        setActiveMap(mapIndex);
        tileView.setup(this, config);
        if (tabsEnabled) {
            tileView.setOnTouchListener(touchListener);
        }
        boolean mapChanged = false;
        // When no centre has been set yet (0,0), use the configured or a middle default.
        if (tileView.getCentre().xPos == 0 && tileView.getCentre().yPos == 0) {
            if (config.has("centerPoint")) {
                JSONObject sp = config.optJSONObject("centerPoint");
                tileView.setCentre(new TilePoint(sp.optInt("defaultXPos"), sp.optInt("defaultYPos"), 1));
            } else {
                // Without a configured centerPoint, the default centre is the middle of the map at
                // zoom 1. For example, 2000 by 1500 gives (1000, 750).
                tileView.setCentre(new TilePoint(config.optInt("mapWidth") / 2, config.optInt("mapHeight") / 2, 1));
            }
            mapChanged = true;
        }

        if (getActiveMap() == 0) {
            AnalyticsManager.logFlurryEventWithFlag("Map Standard", true);
        } else if (ConfigManager.isTubemapIndex(getActiveMap())) {
            AnalyticsManager.logFlurryEventWithFlag("Map Night", true);
        } else {
            AnalyticsManager.logFlurryEventWithFlag("Map Secondary", true);
        }

        this.incrementMapUsage();
        return mapChanged;
    }


    /**
     * After a real switch, it finds the station nearest the old centre on the old map. It centres
     * on that station's position on the new map, or scales the old centre when the station is
     * missing. A first load, or a centre near a closed station, keeps the centre as it is.
     */
    private void onMapRevealed(boolean initialLoad, TilePoint currentCentre, int previousMap, int newMap) {
        setPendingStationId(-1);
        if (!initialLoad) {
            int nearestStationId = findStationNear(currentCentre, previousMap);
            if (nearestStationId != -1 && nearestStationId != -2) {
                RouteGraph routeGraph = DataManager.getGraph(newMap);
                StationData station = routeGraph.findStationById(nearestStationId);
                // On the tube map index, a station without night service is treated as absent, so
                // the proportional centre is used instead.
                if (station != null && !station.nightService && ConfigManager.isTubemapIndex(newMap))
                    station = null;
                if (walkingRouteEnabled) {
                    setOverlayBackground();
                }
                if (station != null) {
                    // centre on the station's position in the new map if one is available
                    TilePoint stationCentre = new TilePoint(scaleForResolution(station.mapX), scaleForResolution(station.mapY), 1);
                    this.moveCentre(stationCentre);
                } else {
                    // ...or the same relative position if it's not.
                    TilePoint scaleMatch = scaleCentre(currentCentre, previousMap, newMap);
                    if (scaleMatch != null) {
                        this.moveCentre(scaleMatch);
                    }
                }
            }
        }
        this.refreshStationOverlay();
        if (getHomeActivity() != null) {
            getHomeActivity().invalidateOptionsMenu();
        }
    }


    /**
     * Maps the centre by the ratio of map sizes. With an old map of 2000x1500 and a new one of
     * 3000x2000, (1000, 750) becomes (1500, 1000) at zoom 1. A missing size, or a result outside
     * the new map, returns the old centre unchanged.
     */
    private TilePoint scaleCentre(TilePoint currentCentre, int previousMap, int newMap) {
        JSONObject oldConfig = getMapConfig(previousMap);
        JSONObject newConfig = getMapConfig(newMap);
        double w1 = oldConfig.optInt("mapWidth");
        double h1 = oldConfig.optInt("mapHeight");
        double w2 = newConfig.optInt("mapWidth");
        double h2 = newConfig.optInt("mapHeight");
        if (w2 > 0 && w1 > 0 && h2 > 0 && h1 > 0) {
            double wr = w2 / w1;
            double hr = h2 / h1;
            int newX = (int) (currentCentre.xPos * wr);
            int newY = (int) (currentCentre.yPos * hr);
            if (newX <= w2 && newY <= h2) {
                return new TilePoint(newX, newY, 1);
            }
        }
        return currentCentre;
    }

    /**
     * Forced search on the given map, so any open station is returned however far away it is. -2
     * still marks a closed station.
     */
    private int findStationNear(TilePoint currentCentre, int ofMapIndex) {
        return findNearestStation(unscaleForResolution(currentCentre.xPos), unscaleForResolution(currentCentre.yPos), true, ofMapIndex);
    }

    public void logError(Throwable e) {
        e.printStackTrace();
    }

    /**
     * Zoom levels run at or above 1 here: only levels above 1 can go down, and only levels below 1
     * can go up.
     */
    @Override
    public boolean canZoomIn(TileView tileView, int zoomLevel) {
        return zoomLevel > 1;
    }

    @Override
    public boolean canZoomOut(TileView tileView, int zoomLevel) {
        return zoomLevel < 1;
    }

    boolean isMapDisabled() {
        return false;
    }


    /**
     * Scrolls the centre to target in steps posted to the main handler. Without animations it
     * jumps there. The step count is the distance divided by 80, so a move of 800 units takes 10
     * steps.
     */
    void animateCentreTo(TilePoint target) {
        if (!Utils.areAnimationsEnabled(getActivity())) {
            if (tileView != null ) {
                this.moveCentre(target);
            }
            return;
        }

        TilePoint centre = this.tileView.getCentre();
        targetCentre = target;

        double scrollXOffset = centre.xPos > target.xPos ? centre.xPos - target.xPos : target.xPos - centre.xPos;
        double scrollYOffset = centre.yPos > target.yPos ? centre.yPos - target.yPos : target.yPos - centre.yPos;
        double distance = Math.sqrt(scrollXOffset*scrollXOffset+scrollYOffset*scrollYOffset);

        int steps = (int) (distance / 80);
        steps = Math.max(1, steps);

        // Steps are held between 5 and 30. Counts up to 5 use 5 steps and counts of 30 or
        // more use 30, so 5000 units, which give 62, become 30. animationSteps is static, so all
        // instances share the last value set.
        if (steps < 30 && steps > 5) {
            MapFragment.animationSteps = steps;
        } else if (steps < 30) {
            MapFragment.animationSteps = 5;
        } else {
            MapFragment.animationSteps = 30;
        }
        this.startCentre = new TilePoint(centre.xPos, centre.yPos, centre.zoom);
        this.prepareScrollAnimation();
        animationStep = 0;
        handler.post(scrollRunnable);
    }

    /**
     * Clamps the target to the map bounds and splits the distance into whole-number steps. A dx of
     * 805 over 10 steps gives a step of 80, and the last step snaps to the target to make up the
     * rest.
     */
    private void prepareScrollAnimation() {
        if (tileView != null && targetCentre != null && startCentre != null) {
            endCentre = tileView.clampToBounds(new TilePoint(targetCentre));
            stepX = (endCentre.xPos - startCentre.xPos) / animationSteps;
            stepY = (endCentre.yPos - startCentre.yPos) / animationSteps;
        }
    }

    /**
     * Shared by all instances and rewritten by animateCentreTo before each animation.
     */
    private static int animationSteps = 30;
    private int stepX = 0;
    private int stepY = 0;
    private TilePoint startCentre;
    private int animationStep = 0;
    private Handler handler = new Handler();
    /**
     * Each run recomputes the steps, moves to start + step * index, and reposts itself with no
     * delay. The indexes run from 0 to animationSteps, so 10 steps make 11 moves, the last of them
     * to targetCentre.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            prepareScrollAnimation();
            TilePoint point = new TilePoint();
            if (MapFragment.this.animationStep == MapFragment.animationSteps) {
                point.xPos = targetCentre.xPos;
                point.yPos = targetCentre.yPos;
                point.zoom = targetCentre.zoom;
            } else {
                point.xPos = (startCentre.xPos + (stepX * (MapFragment.this.animationStep)));
                point.yPos = (startCentre.yPos + (stepY * (MapFragment.this.animationStep)));
                point.zoom = endCentre.zoom;
            }
            if (tileView != null) {
                moveCentre(point);
            }
            MapFragment.this.animationStep++;
            if (MapFragment.this.animationStep <= MapFragment.animationSteps && tileView != null && handler != null && scrollRunnable != null) {
                handler.postDelayed(scrollRunnable, 0);
            }
        }
    };



    /**
     * Linear scan of every station's latitude and longitude, keeping the least distance in metres.
     * -1 is the "none yet" mark for both the id and the distance. A failure, such as an unparsable
     * coordinate, returns -1.
     */
    private int findNearestStationId(Location location) {
        try {
            RouteGraph routeGraph = DataManager.getGraph(getActiveMap());
            Iterator<Integer> iterator = routeGraph.getStationIds().iterator();
            int closest = -1;
            int closestDistance = -1;
            while (iterator.hasNext()) {
                Integer stationId = iterator.next();
                StationData stationData = routeGraph.findStationById(stationId.intValue());
                int distance = LocationHelper.distanceMeters(location.getLatitude(), location.getLongitude(), Double.parseDouble(stationData.latitude),
                        Double.parseDouble(stationData.longitude));
                // Only a strictly smaller distance replaces the current best, so on a tie the
                // station met first wins.
                if (closestDistance != -1 && distance >= closestDistance) {
                    continue;
                }
                closest = stationId;
                closestDistance = distance;
            }
            return closest;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Uses the Manhattan distance in config coordinates. A tap at (130, 115) against a station at
     * (100, 100) is 30 + 15 = 45, which is over 40, so a non-forced search returns -1. A station
     * with info that is not open returns -2.
     */
    private int findNearestStation(int x, int y, boolean force, int ofMapIndex) {
        RouteGraph routeGraph = DataManager.getGraph(ofMapIndex);

        int stationId = -1;
        float minDistance = Float.MAX_VALUE;
        for (StationData station : routeGraph.getStations()) {
            float distance = Math.abs((float) x - station.mapX) + Math.abs((float) y - station.mapY);
            if (distance < minDistance) {
                stationId = station.id;
                minDistance = distance;
            }
        }

        if (force || !(minDistance > 40)) {
            if (routeGraph.findStationById(stationId).hasStationInfo && !routeGraph.findStationById(stationId).isOpen) {
                return -2;
            } else {
                return stationId;
            }
        } else {
            return -1; // No Station Found
        }
    }


    /**
     * Starts from the map's "highRes" block and switches to "XhighRes" or "XXhighRes" for those
     * resolutions. The JSON keys and coordinates read everywhere else come from the block chosen
     * here.
     */
    private JSONObject getMapConfig(int mapIndex) {
        JSONObject mapConfig = ConfigManager.getInstance().getMap(mapIndex);
        JSONObject config = mapConfig.optJSONObject("highRes");

        Utils.TileResolution res = Utils.getTileResolution(getResources(), mapConfig);
        if (res == Utils.TileResolution.XHIGH_RES) {
            config = mapConfig.optJSONObject("XhighRes");
        } else if (res == Utils.TileResolution.XXHIGH_RES) {
            config = mapConfig.optJSONObject("XXhighRes");
        }
        return config;
    }

    /**
     * Asks whether to open the store page for the rail app. Only the positive button starts the
     * store intent.
     */
    private void promptMarketInstall() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.market_url) + getString(R.string.my_trains_package)));
                    startActivity(intent);
                }
            }
        };
        new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setMessage(getString(R.string.launch_market_query))
                .setPositiveButton(getString(R.string.yes), listener).setNegativeButton(getString(R.string.no), listener).show();
    }

    /**
     * A resolvable failure starts the resolution with REQUEST_CHECK_SETTINGS. Otherwise the Play
     * services error dialog is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
        }
    }

    /**
     * Unregisters first, so the next connect from onStart does not start locating on its own. Only
     * a connect that locateNearest started leads to a location fix.
     */
    @Override
    public void onConnected(Bundle bundle) {
        googleApiClient.unregisterConnectionCallbacks(this);
        startLocating();
    }

    /**
     * Offers the system location settings. Any button or a cancel clears locationDisplayed.
     */
    private void showLocationSettingsPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.enable_location_title));
        builder.setMessage(getString(R.string.enable_location_message));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                locationDisplayed = false;
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDisplayed = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationDisplayed = false;
            }
        });
        final AlertDialog dialog = builder.create();

        // The dialog is shown on the UI thread, and locationDisplayed is set there once it is up.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                locationDisplayed = true;
            }
        });
    }

    @Override
    public void selectMapScreen() {
    }

    @Override
    protected String getIndexName() {
        return "Map Screen";
    }

    @Override
    protected String getScreenPath() {
        return "MapFragment";
    }

    /**
     * A fix turns the walking overlay off, highlights the nearest station and scrolls to it. A
     * snackbar warns when that station is more than 10000 metres (10 km) from the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (walkingRouteEnabled) {
                walkingRouteEnabled = false;
                getActivity().invalidateOptionsMenu();
            }
            int stationId = findNearestStationId(location);
            RouteGraph routeGraph = DataManager.getGraph(getActiveMap());
            this.setPendingStationId(stationId);
            this.updateStationMarker();
            this.centreOnStation(stationId);
            StationData stationData = routeGraph.findStationById(stationId);
            Location stationLocation = new Location("station location");
            stationLocation.setLatitude(Double.parseDouble(stationData.latitude));
            stationLocation.setLongitude(Double.parseDouble(stationData.longitude));
            if (location.distanceTo(stationLocation) > 10000) {
                Utils.makeSnackbar(snackBarLayout, R.string.outside_area_message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores a null point or a missing tile view, and redraws through postInvalidate after
     * setting the centre.
     */
    private void moveCentre(TilePoint point) {
        if (point != null && tileView != null) {
            tileView.setCentre(point);
            tileView.postInvalidate();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Non-OK results are dropped before the data is read. A station result centres on the station
     * and logs the home or work tag. A login result opens the login screen that fits the city.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        SearchableLocation result = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
        if (requestCode == 3463) {
            SearchableLocation.Type resultType = data.getParcelableExtra("SEARCH_RESULT_TYPE");
            if (resultType == SearchableLocation.Type.STATION) {
                onStationSearched((StationSearchResult) result);
                String locationTag = data.getStringExtra("SEARCH_LOCATION_TAG");
                Bundle bundle = new Bundle();
                bundle.putString("source", "search");

                if (locationTag != null) {
                    if (locationTag.equals("home")){
                        bundle.putString("place", "home");
                        AnalyticsManager.logFirebaseEventWithLog("Favourite_place_selected", bundle );
                    }else if (locationTag.equals("work")){
                        bundle.putString("place", "work");
                        AnalyticsManager.logFirebaseEventWithLog("Favourite_place_selected", bundle);
                    }
                }
            }
            if (resultType == SearchableLocation.Type.USER_LOGIN && getHomeActivity() != null) {
                if(FavouriteManager.isSupportedCity){
                    getHomeActivity().showLoginForSupportedCity();
                }else {
                    getHomeActivity().showLoginForUnsupportedCity();
                }
                getHomeActivity().resetToolbar();
                Bundle bundle = new Bundle();
                bundle.putString("source", "search");
                AnalyticsManager.logFirebaseEventWithLog("Favourite_place_upsell_selected", bundle);

            }
        }
    }
    /**
     * Forces portrait first, because station selection only takes effect in portrait. It then
     * highlights the station and scrolls to it. Station info opens only when the route graph
     * reports a lift there.
     */
    private void onStationSearched(StationSearchResult locationResult) {

        Logger.d("MXMapFragment", "Location Selected");
        if (!getHomeActivity().isPortrait()) {
            getHomeActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        short id = locationResult.getStationId();

        this.setPendingStationId(id);

        centreOnStation(id);

        RouteGraph routeGraph = DataManager.getGraph(getActiveMap());
        if (routeGraph.hasLift(id)) {
            Bundle args = new Bundle();
            args.putInt("station-id", id);
            args.putInt("active-map", getActiveMap());
            getHomeActivity().showFragment("StationInfoHoldFragment", args);
            stationInfoShown = true;
            this.animateTabs(false);
        }
    }

    /**
     * Applies bottom padding for a station marker. A height of 0 or less always clears it.
     */
    public void refreshPadding( int height) {
        applyRoutePadding(height, false);
    }

    private void applyRoutePadding(int height, boolean fromJourneyDraw) {
        try {
            TileRect visible = tileView.viewportAtZoom(tileView.getZoomLevel());
            if (height > 0) {
                int markerY = 0;
                if (overlayView != null) {
                    markerY = fromJourneyDraw ? overlayView.getRouteOverlay().getMarker().yPos : overlayView.getSelectedStationOverlay().getMarker().yPos;
                }

                // Pads the bottom by height only when the visible height minus the marker's y
                // is under 400. A missing overlay or marker throws, and the catch leaves the
                // padding unchanged.
                boolean fixScroll = (visible.size.height - markerY) < 400;
                if (fixScroll) {
                    setBottomPadding(height);
                } else {
                    setBottomPadding(0);
                }
            } else {
                setBottomPadding(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads the map holder's bottom, then sets the tile view's centre to its current value again.
     */
    private void setBottomPadding(int height) {
        View holder = getView().findViewById(R.id.mapViewHolder);

        holder.setPadding(0, 0, 0, height);
        tileView.setCentre(tileView.getCentre());
        holder.invalidate();
    }

    /**
     * Always 0, so station centring only shifts the centre vertically.
     */
    private int getHorizontalOffset() {
        return 0;
    }

    /**
     * Returns 1 - t^(2*strength) once the input is mirrored. With strength 2 and t = 0.5, it gives
     * 1 - 0.0625 = 0.9375, so the tabs stay almost hidden until late in the reveal.
     */
    public class PowerInterpolator implements Interpolator {
        float strength = 1.0f;
        PowerInterpolator(float strength) {
            this.strength = strength;
        }
        @Override
        public float getInterpolation(float input) {
            // Mirroring turns 0..1 into 1..0, which makes the curve start at 1 and end at 0.
            input = Math.abs(input - 1.0f);
            if (strength == 1.0f) {
                return 1.0f - (1.0f - input) * (1.0f - input);
            } else {
                return (float)(1 - Math.pow(1-input, strength*2));
            }
        }
    }

    /**
     * Sits in front of the tile view's own touch handling. Events the gesture detector reports as
     * handled stop here, and all others go on to tileView.onTouch.
     */
    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        GestureDetector gestureDetector;
        Context context;

        TouchGestureListener(Context context) {
            this(context, null);
        }

        /**
         * When no detector is passed, a new one is created with this listener as its callback.
         */
        TouchGestureListener(Context context, GestureDetector gestureDetector) {
            gestureDetector = (gestureDetector == null) ? new GestureDetector(context, this) : gestureDetector;
            this.context = context;
            this.gestureDetector = gestureDetector;
        }

        /**
         * A mostly horizontal fling of more than 300 px at more than 12500 px/s moves one tab. A
         * right-to-left fling goes from map 0 to 1 or from 1 to 2, and a left-to-right fling goes
         * back. Flings are ignored while station info is shown.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (!stationInfoShown) {
                        if ((e1.getX() - e2.getX()) > 300 && Math.abs(velocityX) > 12500) {
                            if (getActiveMap() == 0) {
                                tabLayout.getTabAt(1).select();
                            } else if (getActiveMap() == 1) {
                                tabLayout.getTabAt(2).select();
                            }
                        } else if (e2.getX() - e1.getX() > 300 && Math.abs(velocityX) > 12500) {
                            if (getActiveMap() == 2) {
                                tabLayout.getTabAt(1).select();
                            } else if (getActiveMap() == 1) {
                                tabLayout.getTabAt(0).select();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        /**
         * Records whether the gesture detector consumed the event. revealMap reads this to decide
         * whether the reveal circle is shown.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (gestureDetector.onTouchEvent(event)) {
                gestureHandled = true;
                return true;
            }
            else {
                gestureHandled = false;
                return tileView.onTouch(v, event);
            }
        }
    }
}
