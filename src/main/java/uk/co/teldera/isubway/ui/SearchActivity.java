/*
 * Lets the user search for and pick a station, point of interest, saved place, recent place or
 * current location, and hands the pick back to the launching screen through setResult. Each edit
 * of the search box rebuilds four sections (matches, recents, nearby, saved places) and passes
 * each one to a LocationListAdapter, which a SectionedAdapter wraps with headers. The search type
 * and active map id from the intent decide which SearchableLocation types each section may hold.
 * Route searches can also post a delayed web search, whose response fills the live section. For
 * location, connectLocationClient builds a GoogleApiClient, then onConnected and
 * checkLocationPermission lead to requestLocationFix, and onLocationChanged stores the fix and
 * rebuilds the nearby list through loadNearbyStations.
 */
package uk.co.teldera.isubway.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.geocode.GeocodeSearch;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.CurrentLocation;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.LiveLocation;
import uk.co.teldera.isubway.model.Place;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.playservices.PlayServicesChecker;
import uk.co.teldera.isubway.search.LocationListAdapter;
import uk.co.teldera.isubway.search.LocationSearch;
import uk.co.teldera.isubway.search.SectionedAdapter;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class SearchActivity extends BaseDrawerActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener,
    HttpRequest.ResponseListener, GeocodeSearch.ResultListener, LocationListAdapter.LocationClickListener {

  /**
   * Read from the "SEARCH_RESULT_TYPE" extra. TYPE_FIND limits every section to stations, the
   * route types allow POIs and web results, and TYPE_TAGGED_PLACE drops the saved-places section
   * and the current-location row.
   */
  public enum SearchType {TYPE_ROUTE_START, TYPE_ROUTE_END, TYPE_FIND, TYPE_TAGGED_PLACE}

  /**
   * The same code is used by both permission requests, and onRequestPermissionsResult matches on
   * it.
   */
  private static final int LOCATION_REQUEST_CODE = 4;
  private SearchType searchType = SearchType.TYPE_FIND;
  /**
   * Graph id given to DataManager.getGraph. Many branches treat 0 differently from other ids, and
   * only map 0 offers POI, local-search and current-location types in route searches.
   */
  private int activeMapId = 0;
  private ArrayList<SearchableLocation> stationResults;
  private ArrayList<LiveLocation> webResults;
  /**
   * The filtered nearby list given to the adapter. nearbyLocations holds the unfiltered source,
   * which only loadNearbyStations rebuilds.
   */
  private ArrayList<SearchableLocation> nearbyResults;
  private ArrayList<SearchableLocation> savedPlaces;
  private ArrayList<SearchableLocation> recentResults;
  private ArrayList<SearchableLocation> nearbyLocations;
  /**
   * Raw favourites copied in by updateSavedPlaces. savedPlaces is the filtered or prompt list the
   * adapter actually receives.
   */
  private ArrayList<SearchableLocation> savedLocations;
  private GoogleApiClient apiClient = null;
  /**
   * Static, so it is shared by every instance and outlives recreation of the activity within the
   * process. It seeds the nearby list in connectLocationClient and adds a latlong to web searches.
   */
  private static Location lastKnownLocation = null;
  private EditText searchBox;
  private HttpRequest httpRequest;
  private LocationListAdapter resultsAdapter;
  private TextWatcher textWatcher;
  /**
   * Holds the pending delayed web search. A new Handler is created for each qualifying edit, and
   * cancelPendingSearch clears the current one.
   */
  private Handler handler;

  @Override protected String getScreenName() {
    return "SearchActivity";
  }

  /**
   * Clears a station's subtitle, which may hold the distance text set by loadNearbyStations, so it
   * is not carried into the returned result. A null click is ignored.
   */
  @Override public void onLocationClicked(SearchableLocation location) {
    if (location != null) {
      if (location instanceof StationSearchResult) {
        ((StationSearchResult) location).setSubtitle(null);
      }
      selectLocation(location);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_activity);
    toolbar = findViewById(R.id.search_toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // A missing type keeps TYPE_FIND, and a missing map id gives 0.
    if (getIntent() != null && getIntent().getExtras() != null) {
      SearchType type = (SearchType) getIntent().getExtras().getSerializable(
          "SEARCH_RESULT_TYPE");
      if (type != null) {
        searchType = type;
      }
      activeMapId = getIntent().getExtras().getInt("SEARCH_ACTIVE_MAP", 0);
    }
    recentResults = new ArrayList<>();
    nearbyLocations = new ArrayList<>();
    nearbyResults = new ArrayList<>();
    webResults = new ArrayList<>();
    stationResults = new ArrayList<>();
    savedLocations = new ArrayList<>();
    savedPlaces = new ArrayList<>();
    searchBox = findViewById(R.id.searchBox);
    // The route-specific hints apply only to non-find searches with a map id of 0 or less.
    if (getSearchType() != SearchType.TYPE_FIND && activeMapId <= 0) {
      if (searchType == SearchType.TYPE_ROUTE_START) {
        searchBox.setHint(R.string.route_where_are_you_starting);
      } else if (searchType == SearchType.TYPE_ROUTE_END) {
        searchBox.setHint(R.string.route_where_are_you_going);
      } else {
        searchBox.setHint(R.string.search_hint_station_only);
      }
    } else {
      searchBox.setHint(R.string.search_hint_station_only);
    }
    Button locationButton = findViewById(R.id.location_button);
    if ("newyork".equalsIgnoreCase("newyork")) {
      tintLocationButton(locationButton, R.color.white);
    } else {
      tintLocationButton(locationButton, R.color.black);
    }
    InputMethodManager imm =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }
    RecyclerView resultsList = findViewById(R.id.search_results_list);
    resultsList.setLayoutManager(new LinearLayoutManager(this));
    resultsAdapter = new LocationListAdapter(this, activeMapId, this);
    RecyclerView.Adapter sectionedAdapter =
        new SectionedAdapter(this, R.layout.search_header, R.id.section_text, resultsAdapter);
    resultsList.setAdapter(sectionedAdapter);
    // Every edit rebuilds all four sections from the full text. Only the web search is delayed.
    textWatcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSearchResults(s.toString());
        updateRecentResults(s.toString());
        updateNearbyResults(s.toString());
        updateSavedPlaces(s.toString());
      }

      @Override public void afterTextChanged(Editable s) {
      }
    };
    searchBox.addTextChangedListener(textWatcher);
    httpRequest = new HttpRequest(this);
    if (LocationHelper.isLocationEnabled(this, true) && apiClient != null && apiClient
        .isConnected()) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED && ActivityCompat
          .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        return;
      }

      // Uses the cached fused location to fill the nearby list straight away.
      Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
      if (location != null) {
        loadNearbyStations(new LatLng(location.getLatitude(), location.getLongitude()));
      }
    }
    // Fills the sections for an empty query so results show before any typing, then starts the
    // location flow.
    updateSavedPlaces("");
    updateRecentResults("");
    updateSearchResults("");
    connectLocationClient();
  }

  /**
   * Removes every pending post, including the delayed web search. It runs before each new query
   * and on destroy, so a stale query never fires.
   */
  private void cancelPendingSearch() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Reconnects after onPause disconnected the client. The connection then reaches onConnected,
    // which checks the permission again.
    if (apiClient != null && !apiClient.isConnected()) {
      apiClient.connect();
    }
  }

  @Override public void onResume() {
    // In find mode, a landscape orientation closes the screen.
    if (getSearchType() == SearchType.TYPE_FIND
        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      finish();
    }
    // Starts a timed event, which onPause ends.
    AnalyticsManager.logFlurryEventWithFlag("Station Search Screen", true);
    AnalyticsManager.setActivityScreen(this, "Search");
    super.onResume();
  }

  @Override public void onPause() {
    super.onPause();
    if (apiClient != null && apiClient.isConnected()) {
      apiClient.disconnect();
    }
    AnalyticsManager.endFlurryTimedEvent("Station Search Screen");
  }

  @Override public void onDestroy() {
    super.onDestroy();
    cancelPendingSearch();
    textWatcher = null;
  }

  @Override public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the ordinal under "type". onCreate reads the type from the intent extras, not from
    // this key.
    outState.putInt("type", searchType.ordinal());
  }

  /**
   * Wrapping lets the compat tint apply on all API levels. SRC_IN keeps the icon's shape (alpha)
   * and replaces its colours with the tint.
   */
  private void tintLocationButton(Button locationButton, int color) {
    Drawable drawable = ContextCompat
        .getDrawable(SubwayApplication.getAppContext(), R.drawable.ic_geolocate);
    if (drawable != null) {
      drawable = DrawableCompat.wrap(drawable);
      DrawableCompat.setTint(drawable, ContextCompat
          .getColor(SubwayApplication.getAppContext(), color));
      DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
      locationButton.setCompoundDrawablesWithIntrinsicBounds(drawable,
          null, null, null);
    }
  }


  @Override public void onResults(final String query, final ArrayList<Place> locations) {
    // Geocode results arrive asynchronously. They are dropped if the box text no longer equals
    // their query, otherwise they are appended to the current matches.
    if (locations != null && searchBox.getText().toString().equals(query)) {
      stationResults.addAll(locations);
      resultsAdapter.setPoiLocations(stationResults);
    }
  }

  /**
   * Resets both match lists and cancels any pending web search, then picks types by search type
   * and map. For example, a route start typing "Tim" on map 0 gets station and POI matches at
   * once; if the network is up and the config flag is set, a web search follows 500 ms after the
   * last edit.
   */
  private void updateSearchResults(String query) {
    stationResults.clear();
    webResults.clear();
    resultsAdapter.setLiveLocations(webResults);
    cancelPendingSearch();
    if (searchType != SearchType.TYPE_FIND) {
      if (activeMapId == 0) {
        stationResults.addAll(LocationSearch.searchLocations(query, activeMapId,
            new SearchableLocation.Type[] { SearchableLocation.Type.STATION,
                                            SearchableLocation.Type.POI }));

        if (query.length() > 2 && "newyork".equals("tubemap")) {
          GeocodeSearch search = GeocodeSearch.getInstance(this);
          search.setListener(this);
          search.geocode(query);
        }

        // Needs at least 3 characters, an available network and the "LocationSearchEnabled" config
        // value equal to "true", ignoring case.
        if ((searchType == SearchType.TYPE_ROUTE_START || searchType == SearchType.TYPE_ROUTE_END)
            && query.length() > 2 && Utils.isNetworkAvailable(this)
            && TagContainerManager.getConfigValue("LocationSearchEnabled") != null
            && TagContainerManager
            .getConfigValue("LocationSearchEnabled").equalsIgnoreCase("true")) {
          handler = new Handler();
          // Any further edit within 500 ms cancels this post through cancelPendingSearch, so only
          // the last query of a typing burst is sent.
          handler.postDelayed(() -> {
            performDelayedSearch(query);
          }, 500);
        }
      } else {
        stationResults.addAll(LocationSearch.searchLocations(query, activeMapId,
            new SearchableLocation.Type[] { SearchableLocation.Type.STATION }));
      }
    } else {
      stationResults.addAll(LocationSearch.searchLocations(query, activeMapId,
          new SearchableLocation.Type[] { SearchableLocation.Type.STATION }));
    }
    resultsAdapter.setPoiLocations(stationResults);
  }

  private void performDelayedSearch(final String query) {
    requestSearch(query);
  }

  /**
   * Adds the static location when one is known. For example, query "abc" with a fix at
   * 40.75,-73.99 becomes "query:abc;latlong:40.75,-73.99".
   */
  private void requestSearch(final String query) {
    String url = BaseUrlHelper.buildUrl("search", "query:" + query);
    if (lastKnownLocation != null) {
      url = BaseUrlHelper.buildUrl("search",
          "query:" + query + ";latlong:" + lastKnownLocation.getLatitude()
              + "," + lastKnownLocation.getLongitude());
    }
    httpRequest.execute(url);
  }

  @Override
  public void onSuccess(final HttpRequest request, final String responseString) {
    // Replaces the live results completely. A null response leaves the section empty.
    webResults.clear();
    if (responseString != null) {
      webResults.addAll(LocationSearch.parseLiveSearchResults(responseString));
    }
    resultsAdapter.setLiveLocations(webResults);
  }

  @Override public void onError(final HttpRequest request, final Exception x) {
    x.printStackTrace();
  }

  private void updateRecentResults(String query) {
    ArrayList<SearchableLocation> recents;
    // Route searches on maps 0 or less take recents of all types; other searches take only station
    // recents.
    if (searchType != SearchType.TYPE_FIND && activeMapId <= 0) {
      recents = FavouriteManager.getRecents();
    } else {
      recents = FavouriteManager
          .getRecentsByType(SearchableLocation.Type.STATION);
    }
    // Iterates over a clone so that removing items does not disturb the loop. Station recents
    // whose id is not in the active graph are dropped.
    ArrayList<SearchableLocation> recentsTemp = (ArrayList<SearchableLocation>) recents.clone();
    Set<Integer> stationIds = DataManager.getGraph(activeMapId).getStationIds();
    for (SearchableLocation tempResult : recentsTemp) {
      if (tempResult.getType() == SearchableLocation.Type.STATION && !stationIds
          .contains(tempResult.getId())) {
        recents.remove(tempResult);
      }
    }
    recentResults.clear();
    if (recents.size() > 0) {
      // Non-find searches on map 0 allow station, POI and local-search recents; all other cases
      // allow stations only.
      if (searchType != SearchType.TYPE_FIND && activeMapId == 0) {
        recentResults.addAll(LocationSearch.filterLocations(query, recents,
            new SearchableLocation.Type[] { SearchableLocation.Type.STATION,
                                            SearchableLocation.Type.POI, SearchableLocation.Type.LOCAL_SEARCH_POI }));
      } else {
        recentResults.addAll(LocationSearch.filterLocations(query, recents,
            new SearchableLocation.Type[] { SearchableLocation.Type.STATION }));
      }
    }
    resultsAdapter.setRecentLocations(recentResults);
  }

  private void updateNearbyResults(String query) {
    nearbyResults.clear();
    // Nearby rows appear only for an empty query, so any typed text empties this section. Map 0
    // route searches also include the current-location row.
    if (query == null || query.length() == 0) {
      if (searchType != SearchType.TYPE_FIND && activeMapId == 0) {
        nearbyResults.addAll(LocationSearch.filterLocations(query, nearbyLocations,
            new SearchableLocation.Type[] { SearchableLocation.Type.STATION,
                                            SearchableLocation.Type.POI, SearchableLocation.Type.CURRENT_LOCATION }));
      } else {
        nearbyResults.addAll(LocationSearch.filterLocations(query, nearbyLocations,
            new SearchableLocation.Type[] { SearchableLocation.Type.STATION }));
      }
    }
    resultsAdapter.setNearbyLocations(nearbyResults);
  }

  private void updateSavedPlaces(String query) {
    // The section is only touched when the search type is not TYPE_TAGGED_PLACE and the app is in
    // demo mode or the city is supported.
    if (searchType != SearchType.TYPE_TAGGED_PLACE && (AccountManager.isDemo
        || FavouriteManager.isSupportedCity)) {
      savedPlaces.clear();
      savedLocations.clear();
      // Three cases. Signed out in an unsupported city gives a request-sign-in row. No favourites
      // gives a different USER_LOGIN prompt row. Otherwise favourites are filtered, but only for
      // an empty query, so typing leaves the section empty while prompt rows stay.
      if (!AccountManager.getInstance().isSignedIn()
          && !FavouriteManager.isSupportedCity) {
        StationSearchResult signInLabel = new StationSearchResult(
            getResources()
                .getString(R.string.request_user_sign_in),
            (short) 1, SearchableLocation.Type.USER_LOGIN);
        savedPlaces.add(0, signInLabel);
      } else if (FavouriteLocationManager.getFavouriteList().size() <= 0) {
        StationSearchResult signInLabel = new StationSearchResult(
            getResources()
                .getString(R.string.visit_user_sign_in),
            (short) 1, SearchableLocation.Type.USER_LOGIN);
        savedPlaces.add(0, signInLabel);
      } else {
        savedLocations.addAll(FavouriteLocationManager.getFavouriteList());
        if (query == null || query.length() == 0) {
          if (searchType != SearchType.TYPE_FIND && activeMapId == 0) {
            savedPlaces.addAll(
                LocationSearch.filterLocations(query, savedLocations,
                    new SearchableLocation.Type[] { SearchableLocation.Type.STATION,
                                                    SearchableLocation.Type.POI, SearchableLocation.Type.LOCAL_SEARCH_POI }));
          } else {
            savedPlaces.addAll(
                LocationSearch.filterLocations(query, savedLocations,
                    new SearchableLocation.Type[] { SearchableLocation.Type.STATION }));
          }
        }
      }
      // When the HIDE_FAV_HOME_WORK extra is true, the adapter never receives this list.
      if (!getIntent().getBooleanExtra("HIDE_FAV_HOME_WORK", false)) {
        resultsAdapter.setMyPlaces(savedPlaces);
      }
    }
  }

  private void selectLocation(SearchableLocation location) {
    SearchableLocation selectedLocation = location;
    // Records station, POI and local-search picks as recents. A POI is first swapped for the
    // graph's own point of interest with the same id, narrowed to short.
    switch (selectedLocation.getType()) {
      case STATION:
        FavouriteManager.addRecent(selectedLocation);
        break;
      case POI:
        selectedLocation =
            DataManager.getGraph(activeMapId).findPointOfInterest((short) selectedLocation.getId());
        FavouriteManager.addRecent(selectedLocation);
        break;
      case LOCAL_SEARCH_POI:
        FavouriteManager.addRecent(selectedLocation);
        break;
      default:
        break;
    }
    // On a non-zero map, a tagged place other than "CurrentLocation" is not returned. Home and
    // work show a toast, other tags return silently, and the screen stays open in both cases.
    if (selectedLocation.getLocationTag() != null && activeMapId != 0
        && !selectedLocation.getLocationTag().equals("CurrentLocation")) {
      if (!selectedLocation.getLocationTag().equals("home") && !selectedLocation.getLocationTag()
          .equals("work")) {
        return;
      } else {
        Toast.makeText(this, getString(R.string.home_work_not_available),
            Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      HashMap<String, String> params = new HashMap<>();
      params.put("SelectedStation", selectedLocation.getTitle());
      AnalyticsManager.logFlurryEventWithParams("Search Selected", params);
      Intent in = new Intent();
      // Both casts assume the location and its Type implement Parcelable; otherwise a
      // ClassCastException is thrown.
      in.putExtra("SEARCH_RESULT_PARCELABLE", (Parcelable) selectedLocation);
      in.putExtra("SEARCH_RESULT_TYPE", (Parcelable) selectedLocation.getType());
      in.putExtra("SEARCH_LOCATION_TAG", selectedLocation.getLocationTag());
      setResult(Activity.RESULT_OK, in);
      finish();
    }

  }

  private SearchType getSearchType() {
    return searchType;
  }

  private void connectLocationClient() {
    // Replays the cached static fix first, so nearby stations show before a new fix arrives.
    onLocationChanged(lastKnownLocation);
    if (LocationHelper.isLocationEnabled(this, false) && PlayServicesChecker
        .checkPlayServices(this)) {
      // Without a connected client, a new one is built and connected, and onConnected continues
      // the flow. With a connected client, the permission is checked directly.
      if (apiClient == null || !apiClient.isConnected()) {
        apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        apiClient.connect();
      } else {
        checkLocationPermission();
      }
    }
  }

  private void checkLocationPermission() {
    // If the permission is granted, a fix is fetched. If no rationale is needed (including after
    // "don't ask again"), the fallback is shown and the permission is requested. Otherwise only
    // the fallback is shown, and its button lets the user ask later.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      requestLocationFix();
    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      showLocationFallback();

      // No explanation needed, we can request the permission.
      // ask user for permission
      ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
          LOCATION_REQUEST_CODE);
    } else {
      showLocationFallback();
    }
  }

  /**
   * Hides location_layout, wires location_button to request the permission and sets the nearby
   * header text. Any exception is caught and logged, so a missing view does not crash the screen.
   */
  private void showLocationFallback() {
    try {
      findViewById(R.id.location_layout).setVisibility(View.GONE);
      Button locationButton = findViewById(R.id.location_button);
      locationButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(final View v) {
          ActivityCompat.requestPermissions(SearchActivity.this,
              new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
              LOCATION_REQUEST_CODE);
        }
      });
      ((TextView) findViewById(R.id.nearby_fake_header))
          .setText(getString(R.string.nearby));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs the GPS or network provider to be enabled, otherwise it does nothing. A cached last
   * location is used when present; if not, a single balanced-accuracy update is requested and
   * delivered to onLocationChanged.
   */
  private void requestLocationFix() {
    LocationManager
        locationManager = (LocationManager)
        SubwayApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    // && binds tighter than ||, so each provider test carries its own null check.
    if (locationManager != null && locationManager
        .isProviderEnabled(LocationManager.GPS_PROVIDER)
        || locationManager != null && locationManager
        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      LocationRequest mLocationRequest = new LocationRequest();
      mLocationRequest.setNumUpdates(1);
      mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      if (apiClient != null && apiClient.isConnected()) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          final Location mLastLocation =
              LocationServices.FusedLocationApi.getLastLocation(apiClient);
          if (mLastLocation == null) {
            LocationServices.FusedLocationApi
                .requestLocationUpdates(apiClient, mLocationRequest, this);
          } else {
            onLocationChanged(mLastLocation);
          }
        } else {
          findViewById(R.id.location_layout).setVisibility(View.GONE);
        }
      } else {
        // Without a connected client, this goes back through connectLocationClient, whose
        // onConnected path returns here through checkLocationPermission.
        connectLocationClient();
      }
    }
  }

  @Override public void onRequestPermissionsResult(final int requestCode,
      @NonNull final String[] permissions,
      @NonNull final int[] grantResults) {
    if (requestCode == LOCATION_REQUEST_CODE) {
      // An empty grantResults array counts as denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        requestLocationFix();
      } else {
        showLocationFallback();
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // A null fix is ignored. A non-null fix overwrites the static cache for every instance.
    if (location != null) {
      lastKnownLocation = location;
      loadNearbyStations(new LatLng(location.getLatitude(), location.getLongitude()));
    }
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // Only resolvable failures start the resolution screen, using request code 1001. Other
    // failures are ignored.
    if (connectionResult.hasResolution()) {
      try {
        // Start an Activity that tries to resolve the error
        connectionResult.startResolutionForResult(this, 1001);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    checkLocationPermission();
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  /**
   * Builds the current-location row first (unless the type is TYPE_TAGGED_PLACE), then one station
   * row for each id from findNearestStations(…, 3). Any exception, such as an unparsable
   * coordinate string, is logged and the list is left as built so far.
   */
  private void loadNearbyStations(LatLng targetLocation) {
    try {
      RouteGraph routeGraph = DataManager.getGraph(activeMapId);
      ArrayList<Integer> topRankStations = routeGraph.findNearestStations(targetLocation, 3);
      nearbyLocations.clear();
      if (!searchType.equals(SearchType.TYPE_TAGGED_PLACE)) {
        nearbyLocations.add(currentLocationResult(targetLocation));
      }
      for (Integer id : topRankStations) {
        StationSearchResult res = new StationSearchResult(routeGraph.getStationDisplayName(id),
            id.shortValue(), SearchableLocation.Type.STATION);
        String lat = routeGraph.getStationLatitude(id);
        String lng = routeGraph.getStationLongitude(id);
        Double latitude = Double.valueOf(lat);
        Double longitude = Double.valueOf(lng);
        float[] results = new float[3];
        // distanceBetween writes metres into results[0]. For example, 1609 m gives 1.609 km, shown
        // as "1.00" miles and "(1.61" km.
        Location.distanceBetween(targetLocation.latitude, targetLocation.longitude,
            latitude, longitude, results);
        res.setSubtitle(
            String.format(Locale.ENGLISH, "%.2f", milesFromKm(results[0] / 1000)) + " "
                + getString(R.string.miles) + " (" + String
                .format(Locale.ENGLISH, "%.2f", results[0] / 1000) + " " + getString(
                R.string.km) + ")");
        nearbyLocations.add(res);
      }
      // Re-filters against the current box text, so a non-empty query keeps the nearby section
      // hidden.
      updateNearbyResults(searchBox.getText().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private SearchableLocation currentLocationResult(LatLng targetLocation) {
    CurrentLocation currentLocation = new CurrentLocation();
    currentLocation.setLatitude(targetLocation.latitude);
    currentLocation.setLongitude(targetLocation.longitude);
    // selectLocation exempts this tag from the non-zero-map rejection.
    currentLocation.setLocationTag("CurrentLocation");
    currentLocation.setName(getString(R.string.current_location));
    return currentLocation;
  }

  private static double milesFromKm(double km) {
    // For example, 5 km gives about 3.107 miles.
    return km * 0.621371192;
  }
}
