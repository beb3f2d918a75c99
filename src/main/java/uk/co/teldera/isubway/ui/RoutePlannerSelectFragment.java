/*
 * Shows the planner's results between two locations: routes worked out on the device from the
 * station graph, online journeys parsed from route-planning and multi-modal JSON replies, and
 * extra rows for bus, walking and ride-hail. onCreateView reads the endpoints from the arguments,
 * builds two offline routes with PathFinder, and then either restores saved results from
 * RoutePlannerState or starts the HTTP requests. onSuccess and the price callbacks parse each
 * reply into one of four result lists and hand it to RoutePlannerAdapter2. Opening a route stores
 * those same lists, plus the fastest and cheapest journey JSON, in RoutePlannerState; a later
 * instance created with repopulate reads them back. The start and end live in static fields shared
 * with the nested dialog that lists ride-hail products, and scroll, timing and selection analytics
 * are gathered throughout and flushed when the screen is left.
 */
package uk.co.teldera.isubway.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.PercentageRolloutManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.RouteNode;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.routeplanner.PathFinder;
import uk.co.teldera.isubway.model.routeplanner.RoutePlannerAdapter2;
import uk.co.teldera.isubway.model.routeplanner.RoutePlannerAlternative;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.model.routeplanner.RouteResultsHeaderAdapter;
import uk.co.teldera.isubway.model.routeplanner.fares.BusFare;
import uk.co.teldera.isubway.model.routeplanner.fares.Fare;
import uk.co.teldera.isubway.model.routeplanner.fares.UberFare;
import uk.co.teldera.isubway.model.routeplanner.fares.UndergroundFare;
import uk.co.teldera.isubway.model.routeplanner.fares.WalkFare;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RatingPrompts;
import uk.co.teldera.isubway.utils.RouteJsonUtils;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * One instance is the listener for swipe refresh, both HTTP requests, ride-hail price and
 * promotion callbacks, header mode changes and row clicks. Every reply therefore lands on the same
 * fields, and the request tag or the callback type decides which list it fills.
 */
public class RoutePlannerSelectFragment extends AppIndexingFragment implements SwipeRefreshLayout.OnRefreshListener, HttpRequest.ResponseListener, UberManager.PriceCallback,
        UberManager.PromotionCallback, RouteResultsHeaderAdapter.ModeChangeListener, RoutePlannerAdapter2.RouteClickListener {

    /**
     * Static so the nested static dialog class can read them. Each onCreateView and each swap
     * overwrites them for every instance, so two live summaries would share one pair of endpoints.
     */
    private static SearchableLocation startLocation;
    private static SearchableLocation endLocation;
    /**
     * Each comparison has a literal on both sides, so this starts true. onCreateView narrows it
     * through the percentage rollout. Because the field is static, once the rollout turns it off
     * it stays off for later instances, since the rollout check only runs while it is still true.
     */
    public static boolean scheduledRoutesEnabled = "newyork".equals("boston") || "newyork".equals("newyork") || "newyork".equals("tubemap")
            || "newyork".equals("washington");
    /**
     * Starts true from the same literal test and is narrowed by its own rollout in onCreateView,
     * with the same carry-over between instances. Even when on, the multi-modal request is only
     * sent while the stored user preference is also on.
     */
    private static boolean multiModalEnabled = "newyork".equals("boston") || "newyork".equals("newyork");
    /**
     * The two literals differ, so this is false and every branch gated on it is skipped: fastest
     * and cheapest parsing, walk-journey counting, the fastest/cheapest bar layout and the scroll
     * analytics.
     */
    private static boolean tubeMapFlavour = "newyork".equalsIgnoreCase("tubemap");

    /**
     * Station graph for the planner's initial index. It is reloaded in onCreateView and in
     * onStart, and is used to build offline paths and to turn station ids into codes and
     * coordinates for the requests.
     */
    private RouteGraph dataManager;
    private RecyclerView resultsList;
    /**
     * Built by refreshOnlineResults and reused unchanged when onModeChanged sends the multi-modal
     * request again, so a mode change always re-queries the current endpoints.
     */
    private String multiModalQuery = "";
    /**
     * Both requests report to this fragment. Their tags, "single" and "multi", are the only thing
     * parseResponse uses to choose the target list.
     */
    private HttpRequest singleRequest;
    private HttpRequest multiRequest;
    /**
     * Result lists owned by this fragment. When a route is opened, RoutePlannerState is given
     * these same list objects, not copies, so a restored summary gets back exactly what was on
     * screen.
     */
    private ArrayList<RouteResult> offlineRoutes;
    private ArrayList<RouteResult> onlineRoutes;
    private ArrayList<RouteResult> multiModalRoutes;
    private TextView noResultsText;
    private ArrayList<RoutePlannerAlternative> alternatives;
    private LinearLayout thinkingLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set by a swap so that the next single-route reply also pushes the rebuilt offline list to
     * the adapter. parseResponse clears it right after that push.
     */
    private boolean resetOnlineList = false;
    /**
     * Set in buildJourney once any parsed journey carries its own ticket. From then on
     * applyAlternatives stops overwriting journey prices with the cheapest ticket. Nothing in this
     * class sets it back to false.
     */
    private boolean hasTicketData = false;
    /**
     * Launch source copied from the arguments when present. A value of 2 makes selectMapScreen
     * open the favourites screen instead of the planner.
     */
    private int sourceType = 1;
    private ImageButton swapButton;
    private LinearLayout fastestCheapestBar;
    private ImageView barShadow;
    /**
     * Journey JSON objects chosen as fastest and cheapest. The shortcut buttons compare route JSON
     * against them by identity, and they are saved to RoutePlannerState for restores.
     */
    private JSONObject fastestJourney;
    private JSONObject cheapestJourney;
    private RoutePlannerAdapter2 resultsAdapter;
    /**
     * Wall-clock start time used for the load-time and plan-route timings. It is set when the page
     * starts and restarted by logAndResetAnalytics.
     */
    private Long requestStartTime;
    /**
     * Millisecond timestamp, as a string, of the latest online request. It is also saved in
     * preferences and attached to the result, swap and selection events so they can be matched up.
     */
    private String resultTime;
    /**
     * planRouteLogged and btlScrollCount act as once-per-page guards: each event fires only while
     * its counter is 0, and logAndResetAnalytics re-arms both.
     */
    private int planRouteLogged;
    private int btlScrollCount;
    /**
     * Scroll analytics inputs: the number of rows counted and the furthest row reached. Their
     * ratio gives the scroll-depth percentage logged on leaving.
     */
    private int scrollItemTotal;
    private int maxScrollPosition;
    private int btlScrollPosition;
    /**
     * Walking-only online journeys. parseResponse subtracts them from the online count it logs.
     */
    private int walkJourneyCount;
    /**
     * Latest promotion, taken from the promotion callback or from a promotional fare. When set,
     * its display text replaces the ride-hail row's default subtitle.
     */
    private UberManager.UberPromotion uberPromotion;

    /**
     * Convenience form that never asks onCreateView to repopulate saved lists.
     */
    public static RoutePlannerSelectFragment newInstance(SearchableLocation start, SearchableLocation end, int timezone, int sourceType) {
        return RoutePlannerSelectFragment.newInstance(start, end, timezone, false, sourceType);
    }

    /**
     * sourceType goes in under two keys: "source" drives the restore branch and the back
     * navigation, and "routePlan" equal to 1 runs the reveal animation. restoreList goes in as
     * "repopulate", which makes onCreateView copy saved lists from RoutePlannerState.
     */
    public static RoutePlannerSelectFragment newInstance(SearchableLocation start, SearchableLocation end, int timezone, boolean restoreList, int sourceType) {
        RoutePlannerSelectFragment result = new RoutePlannerSelectFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("start", start);
        arguments.putParcelable("end", end);
        arguments.putInt("timezone", timezone);
        arguments.putBoolean("repopulate", restoreList);
        arguments.putInt("source", sourceType);
        arguments.putInt("routePlan", sourceType);
        result.setArguments(arguments);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Picks the graph up again in case the planner's index changed while the screen was
        // stopped.
        dataManager = DataManager.getGraph(RoutePlannerState.initialIndex);
    }

    @Override
    public void selectMapScreen() {
        RatingPrompts.showPromptIfNeeded(getActivity(), "RoutePlannerSelectFragment");
        // Flushes this page's analytics before navigating, so the counters start from zero when
        // the screen is next shown.
        logAndResetAnalytics();

        // Source 2 adds the favourites screen on top of this one instead of going back to the
        // planner; nothing happens without an activity.
        if (sourceType == 2) {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                getHomeActivity().prepareFragmentTransaction(transaction);

                FavouriteRoutesFragment favouritesFragment = FavouriteRoutesFragment.newInstance(2);
                transaction.add(R.id.home_fragment_holder, favouritesFragment, "FavouritesFragment");


                transaction.commit();
            }
        } else {
            // Hands the current endpoints, which already reflect any swap, to the planner screen
            // as its arguments.
            Object[] stationArray = new Object[2];
            stationArray[0] = RoutePlannerState.fromLocation;
            stationArray[1] = RoutePlannerState.toLocation;

            // Resets the stored planner state
            RoutePlannerState.alternatives = null;
            RoutePlannerState.onlineRoutes = null;
            RoutePlannerState.multiModalRoutes = null;
            RoutePlannerState.fastestJourney = null;
            RoutePlannerState.cheapestJourney = null;

            getHomeActivity().showFragmentWithArgs(RoutePlannerFragment.TAG, stationArray);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getHomeActivity().showNavigationBar();

        AnalyticsManager.setFragmentScreen(this, "Menu - JP - Results");
    }

    @Override
    public void onRefresh() {
        refreshOnlineResults();
        requestUberPromotions();
    }

    @Override
    public void onPause() {
        // Cancels both requests while paused; a refresh or a swap starts new ones. The timed
        // route-select analytics event is ended here too.
        singleRequest.cancel();
        AnalyticsManager.endFlurryTimedEvent("Route Planner Select Route");

        multiRequest.cancel();
        super.onPause();
    }

    @Override
    public boolean isIndexable() {
        // Runs selectMapScreen, with its analytics flush and navigation, before reporting the
        // screen as indexable.
        selectMapScreen();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded here as well as in onStart because onCreateView runs first in the fragment
        // lifecycle and buildPresetRoutes below already needs the graph.
        dataManager = DataManager.getGraph(RoutePlannerState.initialIndex);
        getHomeActivity().setNavigationBarVisible(false);

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.route_summary_title));
            getActivity().invalidateOptionsMenu();
        }
        // Starts the time-on-page event, stamps requestStartTime and zeroes the scroll and
        // plan-route counters and the stored details-viewed count.
        startPageAnalytics();

        // Each request gets its tag before any use, because parseResponse relies on the tag to
        // tell the two replies apart.
        singleRequest = new HttpRequest(this);
        singleRequest.setTag("single");

        multiRequest = new HttpRequest(this);
        multiRequest.setTag("multi");

        // Fresh, empty lists every time the view is created. The repopulate branch below may
        // replace three of them with the saved list objects.
        offlineRoutes = new ArrayList<RouteResult>();
        onlineRoutes = new ArrayList<RouteResult>();
        alternatives = new ArrayList<RoutePlannerAlternative>();
        multiModalRoutes = new ArrayList<>();

        View view = inflater.inflate(R.layout.planner_fragment_select_layout, container, false);
        // Top padding equals the toolbar height so the first row does not sit under the toolbar.
        view.setPadding(view.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), view.getPaddingEnd(), view.getPaddingBottom());

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Stored in the static fields shared with the dialog. The title, the path search and
            // both requests all read them from there.
            startLocation = arguments.getParcelable("start");
            endLocation = arguments.getParcelable("end");

            if (arguments.getInt("routePlan") == 1) {
                revealAnimation(view);
            }
        }

        resultsList = (RecyclerView) view.findViewById(R.id.route_select_list);

        fastestCheapestBar = (LinearLayout) view.findViewById(R.id.route_summary_fastest_cheapest_bar);
        fastestCheapestBar.setVisibility(View.GONE);

        barShadow = (ImageView) view.findViewById(R.id.route_summary_bar_shadow);
        barShadow.setVisibility(View.GONE);

        noResultsText = (TextView) view.findViewById(R.id.route_summary_no_results);
        noResultsText.setVisibility(View.GONE);

        thinkingLayout = (LinearLayout) view.findViewById(R.id.route_summary_thinking_layout);
        TextView thinkingText = (TextView) view.findViewById(R.id.route_summary_thinking_text);
        final TextView titleView = (TextView) view.findViewById(R.id.route_summary_title);
        // The title reads start, the localised "to", then end, with formatted names.
        // onSwapDirection rebuilds it the same way after swapping.
        titleView.append(Utils.formatLocationName(startLocation.getTitle()));
        titleView.append(" " + getString(R.string.to) + " ");
        titleView.append(Utils.formatLocationName(endLocation.getTitle()));

        swapButton = (ImageButton) view.findViewById(R.id.route_summary_swap_icon);
        // Kept disabled while results load. Each path that hides the thinking layout turns it back
        // on, so a swap cannot start during a request.
        swapButton.setEnabled(false);

        // This literal comparison holds, so this flavour always gets white no-results and thinking
        // text and a white swap icon.
        if ("newyork".equalsIgnoreCase("newyork")) {
            noResultsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            thinkingText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            swapButton.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_switch, R.color.white));
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.route_results_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.accent_colour);
        swipeRefresh.setRefreshing(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultsList.setLayoutManager(layoutManager);
        // The header adapter wraps the results adapter and reports mode changes back through
        // onModeChanged.
        resultsAdapter = new RoutePlannerAdapter2(getActivity(), this);

        RouteResultsHeaderAdapter headerAdapter = new RouteResultsHeaderAdapter(getActivity(), resultsAdapter, this);
        resultsList.setAdapter(headerAdapter);

        // The title view and arguments are captured so the swap can rewrite the title and rebuild
        // the offline routes with the same timezone.
        swapButton.setOnClickListener(v -> onSwapDirection(titleView, arguments, v));

        Button fastestButton = (Button) view.findViewById(R.id.route_summary_fastest_button);
        fastestButton.setText(R.string.route_summary_fastest_bar);
        fastestButton.setOnClickListener(this::onFastestClicked);

        Button cheapestButton = (Button) view.findViewById(R.id.route_summary_cheapest_button);
        cheapestButton.setText(R.string.route_summary_cheapest_bar);
        cheapestButton.setOnClickListener(this::onCheapestClicked);

        // Each feature stays on only if its rollout is enabled. Both checks run before the restore
        // logic below, which depends on the narrowed values.
        if (scheduledRoutesEnabled) {
            scheduledRoutesEnabled = PercentageRolloutManager.getInstance().isRolloutEnabled("featureScheduledRouteRollout");
        }

        if (multiModalEnabled) {
            multiModalEnabled = PercentageRolloutManager.getInstance().isRolloutEnabled("featureMultiModalRollout");
        }

        // Sources 1 and 3 come back to an existing result set. The saved journey JSON is reused,
        // and a refetch runs only when some piece of RoutePlannerState is missing. With scheduled
        // routes the refetch checks onlineRoutes. With multi-modal only, it checks multiModalRoutes
        // instead.
        if (null != arguments) {
            if (arguments.getInt("source", -1) != -1) {
                sourceType = arguments.getInt("source");
            }
            if (arguments.getInt("source", -1) == 1
                    || arguments.getInt("source", -1) == 3) {

                // Saved results are shown straight away, so swap is usable and the thinking layout
                // starts hidden. The scheduled-routes refetch shows it again; the multi-modal
                // refetch leaves that to requestMultiModalRoutes.
                swapButton.setEnabled(true);
                thinkingLayout.setVisibility(View.GONE);
                fastestJourney = RoutePlannerState.fastestJourney;
                cheapestJourney = RoutePlannerState.cheapestJourney;
                if (scheduledRoutesEnabled) {
                    if (RoutePlannerState.onlineRoutes == null
                            || RoutePlannerState.alternatives == null
                            || RoutePlannerState.fastestJourney == null
                            || RoutePlannerState.cheapestJourney == null) {
                        thinkingLayout.setVisibility(View.VISIBLE);
                        refreshOnlineResults();
                        requestUberPromotions();
                    }
                } else if (multiModalEnabled
                        && (RoutePlannerState.multiModalRoutes == null
                        || RoutePlannerState.alternatives == null
                        || RoutePlannerState.fastestJourney == null
                        || RoutePlannerState.cheapestJourney == null)) {
                    refreshOnlineResults();
                    requestUberPromotions();
                }

                // The fastest/cheapest bar appears for a restore only when both saved journeys
                // exist and scheduled routes are on.
                if (null != fastestJourney && null != cheapestJourney) {
                    if (scheduledRoutesEnabled) {
                        fastestCheapestBar.setVisibility(View.VISIBLE);
                        barShadow.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Scrolls past the offline rows, using the row height that scrollToResults saved, plus
            // the list padding.
            // Posted so that it runs after buildPresetRoutes below has filled offlineRoutes.
            final int childHeight = RouteJsonUtils.getChildHeight(getContext());
            final int padding = (int) getResources().getDimension(R.dimen.journey_results_top_bottom_padding);

            resultsList.post(() -> resultsList.smoothScrollBy(0, (childHeight * offlineRoutes.size()) + padding));
        } else if (!scheduledRoutesEnabled && !multiModalEnabled) {
            swapButton.setEnabled(true);
            thinkingLayout.setVisibility(View.GONE);
            requestUberPromotions();
        } else {
            thinkingLayout.setVisibility(View.VISIBLE);
            refreshOnlineResults();
            requestUberPromotions();
        }

        // With no online source and no ride-hail support, pull-to-refresh has nothing to fetch, so
        // it is turned off and the screen is left interactive.
        if (!scheduledRoutesEnabled && !multiModalEnabled && !UberManager.isUberEnabled() && !UberManager.isUberPreferenceSupported()) {
            swipeRefresh.setEnabled(false);
            thinkingLayout.setVisibility(View.GONE);
            swapButton.setEnabled(true);
        } else if (!scheduledRoutesEnabled && !multiModalEnabled && !UberManager.isUberEnabled() && !UberManager.isUberPreferenceSupported()) {
            swipeRefresh.setEnabled(false);
        } else {
            // Otherwise the adapter's section flags are set: the offline mark follows scheduled
            // routes, the online mark follows multi-modal, and alternatives are always marked.
            if (scheduledRoutesEnabled) {
                resultsAdapter.markOfflineLoaded();
            }
            if (multiModalEnabled) {
                resultsAdapter.markOnlineLoaded();
            }

            resultsAdapter.markAlternativesLoaded();
        }

        // Each saved piece is copied only when present, so a partly saved state still restores
        // whatever it holds. The restored lists are the very objects a previous instance stored.
        if (arguments.getBoolean("repopulate")) {
            if (RoutePlannerState.onlineRoutes != null) {
                onlineRoutes = RoutePlannerState.onlineRoutes;
                resultsAdapter.setOnlineRoutes(onlineRoutes);
            }
            if (RoutePlannerState.alternatives != null) {
                alternatives = RoutePlannerState.alternatives;
                resultsAdapter.setAlternatives(alternatives);
            }
            if (RoutePlannerState.multiModalRoutes != null) {
                multiModalRoutes = RoutePlannerState.multiModalRoutes;
                resultsAdapter.setMultiModalRoutes(multiModalRoutes);
            }
            if (RoutePlannerState.fastestJourney != null) {
                fastestJourney = RoutePlannerState.fastestJourney;
            }
            if (RoutePlannerState.cheapestJourney != null) {
                cheapestJourney = RoutePlannerState.cheapestJourney;
            }
        }

        // Offline routes are built last, after any restore, and pushed before the empty check.
        // showNoResultsIfEmpty only acts when all four lists are empty.
        buildPresetRoutes(arguments);
        resultsAdapter.setOfflineRoutes(offlineRoutes);
        resultsAdapter.notifyDataSetChanged();
        showNoResultsIfEmpty();
        setupScrollListener();

        return view;
    }

    /**
     * Reverses the trip in place: swaps the static endpoints and the planner state, clears every
     * list, rebuilds the offline routes for the new direction, and restarts the online and
     * ride-hail requests.
     */
    private void onSwapDirection(TextView titleView, Bundle arguments, View v) {

        logAndResetAnalytics();

        // Makes the next single-route reply also push the rebuilt offline list, since a
        // scheduled-routes setup does not push it here.
        resetOnlineList = true;

        // Rotation toggles between 0 and 360: from 0 the icon turns to 360, from 360 back to 0, so
        // each press shows one full turn.
        float toRotation = (swapButton.getRotation() < 180) ? 360 : 0;
        swapButton.animate().rotation(toRotation).setInterpolator(new AccelerateDecelerateInterpolator());
        // Stays disabled until a reply, a failure or the offline-only branch below turns it back
        // on, which stops a second swap mid-request.
        swapButton.setEnabled(false);

        fastestCheapestBar.setVisibility(View.GONE);
        SearchableLocation temp = endLocation;
        SearchableLocation tempStart = startLocation;
        startLocation = temp;
        endLocation = tempStart;

        RoutePlannerState.fromLocation = temp;
        RoutePlannerState.toLocation = tempStart;

        titleView.setText("");
        titleView.append(Utils.formatLocationName(startLocation.getTitle()));
        titleView.append(" " + getString(R.string.to) + " ");
        titleView.append(Utils.formatLocationName(endLocation.getTitle()));
        noResultsText.setVisibility(View.GONE);

        if (!scheduledRoutesEnabled && !multiModalEnabled) {
            swapButton.setEnabled(true);
            thinkingLayout.setVisibility(View.GONE);
        } else {
            thinkingLayout.setVisibility(View.VISIBLE);
        }

        // Adapter rows and all four lists are emptied first, so no route from the old direction
        // remains on screen.
        resultsAdapter.items.clear();
        offlineRoutes.clear();
        onlineRoutes.clear();
        multiModalRoutes.clear();
        alternatives.clear();

        // Offline routes for the new direction are built from the same timezone argument the
        // screen was created with.
        if (null != arguments) {
            buildPresetRoutes(arguments);
        }

        Bundle bundle = new Bundle();
        bundle.putString("result_time", resultTime);
        AnalyticsManager.logFirebaseEventBundle("JourneyPlan_SwapDirection", bundle);

        refreshOnlineResults();
        requestUberPromotions();
        showNoResultsIfEmpty();
        // With no online feature no reply will arrive to push the offline list, so it is pushed
        // here directly.
        if (!scheduledRoutesEnabled && !multiModalEnabled) {
            resultsAdapter.setOfflineRoutes(offlineRoutes);
        }
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one to the selection count for this result set (each refresh resets it to 0), logs the
     * shortcut, then opens the online route whose JSON is the fastest journey.
     */
    private void onFastestClicked(View v) {
        if (getContext() != null) {
            int responses = Utils.getJourneySelectCount(getContext());
            responses = responses + 1;
            Utils.setJourneySelectCount(getContext(), responses);
            resultTime = Utils.getResultTime(getContext());
            AnalyticsManager.logJourneyResultSelect(resultTime, responses, "shortcut_fastest");
        }

        for (RouteResult planner : onlineRoutes) {
            // org.json's JSONObject does not override equals, so only the very object chosen as
            // fastest matches; an equal-looking copy would not.
            if (planner.getRouteJson().equals(fastestJourney)) {
                // The whole result set is saved along with the chosen route, so the detail screen
                // and a later restore of this summary can read it.
                RoutePlannerState.currentPlanner = planner;
                RoutePlannerState.alternatives = alternatives;
                RoutePlannerState.onlineRoutes = onlineRoutes;
                RoutePlannerState.multiModalRoutes = multiModalRoutes;
                RoutePlannerState.fastestJourney = fastestJourney;
                RoutePlannerState.cheapestJourney = cheapestJourney;

                getHomeActivity().showFragment("RoutePlannerResultBaseFragment");
            }
        }
    }


    /**
     * Opens the first online route that matches the cheapest journey. When none matches, it falls
     * back to bus times or the ride-hail flow, depending on the cheapest journey's mode or
     * supplier.
     */
    private void onCheapestClicked(View v) {

        if (getContext() != null) {
            int responses = Utils.getJourneySelectCount(getContext());
            responses = responses + 1;
            Utils.setJourneySelectCount(getContext(), responses);
            resultTime = Utils.getResultTime(getContext());
            AnalyticsManager.logJourneyResultSelect(resultTime, responses, "shortcut_cheapest");
        }

        for (RouteResult planner : onlineRoutes) {
            // A route also matches when the exact_cost string in its cheapest JSON equals its own
            // price in pence, e.g. "250" against 250; the first match wins because of the return.
            if (planner.getRouteJson().equals(cheapestJourney)
                    || planner.getCheapestJson().optString("exact_cost").equalsIgnoreCase(String.valueOf(planner.getPriceInPence()))) {
                RoutePlannerState.currentPlanner = planner;
                RoutePlannerState.alternatives = alternatives;
                RoutePlannerState.onlineRoutes = onlineRoutes;
                RoutePlannerState.multiModalRoutes = multiModalRoutes;
                RoutePlannerState.fastestJourney = fastestJourney;
                RoutePlannerState.cheapestJourney = cheapestJourney;

                getHomeActivity().showFragment("RoutePlannerResultBaseFragment");
                return;
            }
        }

        // No matching route: a BUS-mode cheapest journey opens bus times, a ride-hail supplier
        // opens the booking flow, and anything else does nothing.
        if (null != cheapestJourney) {
            if (cheapestJourney.optString("mode").equalsIgnoreCase("BUS")) {
                openBusTimes();
            } else if (cheapestJourney.optString("supplier").equalsIgnoreCase("UBER")) {
                openUberApp();
            }
        }

    }

    /**
     * The listener records scroll analytics only in the tube-map flavour; in other flavours each
     * scroll just reaches the base call.
     */
    private void setupScrollListener() {
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Visible positions are read from the layout manager created here on each scroll.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

                if (tubeMapFlavour) {
                    int walkItems = 0;
                    for (RouteResult route : onlineRoutes) {
                        if (route != null && route.getRouteJson() != null && route.getRouteJson().optString("mode_key").equalsIgnoreCase("WALK")) {
                            walkItems++;
                        }
                    }

                    // Rows counted for scroll depth are offline routes, online routes minus
                    // walking-only ones, and alternatives; e.g. 2 + (4 - 1) + 2 = 7.
                    scrollItemTotal = offlineRoutes.size() + (onlineRoutes.size() - walkItems) + alternatives.size();

                    // Keeps the largest last-visible position minus one as the deepest row
                    // reached.
                    if (maxScrollPosition < layoutManager.findLastVisibleItemPosition() - 1) {
                        maxScrollPosition = layoutManager.findLastVisibleItemPosition() - 1;
                    }

                    if (layoutManager.findFirstVisibleItemPosition() == 0) {
                        AnalyticsManager.logEvent("RouteSummaryReshowOffline");
                    }
                    // The threshold row is offline + online + 2. The event fires once per page,
                    // when the row after the threshold is the last visible one and the bus-times
                    // app package cannot be opened.
                    btlScrollPosition = offlineRoutes.size() + onlineRoutes.size() + 2;
                    if (btlScrollCount == 0 && layoutManager.findLastVisibleItemPosition() == btlScrollPosition + 1 && !Utils.canOpenPackage("com.teldera.buslondon")) {
                        AnalyticsManager.logEvent("RouteSummaryNoBTLScrollBTL");
                        btlScrollCount++;
                    }
                }
            }
        });
    }

    /**
     * Treats an all-empty state as final: hides the thinking layout, turns swap back on and shows
     * the message. A non-empty state changes nothing, so this never hides a message already shown.
     */
    private void showNoResultsIfEmpty() {
        if (offlineRoutes.size() == 0
                && onlineRoutes.size() == 0
                && alternatives.size() == 0
                && multiModalRoutes.size() == 0) {
            thinkingLayout.setVisibility(View.GONE);
            swapButton.setEnabled(true);
            noResultsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs a circular reveal once, on the first layout after creation, on API 21 and above; on
     * older versions the view just appears.
     */
    private void revealAnimation(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(21)
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed at once so later layouts, such as the list filling in, do not replay
                    // the reveal.
                    view.removeOnLayoutChangeListener(this);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    if (getActivity() != null) {
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    }
                    // Centre is the right edge at mid height. For a 1080×1920 display, cy is 960
                    // and the radius is 1920 / 2 + (1920 - 960) = 1920, which reaches the far
                    // corner. Without an activity the metrics stay zero and the radius is 0.
                    int cx = displayMetrics.widthPixels;
                    int cy = displayMetrics.heightPixels / 2;
                    int finalRadius = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2 + Math.max(0, displayMetrics.heightPixels - cy);

                    Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                    anim.setDuration(400);
                    anim.start();
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Builds and sends the online requests for the current endpoints, and does nothing when
     * neither online feature is on. Any exception while building is logged and dropped, leaving
     * the thinking layout as the caller set it.
     */
    private void refreshOnlineResults() {
        Logger.d("RoutePlannerSelectFragment", "refresh online results");
        if (!scheduledRoutesEnabled
                && !multiModalEnabled) {
            Logger.d("RoutePlannerSelectFragment", "flavour does not have online support");
            return;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK);
            // The calendar uses BST or GMT depending on whether London is in daylight time now.
            // Its millisecond value becomes the id of this result set.
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/London").inDaylightTime(new Date()) ? "BST" : "GMT"));
            resultTime = String.valueOf(time.getTimeInMillis());

            if (null != getContext()) {
                Utils.setResultTime(getContext(), resultTime);
                // A new result set starts with zero selections, which the shortcut buttons then
                // count up.
                Utils.setJourneySelectCount(getContext(), 0);
            }

            // Journeys are requested from five minutes ahead, formatted as HH:mm; e.g. a time of
            // 14:58 is sent as 15:03.
            time.add(Calendar.MINUTE, 5);
            String requestTime = formatter.format(time.getTime());

            String origin;
            // A station is sent as "lat,lon" from the graph, or as its station code in the
            // tube-map flavour; any other location sends its own coordinate string.
            if (startLocation.getType() == SearchableLocation.Type.STATION) {
                if ("newyork".equals("tubemap")) {
                    origin = dataManager.getStationCode(startLocation.getId());
                } else {
                    origin = dataManager.getStationLatitude(startLocation.getId()) + "," + dataManager.getStationLongitude(startLocation.getId());
                }
            } else {
                origin = startLocation.getCoordinates();
            }

            String destination;
            if (endLocation.getType() == SearchableLocation.Type.STATION) {
                if ("newyork".equals("tubemap")) {
                    destination = dataManager.getStationCode(endLocation.getId());
                } else {
                    destination = dataManager.getStationLatitude(endLocation.getId()) + "," + dataManager.getStationLongitude(endLocation.getId());
                }
            } else {
                destination = endLocation.getCoordinates();
            }

            // Parameters are name:value pairs joined by semicolons, passed to BaseUrlHelper for
            // the route-planning endpoint.
            if (scheduledRoutesEnabled) {
                String requestString = BaseUrlHelper.buildUrl("routeplanning",
                        "origin:" + origin
                                + ";dest:" + destination
                                + ";_ptocid:" + startLocation.getId()
                                + ";_ptdcid:" + endLocation.getId()
                                + ";time:" + requestTime
                );

                // This literal test holds, so the request is rebuilt with graph station codes
                // instead of raw ids in the two id fields.
                if ("newyork".equalsIgnoreCase("newyork")) {
                    requestString = BaseUrlHelper.buildUrl("routeplanning",
                            "origin:" + origin
                                    + ";dest:" + destination
                                    + ";_ptocid:" + dataManager.getStationCode(startLocation.getId())
                                    + ";_ptdcid:" + dataManager.getStationCode(endLocation.getId())
                                    + ";time:" + requestTime
                    );
                }

                singleRequest.execute(requestString);
            }

            if (multiModalEnabled) {
                // Asks for every listed mode. requestMultiModalRoutes only sends it while the user
                // preference is on.
                multiModalQuery = "origin:" + origin
                        + ";dest:" + destination
                        + ";modes:SUBWAY,TRAM,RAIL,BUS,CAR,BICYCLE,WALK";
                requestMultiModalRoutes();
            }
        } catch (Exception ex) {
            Logger.d("RoutePlannerSelectFragment", "Request Failed: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Sends the multi-modal request only when the stored preference is on. It shows the thinking
     * layout, disables swap and sets the adapter's multi-modal list to empty while loading; the
     * "multi" reply ends the loading state.
     */
    private void requestMultiModalRoutes() {
        if (getContext() != null) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE);
            boolean enabled = sharedPreferences.getBoolean("MultiModalEnabled", false);
            if (enabled) {
                thinkingLayout.setVisibility(View.VISIBLE);
                swapButton.setEnabled(false);
                String requestString = BaseUrlHelper.buildUrl("multimodalroute", multiModalQuery);
                multiRequest.execute(requestString);
                this.resultsAdapter.setMultiModalRoutes(new ArrayList<>());
            }
        }
    }

    /**
     * Reads the same preference as requestMultiModalRoutes. parseResponse uses it to tell whether
     * a multi-modal reply is still due.
     */
    private boolean isMultiModalPreferenceOn() {
        return getContext() != null
                && getContext().getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE).getBoolean("MultiModalEnabled", false);
    }

    /**
     * Parses the reply by its tag and stops the refresh spinner. Any exception, e.g. from the
     * views of a closed screen, is logged, and the spinner is then left as it was.
     */
    @Override
    public void onSuccess(HttpRequest request, String body) {
        try {
            parseResponse(body, request.getTag());
            swipeRefresh.setRefreshing(false);
        } catch (Exception ex) {
            Logger.error("RoutePlannerSelectFragment", "Exception in response received. Screen probably closed before response received");
            Logger.error("RoutePlannerSelectFragment", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * A failure of either request drops the screen back to offline results: online, alternative
     * and multi-modal lists are cleared, and all four are pushed to the adapter.
     */
    @Override
    public void onError(HttpRequest request, Exception error) {
        AnalyticsManager.logEvent("RouteSummaryOfflineOnly");

        // The journey-result event is logged as offline only when there is also no network at the
        // time of the failure, with the offline count and zeroes elsewhere.
        if (null != getContext() && !Utils.isNetworkAvailable(getContext())) {
            logJourneyResult(resultTime, "false", offlineRoutes.size(), 0, 0, 0, 0);

        }
        try {
            swipeRefresh.setRefreshing(false);
            thinkingLayout.setVisibility(View.GONE);
            swapButton.setEnabled(true);
            fastestCheapestBar.setVisibility(View.GONE);
            barShadow.setVisibility(View.GONE);
            resultsAdapter.rebuildItems();
            onlineRoutes.clear();
            alternatives.clear();
            multiModalRoutes.clear();

            resultsAdapter.setOnlineRoutes(onlineRoutes);
            resultsAdapter.setAlternatives(alternatives);
            resultsAdapter.setMultiModalRoutes(multiModalRoutes);
            resultsAdapter.setOfflineRoutes(offlineRoutes);
            resultsAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            Logger.error("RoutePlannerSelectFragment", "Exception requesting realtime results. Screen probably closed");
            error.printStackTrace();
            ex.printStackTrace();
        }
    }

    /**
     * Unwraps msptl_response and then server_response, parses into the list the tag names, and
     * finally logs the result counts. A missing wrapper key throws JSONException, which skips the
     * parsing but still reaches the empty check and the log.
     */
    private void parseResponse(String response, String requestType) {
        String[] nestedKeys = new String[2];
        nestedKeys[0] = "msptl_response";
        nestedKeys[1] = "server_response";

        try {
            JSONObject result = new JSONObject(response);
            for (String key : nestedKeys) {
                result = result.getJSONObject(key);
            }

            // Only the tube-map flavour chooses fastest and cheapest journeys from the reply;
            // otherwise both fields keep their earlier values.
            if (tubeMapFlavour) {
                fastestJourney = parseFastestJourney(result);
                cheapestJourney = parseCheapestJourney(result);
            }

            // Single-route reply: journeys go into onlineRoutes, and collected tickets become the
            // bus, ride-hail and walk rows.
            if (requestType.equals("single")) {
                parseJourneyList(fastestJourney, cheapestJourney, result, onlineRoutes, requestType);

                ArrayList<Fare> fares = buildAlternativeItems(fastestJourney, cheapestJourney, result);
                applyAlternatives(fares);

                // The bar is shown and the list is re-anchored above it, so the bar does not cover
                // the last rows.
                if (null != fastestJourney && null != cheapestJourney) {
                    if (tubeMapFlavour) {
                        fastestCheapestBar.setVisibility(View.VISIBLE);
                        barShadow.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) resultsList.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.route_summary_fastest_cheapest_bar);
                        resultsList.setLayoutParams(layoutParams);
                    }
                }

                this.resultsAdapter.setOnlineRoutes(onlineRoutes);
                this.resultsAdapter.setAlternatives(alternatives);
                if (resetOnlineList) {
                    this.resultsAdapter.setOfflineRoutes(offlineRoutes);
                    resetOnlineList = false;
                }

                // Load time, now minus requestStartTime, is logged and the list is scrolled past
                // the offline rows only when the adapter reports more than one item.
                if (resultsAdapter.getItemCount() > 1) {
                    HashMap<String, String> params = new HashMap<>();

                    long loadTime = System.currentTimeMillis() - requestStartTime;
                    params.put("LiveLoadTime", String.valueOf(loadTime));
                    AnalyticsManager.logFlurryEventWithParams("RouteSummaryLiveLoadTime", params);
                    scrollToResults();
                }


                if (multiModalEnabled && isMultiModalPreferenceOn()) {
                    // requestMultiModalRoutes has already sent the multi-modal request, and its
                    // response hides the thinking layout.
                } else {
                    // No multi-modal reply is pending, so this reply ends the loading state.
                    thinkingLayout.setVisibility(View.GONE);
                    swapButton.setEnabled(true);
                }

            } else if (requestType.equals("multi")) {
                // Multi-modal reply: parsed into its own list, and this reply always ends the
                // loading state.
                parseJourneyList(fastestJourney, cheapestJourney, result, multiModalRoutes, requestType);
                thinkingLayout.setVisibility(View.GONE);
                swapButton.setEnabled(true);

                this.resultsAdapter.setMultiModalRoutes(multiModalRoutes);
                if (resultsAdapter.getItemCount() > 1) {
                    HashMap<String, String> params = new HashMap<>();

                    long loadTime = System.currentTimeMillis() - requestStartTime;
                    params.put("LiveLoadTime", String.valueOf(loadTime));
                    AnalyticsManager.logFlurryEventWithParams("RouteSummaryLiveLoadTime", params);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showNoResultsIfEmpty();
        }

        showNoResultsIfEmpty();

        // Counts how many of fastest and cheapest exist, 0 to 2, for the shortcut count.
        int bestOptions = fastestJourney != null ? 1 : 0;
        bestOptions += cheapestJourney != null ? 1 : 0;

        if (tubeMapFlavour) {

            walkJourneyCount = 0;
            for (RouteResult route : onlineRoutes) {
                if (route != null && route.getRouteJson() != null && route.getRouteJson().optString("mode_key").equalsIgnoreCase("WALK")) {
                    walkJourneyCount++;
                }
            }
        }

        // The logged online count leaves out walking-only journeys. Outside the tube-map flavour
        // walkJourneyCount is not recomputed here and keeps its earlier value.
        int labsItems = onlineRoutes.size() - walkJourneyCount;
        logJourneyResult(resultTime, "true", offlineRoutes.size(), labsItems, alternatives.size(), multiModalRoutes.size(), bestOptions);
    }

    /**
     * Rebuilds the alternatives from parsed fares: a bus row, a ride-hail row and a walk row, in
     * that order, each only if its source exists. With null fares, as from onPrices, fare parsing
     * is skipped, so only the ride-hail row can come out and the stored ride-hail products are
     * kept.
     */
    private void applyAlternatives(ArrayList<Fare> fares) {
        UndergroundFare cheapestTicket = null;
        RoutePlannerAlternative busAlternative = null;
        RoutePlannerAlternative walkAlternative = null;

        if (null != fares) {
            // New fares replace the stored ride-hail products; the non-promotional estimates below
            // fill them in again.
            UberManager.getInstance().clearProducts();
            for (Fare fare : fares) {
                if (fare instanceof UndergroundFare) {
                    UndergroundFare ticket = (UndergroundFare) fare;
                    // Keeps the lowest exactCost among adult pay-as-you-go tickets; e.g. 280 then
                    // 240 leaves 240, and a tie keeps the first.
                    if (ticket.isPayAsYouGoAdult() && (cheapestTicket == null || cheapestTicket.exactCost > ticket.exactCost)) {
                        cheapestTicket = ticket;
                    }
                }
                // Each adult bus fare builds a new row, so the last adult bus fare in the list
                // wins.
                if (fare instanceof BusFare) {
                    BusFare ticket = (BusFare) fare;
                    if (ticket.isAdult()) {
                        busAlternative = new RoutePlannerAlternative();


                        busAlternative.iconRes = R.drawable.bus_times_london_logo;
                        busAlternative.title = getString(R.string.bus_london_title);
                        busAlternative.cheapestJson = fare.route;
                        busAlternative.routeJson = fare.sourceJson;

                        // The subtitle depends on whether the bus-times app package can be opened.
                        if (Utils.canOpenPackage("com.teldera.buslondon")) {
                            busAlternative.subtitle = getString(R.string.check_for_bus_times);
                        } else {
                            busAlternative.subtitle = getString(R.string.get_bus_times);
                        }

                        busAlternative.duration = ticket.formatDuration();
                        busAlternative.price = ticket.formatCost();
                        busAlternative.type = RoutePlannerAlternative.Type.BUS;
                    }
                }
                if (fare instanceof UberFare) {
                    UberFare uberFare = (UberFare) fare;
                    // A promotional fare sets the promotion only when promotions are supported and
                    // the ride-hail app is not installed.
                    if (uberFare.isPromotion() && UberManager.isUberPreferenceSupported() && !UberManager.isUberAppInstalled()) {
                        uberPromotion = uberFare.getSupplierInfo();
                    }
                }
                if (fare instanceof UberFare) {
                    UberFare uberFare = (UberFare) fare;
                    if (!uberFare.isPromotion()) {
                        UberManager.getInstance().getProducts().add(uberFare.getEstimate());
                    }
                }
                // Walk rows carry no price. Each walk fare builds a new row, so the last one wins.
                if (fare instanceof WalkFare) {
                    WalkFare walkFare = (WalkFare) fare;

                    walkAlternative = new RoutePlannerAlternative();

                    walkAlternative.iconRes = R.drawable.walk_route_logo;
                    walkAlternative.title = getString(R.string.route_summary_walk);
                    walkAlternative.routeJson = walkFare.sourceJson;

                    walkAlternative.subtitle = getString(R.string.route_summary_street_map);
                    walkAlternative.duration = walkFare.formatDuration();
                    walkAlternative.type = RoutePlannerAlternative.Type.WALK;
                }
            }
        }

        // Writes the cheapest ticket's cost onto each online journey, except a single walking leg,
        // and except all journeys once any journey has carried its own ticket.
        if (cheapestTicket != null) {
            Logger.d("RoutePlannerSelectFragment", "ticket cost available for online results");
            for (RouteResult journey : onlineRoutes) {

                if ((journey.getLegs().size() == 1 && journey.getLegs().get(0).mode == RouteResultLeg.JourneyPlannerResultLegMode.Walking) || hasTicketData) {
                    // walk-only journeys and journeys with their own ticket data keep their cost
                } else {
                    journey.setPriceInPence(cheapestTicket.exactCost);
                }
            }
        }

        // Products are sorted before the row is built, so the row's fallback product is the first
        // after sorting.
        UberManager.getInstance().sortProducts();
        RoutePlannerAlternative uberAlternative = buildUberAlternative();


        // Clearing here drops the previous rows. With null fares, the bus and walk rows disappear
        // until the next single-route reply.
        alternatives.clear();
        if (busAlternative != null) {
            Logger.d("RoutePlannerSelectFragment", "alternate bus created");
            alternatives.add(busAlternative);
        }
        if (uberAlternative != null) {
            Logger.d("RoutePlannerSelectFragment", "alternate uber created");
            alternatives.add(uberAlternative);
        }
        if (walkAlternative != null) {
            Logger.d("RoutePlannerSelectFragment", "alternate walk created");
            alternatives.add(walkAlternative);
        }
    }

    /**
     * Replaces the target list with the reply's journeys. Entries with a non-empty error_code are
     * skipped and journeys without legs are dropped. An exception partway keeps the journeys
     * already added.
     */
    private void parseJourneyList(JSONObject fastestJson, JSONObject cheapestJson, JSONObject result, ArrayList<RouteResult> routes, String requestType) {
        if (null != result) {
            try {
                routes.clear();
                JSONArray journeyList = getJsonArray(result, "journey_list");
                for (int i = 0; i < journeyList.length(); i++) {
                    JSONObject item = journeyList.getJSONObject(i);
                    if (item.optString("error_code").length() > 0) {
                        continue;
                    }

                    RouteResult journey = buildJourney(fastestJson, cheapestJson, item, requestType);
                    if (journey.getLegs().size() > 0) {
                        routes.add(journey);
                    }
                }
            } catch (Exception ex) {
                Logger.error("RoutePlannerSelectFragment", "Error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns one journey_list entry into a RouteResult. Any exception inside a leg, for example
     * Color.parseColor on a missing colour, stops the leg loop. The journey is then left with no
     * legs, so parseJourneyList drops it.
     */
    private RouteResult buildJourney(JSONObject fastestJson, JSONObject cheapestJson, JSONObject item, String requestType) {
        RouteGraph graph = DataManager.getCurrentGraph();
        ArrayList<RouteResultLeg> legs = new ArrayList<>();
        ArrayList<StationData> allStations = new ArrayList<>();


        try {
            // A journey without leg_list keeps zero legs and is dropped by parseJourneyList.
            if (item.has("leg_list")) {
                JSONArray legList = item.getJSONArray("leg_list");
                for (int i = 0; i < legList.length(); i++) {
                    JSONObject legJson = legList.getJSONObject(i);
                    JSONObject start = legJson.getJSONObject("start");
                    JSONObject end = legJson.getJSONObject("end");
                    JSONObject service = legJson.optJSONObject("service");

                    RouteResultLeg leg = new RouteResultLeg();
                    leg.departureTime = RouteJsonUtils.parseTime(start);
                    leg.arrivalTime = RouteJsonUtils.parseTime(end);
                    leg.setMinutes(RouteJsonUtils.getDurationMinutes(legJson));
                    leg.geometry = RouteJsonUtils.getGeometryCoords(legJson);
                    leg.suppressInSummary = legJson.optBoolean("suppress_in_summary", false);
                    leg.towards = legJson.optString("headsign", null);

                    if (service != null) {
                        leg.serviceCode = service.optString("code", null);
                        leg.shortName = service.optString("short_name", null);
                        leg.lineName = service.optString("long_name", null);
                        leg.lineBackgroundColor = service.optString("line_background_color", null);
                        leg.lineContentColor = service.optString("line_content_color", null);
                        leg.serviceBackgroundColor = service.optString("line_background_color", null);
                        leg.serviceContentColor = service.optString("line_content_color", null);
                    }

                    // A leg end without station data borrows the neighbouring leg's end: the start
                    // from the previous leg's end, the end from the next leg's start.
                    SearchableLocation startStation = RouteJsonUtils.parseStationSearchResult(start, allStations);
                    if (null == startStation && i > 0) {
                        JSONObject prevLeg = legList.getJSONObject(i - 1);
                        if (prevLeg.has("end")) {
                            JSONObject prevLegEnd = prevLeg.optJSONObject("end");
                            startStation = RouteJsonUtils.parseStationSearchResult(prevLegEnd, allStations);

                        }
                    }

                    // Adds the leg's intermediate stops to allStations between the start and end
                    // lookups.
                    addIntermediateStops(legJson, allStations);

                    SearchableLocation endStation = RouteJsonUtils.parseStationSearchResult(end, allStations);
                    if (null == endStation && i < legList.length() - 1) {
                        JSONObject nextLeg = legList.getJSONObject(i + 1);
                        if (nextLeg.has("start")) {
                            JSONObject nextLegStart = nextLeg.optJSONObject("start");
                            endStation = RouteJsonUtils.parseStationSearchResult(nextLegStart, allStations);
                        }
                    }

                    // A non-walking leg whose service code is an active line in the graph is
                    // treated as SUBWAY, so it gets a graph line below.
                    String serviceMode = legJson.optString("mode");
                    if (!serviceMode.equals("WALK")
                            && null != leg.serviceCode
                            && graph.hasActiveLine(leg.serviceCode)) {
                        serviceMode = "SUBWAY";
                    }
                    leg.mode = RouteJsonUtils.parseLegMode(serviceMode);
                    if (null != serviceMode) {
                        // Bus, tram and rail legs fall back to generic stops when no station was
                        // found, and bus and rail get a synthetic Line in the service's background
                        // colour.
                        if (serviceMode.equals("BUS") || serviceMode.equals("TRAM") || serviceMode.equals("RAIL")) {
                            if (null == startStation) {
                                startStation = RouteJsonUtils.parseOtherStop(start, serviceMode);
                            }
                            if (null == endStation) {
                                endStation = RouteJsonUtils.parseOtherStop(end, serviceMode);
                            }

                            Line line = null;
                            if (serviceMode.equals("BUS")) {
                                // Bus services with this code prefix and short name get "shuttle"
                                // in place of "bus"; the lines are otherwise the same.
                                if (leg.serviceCode.startsWith("Logan-") && leg.shortName.equals("Shuttle")) {
                                    line = new Line("Bus", -1, Color.parseColor(leg.lineBackgroundColor), -1, false, false, false, 2,
                                            "shuttle", -1, "BUS");
                                } else {
                                    line = new Line("Bus", -1, Color.parseColor(leg.lineBackgroundColor), -1, false, false, false, 2,
                                            "bus", -1, "BUS");
                                }
                            } else if (serviceMode.equals("RAIL")) {
                                line = new Line("Train", -1, Color.parseColor(leg.lineBackgroundColor), -1, false, false, false, 2,
                                        "rail", -1, "RAIL");
                            } else if (serviceMode.equals("TRAM")) {
                                // Trams get a graph line only in the tube-map flavour; elsewhere
                                // leg.line stays null.
                                if ("newyork".equalsIgnoreCase("tubemap")) {
                                    line = graph.findLineByCode("TRAM");
                                    leg.lineName = line.name;
                                }
                            }

                            leg.line = line;
                        } else if (serviceMode.equals("SUBWAY") || serviceMode.equals("UNDERGROUND") || serviceMode.equals("TRANSIT") || serviceMode.equals("TRAIN")) {
                            // Line codes containing "mxd" are looked up by name instead of by
                            // code.
                            String lineCode = RouteJsonUtils.getLineCode(legJson);
                            Line line = graph.findLineByCode(lineCode);

                            if (lineCode.toLowerCase(Locale.UK).contains("mxd")) {
                                line = graph.findLineByName(lineCode);
                            }

                            leg.lineName = line.name;
                            leg.line = line;
                        } else if (serviceMode.equals("WALK") || serviceMode.equals("BICYCLE") || serviceMode.equals("CAR") || serviceMode.equals("FERRY")) {
                            // Walking, cycling, driving and ferry legs fall back to place lookups.
                            // Car and bicycle get black synthetic lines, ferry a graph line, and
                            // walking the graph's WALK line or, failing that, its walking line.
                            if (null == startStation) {
                                startStation = RouteJsonUtils.parsePlace(start);
                            }
                            if (null == endStation) {
                                endStation = RouteJsonUtils.parsePlace(end);
                            }

                            Line line = null;
                            if (serviceMode.equals("CAR")) {
                                line = new Line("Car", -1, Color.BLACK, -1, false, false, false, 2,
                                        "car", -1, "CAR");
                            } else if (serviceMode.equals("BICYCLE")) {
                                line = new Line("Bicycle", -1, Color.BLACK, -1, false, false, false, 2,
                                        "bicycle", -1, "BICYCLE");
                            } else if (serviceMode.equals("FERRY")) {
                                String lineCode = RouteJsonUtils.getLineCode(legJson);
                                line = graph.findLineByCode(lineCode);

                                if (lineCode.toLowerCase(Locale.UK).contains("mxd")) {
                                    line = graph.findLineByName(lineCode);
                                }

                                leg.lineName = line.name;
                                leg.line = line;
                            } else if (serviceMode.equals("WALK")) {
                                leg.lineName = "Walking";
                                line = graph.findLineByName("WALK");
                                if (line == null) {
                                    line = graph.findLineByName("walking");
                                }
                            }

                            leg.line = line;
                        }

                        // The first leg starts at the trip's own start and the last leg ends at
                        // its own end; only inner ends keep the parsed stations.
                        assignLegEndpoints(leg, i, legList.length(), startStation, endStation);
                    }

                    legs.add(leg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            legs.clear();
        }

        RouteResult result = new RouteResult();
        result.setRouteJson(item);
        result.setOrigin(startLocation);
        result.setDestination(endLocation);
        result.setOffline(false);
        result.setStations(allStations);
        result.setLegs(legs);

        // A journey's own ticket price wins, and it sets hasTicketData so applyAlternatives leaves
        // every price alone.
        if (item.has("ticket")) {
            // Ticket price included in the journey
            try {
                hasTicketData = true;
                result.setPriceInPence(item.getJSONObject("ticket").getInt("exact_cost"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (tubeMapFlavour) {
            result.setFastestJson(fastestJson);
            result.setCheapestJson(cheapestJson);
        }

        if (requestType.equals("multi")) {
            result.setMultiModal(true);
        }

        // Duration in minutes from the first departure to the last arrival; e.g. 1,500,000 ms
        // gives 25. Left unset when either time is missing.
        if (legs.size() > 0) {
            Date startDate = legs.get(0).departureTime;
            Date endDate = legs.get(legs.size() - 1).arrivalTime;
            if (startDate != null && endDate != null) {
                int duration = (int) (endDate.getTime() - startDate.getTime()) / 1000 / 60;
                result.setDuration(duration);
            }
        }

        return result;
    }

    /**
     * Turns each collected ticket into a Fare via Fare.create. An exception ends the loop and
     * returns the fares made so far.
     */
    private ArrayList<Fare> buildAlternativeItems(JSONObject fastestJson, JSONObject cheapestJson, JSONObject result) {
        ArrayList<Fare> fares = new ArrayList<>();

        if (null != result) {
            try {
                JSONArray tickets = collectTickets(result);

                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.getJSONObject(i);

                    Fare fare = Fare.create(fastestJson, cheapestJson, ticket);
                    fares.add(fare);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fares;
    }

    /**
     * Turns ticket_list, whether an array, a single object or absent, into an array. When the
     * first journey's mode_key is WALK, its first leg is added too, so a walk fare can be built
     * from it.
     */
    private JSONArray collectTickets(JSONObject result) {
        JSONArray tickets = result.optJSONArray("ticket_list");
        JSONArray journeys = result.optJSONArray("journey_list");

        if (null == tickets) {
            tickets = new JSONArray();

            JSONObject ticket = result.optJSONObject("ticket_list");
            if (null != ticket) {
                tickets.put(ticket);
            }
        }

        if (null != journeys) {
            JSONObject journey = journeys.optJSONObject(0);
            try {
                if (Objects.equals(journey.getString("mode_key"), "WALK")) {
                    JSONArray routeLegs = journey.getJSONArray("leg_list");
                    JSONObject walkingRouteLeg = routeLegs.getJSONObject(0);

                    tickets.put(walkingRouteLeg);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return tickets;
    }

    /**
     * An array value is returned as it is, a single object is wrapped in a new one-element array,
     * and a missing key gives an empty array; e.g. a key holding one object yields length 1.
     */
    private JSONArray getJsonArray(JSONObject result, String key) {

        JSONArray journeyList = result.optJSONArray(key);
        if (null == journeyList) {
            journeyList = new JSONArray();

            JSONObject item = result.optJSONObject(key);
            if (null != item) {
                journeyList.put(item);
            }
        }

        return journeyList;
    }

    /**
     * Merges tickets into the journey list before picking the cheapest: UNDERGROUND and BUS
     * tickets only when they are adult pay-as-you-go, tickets of other modes always. Returns null
     * on a null result or any exception.
     */
    private JSONObject parseCheapestJourney(JSONObject result) {
        JSONObject cheapestJourney = null;
        JSONArray journeyJsonList;

        if (null != result) {
            try {
                // When journey_list is an array, org.json hands back the response's own array, so
                // the tickets put into it below also appear in journey_list. parseJourneyList
                // reads that list later. Ticket entries without a leg_list end up with no legs,
                // and parseJourneyList drops them.
                journeyJsonList = getJsonArray(result, "journey_list");
                JSONArray ticketList = getJsonArray(result, "ticket_list");
                for (int i = 0; i < ticketList.length(); i++) {
                    if (ticketList.getJSONObject(i).optString("mode").equalsIgnoreCase("UNDERGROUND")
                            || ticketList.getJSONObject(i).optString("mode").equalsIgnoreCase("BUS")) {

                        if (RouteJsonUtils.isAdultPayAsYouGo(ticketList.getJSONObject(i))) {
                            journeyJsonList.put(ticketList.getJSONObject(i));
                        }
                    } else {
                        journeyJsonList.put(ticketList.getJSONObject(i));
                    }
                }
                cheapestJourney = RouteJsonUtils.getCheapestFare(journeyJsonList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cheapestJourney;
    }

    /**
     * The fastest journey is chosen by RouteJsonUtils from the journey list; null on a null result
     * or any exception.
     */
    private JSONObject parseFastestJourney(JSONObject result) {
        JSONObject fastestJourney = null;
        JSONArray fastestJourneyList;
        if (null != result) {
            try {
                fastestJourneyList = getJsonArray(result, "journey_list");
                fastestJourney = RouteJsonUtils.getFastestRoute(fastestJourneyList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fastestJourney;
    }

    /**
     * A single leg spans the trip's start and end. With three legs: start→endStation, then
     * startStation→endStation, then startStation→end.
     */
    private void assignLegEndpoints(RouteResultLeg leg, int index, int totalLength, SearchableLocation startStation, SearchableLocation endStation) {
        if (index == 0
                && null != startLocation
                && index == totalLength - 1
                && null != endLocation) {
            leg.fromLocation = startLocation;
            leg.toLocation = endLocation;
        } else if (index == 0 && null != startLocation) {
            leg.fromLocation = startLocation;
            leg.toLocation = endStation;
        } else if (index == totalLength - 1) {
            leg.fromLocation = startStation;
            leg.toLocation = endLocation;
        } else {
            leg.fromLocation = startStation;
            leg.toLocation = endStation;
        }
    }

    /**
     * Each intermediate stop code is mapped to a graph station. A code the graph cannot resolve
     * throws, and only that stop is skipped.
     */
    private void addIntermediateStops(JSONObject legJson, ArrayList<StationData> allStations) {
        RouteGraph graph = DataManager.getCurrentGraph();
        JSONArray intermediateStations = legJson.optJSONArray("intermediate_stops");
        if (null != intermediateStations) {
            for (int ii = 0; ii < intermediateStations.length(); ii++) {
                try {
                    String code = RouteJsonUtils.getStopCode(intermediateStations.getJSONObject(ii));
                    int index = graph.getStationByStopCode(code).id;
                    allStations.add(graph.findStationById(index));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Saves the whole result set with the chosen route in RoutePlannerState, which the detail
     * screen and a restored summary read.
     */
    @Override
    public void onRouteClick(RouteResult route) {
        RoutePlannerState.currentPlanner = route;
        RoutePlannerState.alternatives = alternatives;
        RoutePlannerState.onlineRoutes = onlineRoutes;
        RoutePlannerState.multiModalRoutes = multiModalRoutes;
        RoutePlannerState.fastestJourney = fastestJourney;
        RoutePlannerState.cheapestJourney = cheapestJourney;

        getHomeActivity().showFragment("RoutePlannerResultBaseFragment");
    }

    @Override
    public void onAlternativeClick(RoutePlannerAlternative item) {

        // Time from page start to the first alternative tap is logged once per page.
        if (planRouteLogged == 0) {
            planRouteLogged++;
            HashMap<String, String> params = new HashMap<>();

            long planRouteTime = System.currentTimeMillis() - requestStartTime;
            params.put("PlanRouteTime", String.valueOf(planRouteTime));
            AnalyticsManager.logFlurryEventWithParams("RouteSummaryPlanRouteTime", params);
        }

        if (item.type == RoutePlannerAlternative.Type.UBER) {
            openUberApp();
        } else if (item.type == RoutePlannerAlternative.Type.BUS) {
            openBusTimes();
        } else if (item.type == RoutePlannerAlternative.Type.WALK) {
            openWalkJourney();
        }
    }

    /**
     * A mode change in the header re-sends the last multi-modal query, still subject to the
     * preference.
     */
    @Override
    public void onModeChanged() {
        requestMultiModalRoutes();
    }

    private void openBusTimes() {
        Utils.openBusTimes(getContext(), startLocation, endLocation);
    }

    /**
     * The walk row has no route of its own, so this opens the online journey whose mode_key is
     * WALK.
     */
    private void openWalkJourney() {
        for (RouteResult planner : onlineRoutes) {
            if (planner.getRouteJson() != null && planner.getRouteJson().optString("mode_key").equalsIgnoreCase("WALK")) {
                RoutePlannerState.currentPlanner = planner;
                RoutePlannerState.alternatives = alternatives;
                RoutePlannerState.onlineRoutes = onlineRoutes;
                RoutePlannerState.multiModalRoutes = multiModalRoutes;
                RoutePlannerState.fastestJourney = fastestJourney;
                RoutePlannerState.cheapestJourney = cheapestJourney;

                getHomeActivity().showFragment("RoutePlannerResultBaseFragment");
            }
        }
    }

    /**
     * getStationId returns -1 for a location that is not a graph station. No offline routes
     * are built then.
     */
    private void buildPresetRoutes(Bundle arguments) {
        int timezone = arguments.getInt("timezone");

        int fromIndex = RouteJsonUtils.getStationId(startLocation, dataManager);
        int toIndex = RouteJsonUtils.getStationId(endLocation, dataManager);

        if (fromIndex != -1 && toIndex != -1) {
            // The first search uses the true flag and is labelled fast. The second uses false and
            // is kept only if it differs from the first in duration, leg count or station count.
            PathFinder faster = new PathFinder(fromIndex, toIndex, true, timezone);
            ArrayList<RouteNode> path = faster.findRoute();
            RouteResult result = buildRouteFromNodes(path);
            if (null != result) {
                result.setSummary(getString(R.string.fast_route));
                offlineRoutes.add(result);
            }

            PathFinder fewest = new PathFinder(fromIndex, toIndex, false, timezone);
            ArrayList<RouteNode> fewestNodes = fewest.findRoute();
            RouteResult fewestResult = buildRouteFromNodes(fewestNodes);
            if (null != fewestResult && null != result
                    && (fewestResult.getDuration() != result.getDuration()
                    || fewestResult.getLegs().size() != result.getLegs().size()
                    || fewestResult.getStations().size() != result.getStations().size())) {
                fewestResult.setSummary(getString(R.string.simple_route));
                offlineRoutes.add(fewestResult);
            } else {
                if (offlineRoutes.size() == 1) {
                    offlineRoutes.get(0).setSummary(getString(R.string.popular_route));
                }
                Logger.d("RoutePlannerSelectFragment", "fewest route skipped as same");
            }
        }
    }

    /**
     * Compresses a node path into legs. Each node gives a station and a line, and nodes at the
     * same station one after another add that station once. A new leg starts where the node's
     * route index changes. E.g. A(l1), B(l1), B(l2), C(l2), with the index changing at the second
     * B, gives stations A,B,C, leg stops A,B,C and lines l1,l2, so A→B on l1 and B→C on l2.
     */
    private RouteResult buildRouteFromNodes(ArrayList<RouteNode> path) {
        ArrayList<Integer> legStopIndex = new ArrayList<>();
        ArrayList<Integer> legLineIndex = new ArrayList<>();
        ArrayList<Integer> allStops = new ArrayList<>();
        ArrayList<StationData> allStations = new ArrayList<>();
        ArrayList<RouteNode> legs = new ArrayList<>();
        ArrayList<String> directions = new ArrayList<>();

        int stationCount = 0;
        int totalLength = 0;
        // Duration is the sum of getLinkCost over every node after the first, taken on the link
        // that node was reached by.
        for (int i = 0; i < path.size(); i++) {
            RouteNode node = path.get(i);

            short lineIndex = dataManager.getNodeLineId(node.nodeIndex);
            short stationIndex = dataManager.getNodeStationId(node.nodeIndex);

            if (i == 0) {
                //Always add index 0
                allStations.add(dataManager.findStationById(stationIndex));
                allStops.add((int) stationIndex);
                stationCount++;
            } else if (allStations.get(stationCount - 1).id != stationIndex) {
                allStations.add(dataManager.findStationById(stationIndex));
                allStops.add((int) stationIndex);
                stationCount++;
            }
            if (i == 0) {
                //Always add index 0
                legStopIndex.add((int) stationIndex);
                legLineIndex.add((int) lineIndex);
                legs.add(node);

            } else if (i == path.size() - 1) {
                //Always add last index

                totalLength = totalLength + dataManager.getLinkCost(node.prevLinkIndex);

                // The final node closes the last leg. It adds a stop but no line, so legLineIndex
                // ends up one shorter than legStopIndex.
                legStopIndex.add((int) stationIndex);
                legs.add(node);

            } else {
                short thisTile = dataManager.getNodeRouteIndex(node.nodeIndex);
                short prevTile = dataManager.getNodeRouteIndex(path.get(i - 1).nodeIndex);

                // The current node's station and line open the new leg, and the previous node is
                // kept as the node ending the old leg.
                if (thisTile != prevTile) {
                    //Break in continuity and start a new leg list next time
                    totalLength = totalLength + dataManager.getLinkCost(node.prevLinkIndex);

                    legStopIndex.add((int) stationIndex);
                    legLineIndex.add((int) lineIndex);
                    legs.add(path.get(i - 1));

                } else {
                    totalLength = totalLength + dataManager.getLinkCost(node.prevLinkIndex);
                }
            }
        }

        // Fewer than two distinct stations, e.g. an empty or one-station path, gives no route.
        boolean nodesExist = allStations.size() - 1 > 0 && legStopIndex.size() > 0;
        if (!nodesExist) {
            return null;
        }

        if (path.size() > 1) {
            // One direction per leg end: for leg stop i, "from" is the station before it in
            // allStops and the link is that of the node kept for it, so entry i-1 is the direction
            // of leg i-1.
            for (int i = 1; i < legStopIndex.size(); i++) {

                short toStation = legStopIndex.get(i).shortValue();
                short fromStation = allStops.get(allStops.indexOf((int) toStation) - 1).shortValue();
                RouteNode node = legs.get(i);
                short direction = dataManager.getLinkDirection(fromStation, toStation, node.prevLinkIndex);
                String dirText = dataManager.getDirectionName(direction);

                directions.add(dirText);
            }
        } else {
            directions.add("");
        }

        RouteResult item = new RouteResult();
        item.setOrigin(startLocation);
        item.setDestination(endLocation);
        item.setStations(allStations);
        item.setDuration(totalLength);
        item.setOffline(true);
        item.setMultiModal(false);

        ArrayList<RouteResultLeg> items = new ArrayList<>();


        for (int i = 0; i < legStopIndex.size(); i++) {
            if (i < legStopIndex.size() - 1) {
                RouteResultLeg itemLeg = new RouteResultLeg();

                short startStationIndex = legStopIndex.get(i).shortValue();
                itemLeg.fromLocation = new StationSearchResult(dataManager.getStationName(startStationIndex), startStationIndex, SearchableLocation.Type.STATION);

                short endStationIndex = legStopIndex.get(i + 1).shortValue();
                itemLeg.toLocation = new StationSearchResult(dataManager.getStationName(endStationIndex), endStationIndex, SearchableLocation.Type.STATION);

                short lineIndex = legLineIndex.get(i).shortValue();
                itemLeg.line = dataManager.lineAt(lineIndex);
                // Legs on the graph's last line are marked Walking; all others are Subway.
                itemLeg.mode = dataManager.isLastLine(lineIndex) ? RouteResultLeg.JourneyPlannerResultLegMode.Walking : RouteResultLeg.JourneyPlannerResultLegMode.Subway;
                itemLeg.lineName = itemLeg.line.name;
                itemLeg.offline = true;
                itemLeg.towards = directions.get(i);

                items.add(itemLeg);
            }
        }

        item.setLegs(items);
        item.setOrigin(startLocation);
        item.setDestination(endLocation);

        return item;
    }

    /**
     * Scrolls past the offline rows once online rows exist and records the row height for
     * restores. With no online routes, or a single walking-only one, it just turns swap back on.
     */
    private void scrollToResults() {
        if (onlineRoutes.size() == 0) {
            swapButton.setEnabled(true);
        } else {
            if (onlineRoutes.size() == 1) {
                RouteResult result = onlineRoutes.get(0);
                if (result.getLegs().size() == 1
                        && result.getLegs().get(0).mode == RouteResultLeg.JourneyPlannerResultLegMode.Walking) {
                    swapButton.setEnabled(true);
                    return;
                }
            }

            // Delayed 800 ms so the rows are laid out first. isAdded and the child check skip it
            // on a detached screen. E.g. 200 px rows, 2 offline routes and 16 px padding scroll
            // 416 px.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    if (resultsList != null
                            && resultsAdapter != null
                            && resultsList.getChildAt(0) != null) {

                        int item = offlineRoutes.size();
                        final int scrollY = (resultsList.getChildAt(0).getHeight() * item) + (int) getResources().getDimension(R.dimen.journey_results_top_bottom_padding);

                        resultsList.smoothScrollBy(0, scrollY);
                        swapButton.setEnabled(true);
                        RouteJsonUtils.saveChildHeight(resultsList.getChildAt(0).getHeight(), getContext());
                    }
                }
            }, 800);
        }
    }

    /**
     * Asks for ride-hail estimates, and for promotions when the app is not installed and config
     * allows, only when ride-hail is enabled and supported and scheduled routes are off. Replies
     * come back through onPrices and onPromotion.
     */
    private void requestUberPromotions() {
        if (!UberManager.isUberEnabled()
                || !UberManager.isUberPreferenceSupported()
                || scheduledRoutesEnabled) {
            return;
        }

        if (null == startLocation || null == endLocation) {
            return;
        }

        resultsAdapter.rebuildItems();

        LatLng start = RouteJsonUtils.getLatLng(startLocation);
        LatLng end = RouteJsonUtils.getLatLng(endLocation);

        UberManager.getInstance().requestPriceEstimates(this, start, startLocation.getTitle(), end, endLocation.getTitle());
        if ((!UberManager.isUberAppInstalled()) && ConfigManager.getInstance().isUberEnabled() && UberManager.isUberPreferenceSupported()) {
            UberManager.getInstance().requestPromotions(this, start, end);
        }
    }

    /**
     * Builds the ride-hail row from the stored products, preferring the one whose display name
     * matches the name checked below and otherwise the first. Returns null when unsupported or
     * when there are no products.
     */
    private RoutePlannerAlternative buildUberAlternative() {
        if (!UberManager.isUberPreferenceSupported()) {
            return null;
        }

        ArrayList<UberManager.UberProduct> prices = UberManager.getInstance().getProducts();
        if (prices.size() == 0) {
            return null;
        }

        UberManager.UberProduct topPrice = prices.get(0);
        for (int i = 0; i < prices.size(); i++) {
            if (prices.get(i).displayName.equals("uberX")) {
                topPrice = prices.get(i);
                break;
            }
        }
        RoutePlannerAlternative item = new RoutePlannerAlternative();
        item.title = getString(R.string.uber_title);
        item.cheapestJson = cheapestJourney;

        // Minutes are rounded up from seconds; e.g. 250 s gives "5" followed by the localised
        // minutes word.
        String mins = "" + (int) Math.ceil(topPrice.duration / 60.0);
        item.duration = String.format(mins + " " + getString(R.string.mins), mins);
        item.price = topPrice.estimate;

        // A multiplier above 1 marks the row as surge priced.
        if (topPrice.surgeMultiplier > 1) {
            item.surge = true;
        }

        if (null != uberPromotion) {
            item.subtitle = uberPromotion.displayText;
        } else {
            item.subtitle = getString(R.string.uber_time_subtitle);
        }
        item.iconRes = R.drawable.uber_icon;
        item.type = RoutePlannerAlternative.Type.UBER;

        return item;
    }

    /**
     * Replaces the stored products only when some arrived, so an empty reply keeps the earlier
     * ones. Then it rebuilds the alternatives with null fares and ends the loading state.
     */
    @Override
    public void onPrices(UberManager.UberProduct[] products) {
        AnalyticsManager.logEvent("RouteResult - Uber - Impression successful");

        Logger.d("RoutePlannerSelectFragment", "uberPromotionRequestFailed");

        if (products.length > 0) {
            UberManager.getInstance().getProducts().clear();
        }

        for (UberManager.UberProduct product : products) {
            UberManager.getInstance().getProducts().add(product);
        }

        applyAlternatives(null);

        resultsAdapter.setAlternatives(alternatives);

        thinkingLayout.setVisibility(View.GONE);
        swapButton.setEnabled(true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Ends the loading state without touching the products; the null check covers a view that was
     * never created.
     */
    @Override
    public void onPricesUnavailable() {
        if (resultsAdapter != null) {
            resultsAdapter.rebuildItems();
            resultsAdapter.notifyDataSetChanged();

            thinkingLayout.setVisibility(View.GONE);
            swapButton.setEnabled(true);
            swipeRefresh.setRefreshing(false);
        }

        Logger.d("RoutePlannerSelectFragment", "uberPriceRequestFailed");
        AnalyticsManager.logEvent("RouteResult - Uber - Impression failed");
    }

    /**
     * Stored for the next ride-hail row build; the list is not refreshed here.
     */
    @Override
    public void onPromotion(UberManager.UberPromotion promotion) {
        uberPromotion = promotion;
        Logger.d("RoutePlannerSelectFragment", "uberPromotionReceived");
    }

    @Override
    public void onPromotionsUnavailable() {
        Logger.d("RoutePlannerSelectFragment", "uberPromotionRequestFailed");
    }

    /**
     * With the app installed, a dialog lists every stored product to choose from; otherwise a ride
     * is requested with the first product. Nothing happens without products or an activity.
     */
    private void openUberApp() {
        if (null != getActivity()) {
            ArrayList<UberManager.UberProduct> prices = UberManager.getInstance().getProducts();

            if (prices != null && prices.size() > 0) {
                if (UberManager.isUberAppInstalled()) {
                    UberPriceDialogFragment dialog = new UberPriceDialogFragment();
                    dialog.setPrices(prices);
                    dialog.show(getHomeActivity().getFragmentManager(), "UberPriceListDialog");
                } else {
                    LatLng start = RouteJsonUtils.getLatLng(startLocation);
                    LatLng end = RouteJsonUtils.getLatLng(endLocation);
                    UberManager.getInstance().requestRideForRoute(prices.get(0), start, startLocation.getTitle(), end, endLocation.getTitle());
                }
            }
        }
    }

    /**
     * Resets the stored details-viewed count as well, so the count logged on leaving covers this
     * visit only.
     */
    private void startPageAnalytics() {
        AnalyticsManager.logEvent("RouteSummaryTimeOnPage");
        requestStartTime = System.currentTimeMillis();
        planRouteLogged = 0;
        btlScrollCount = 0;
        scrollItemTotal = 0;
        maxScrollPosition = 0;

        if (getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt("RouteSummaryNumberOfJourneyDetailsViewed", 0).apply();
        }
    }

    /**
     * Ends page timing and logs scroll depth and details viewed, then zeroes the counters and
     * restarts the clock. Scroll depth is maxScrollPosition / scrollItemTotal × 100, e.g. 6 of 8
     * gives 75.0, and 0 when either value is 0.
     */
    private void logAndResetAnalytics() {
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE);

            AnalyticsManager.endFlurryTimedEvent("RouteSummaryTimeOnPage");

            double scrollEventValue = 0;
            if (0 != maxScrollPosition && 0 != scrollItemTotal) {
                scrollEventValue = (double) maxScrollPosition / scrollItemTotal * 100;
            }

            HashMap<String, String> scrollEventParams = new HashMap<>();
            scrollEventParams.put("RouteSummaryScrollLength", String.valueOf(scrollEventValue));
            AnalyticsManager.logFlurryEventWithParams("RouteSummaryScrollLength", scrollEventParams);

            HashMap<String, String> viewDetailsParams = new HashMap<>();
            viewDetailsParams.put("RouteSummaryNumberOfJourneyDetailsViewed", String.valueOf(sharedPreferences.getInt("RouteSummaryNumberOfJourneyDetailsViewed", 0)));
            AnalyticsManager.logFlurryEventWithParams("RouteSummaryNumberOfJourneyDetailsViewed", viewDetailsParams);
            sharedPreferences.edit().putInt("RouteSummaryNumberOfJourneyDetailsViewed", 0).apply();

            scrollItemTotal = 0;
            maxScrollPosition = 0;
            requestStartTime = System.currentTimeMillis();
            planRouteLogged = 0;
            btlScrollCount = 0;
        }
    }

    /**
     * The labs count receives the multi-modal list size from callers, and the online count passed
     * by parseResponse leaves out walking-only journeys.
     */
    private void logJourneyResult(String resultTime, String isOnline, int offlineCount, int onlineCount, int alternativeCount, int labsCount, int shortcutCount) {
        Bundle bundle = new Bundle();
        bundle.putString("result_time", resultTime);
        bundle.putString("is_online", isOnline);

        bundle.putInt("offline_count", offlineCount);
        bundle.putInt("online_count", onlineCount);
        bundle.putInt("alternative_count", alternativeCount);
        bundle.putInt("labs_count", labsCount);
        bundle.putInt("shortcut_count", shortcutCount);

        AnalyticsManager.logFirebaseEventBundle("JourneyPlan_Result", bundle);

    }

    @Override
    protected String getIndexName() {
        return "Route Planner Select Route";
    }

    @Override
    protected String getScreenPath() {
        return "RoutePlannerSelectFragment";
    }

    /**
     * Lists ride-hail products for the user to choose from. The prices are held in the field that
     * setPrices fills before show, or taken from the manager's products when the dialog is
     * recreated. Start and end come from the outer class's static locations.
     */
    public static class UberPriceDialogFragment extends DialogFragment {

        /**
         * Set by openUberApp before show. It is null after the dialog is recreated, and then
         * onCreateDialog reads the manager's products instead.
         */
        private ArrayList<UberManager.UberProduct> prices;

        public void setPrices(ArrayList<UberManager.UberProduct> prices) {
            this.prices = prices;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (prices == null) {
                prices = UberManager.getInstance().getProducts();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

            // Tapping a row calls onPriceSelected with that row's position in prices.
            builder.setAdapter(new UberPriceAdapter(getActivity(), prices), UberPriceDialogFragment.this::onPriceSelected);
            builder.setCustomTitle(getActivity().getLayoutInflater().inflate(R.layout.uber_dialog_header, null));

            // The shows-dialog flag follows whether the builder produced a dialog; a second dialog
            // is then created for the return value.
            Dialog dialog = builder.create();
            if (dialog == null) {
                super.setShowsDialog(false);
            } else {
                super.setShowsDialog(true);
            }

            return builder.create();
        }

        /**
         * Books the tapped product between the outer class's static start and end.
         */
        private void onPriceSelected(DialogInterface dialogInterface, int i) {
            AnalyticsManager.logEvent("Open Uber From Dialog");

            UberManager.UberProduct product = this.prices.get(i);
            LatLng start = RouteJsonUtils.getLatLng(startLocation);
            LatLng end = RouteJsonUtils.getLatLng(endLocation);
            UberManager.getInstance().requestRideForRoute(product, start, startLocation.getTitle(), end, endLocation.getTitle());
        }

        /**
         * Cached in each row's tag so recycled rows skip the view lookups.
         */
        private class PriceRowHolder {
            TextView nameView;
            TextView priceView;
        }

        public class UberPriceAdapter extends ArrayAdapter<UberManager.UberProduct> {

            private List<UberManager.UberProduct> items;

            UberPriceAdapter(Context context, List<UberManager.UberProduct> prices) {
                super(context, R.layout.aff_uber_price_list_item, prices);

                this.items = prices;
            }

            @Override
            public View getView(int position, View listItem, ViewGroup parent) {
                PriceRowHolder holder;
                // A recycled row without a holder tag is inflated again rather than reused.
                if (listItem == null || listItem.getTag() == null) {
                    listItem = LayoutInflater.from(getActivity()).inflate(R.layout.aff_uber_price_list_item, parent, false);
                    holder = new PriceRowHolder();
                    holder.nameView = (TextView) listItem.findViewById(R.id.uber_list_name_text);
                    holder.priceView = (TextView) listItem.findViewById(R.id.uber_list_price_text);
                    listItem.setTag(holder);
                } else {
                    holder = (PriceRowHolder) listItem.getTag();
                }
                if (items != null && items.size() >= position) {
                    UberManager.UberProduct price = items.get(position);
                    // Both texts are cleared before appending, because a recycled row still holds
                    // the previous product's text.
                    holder.priceView.setText("");
                    holder.nameView.setText("");

                    if (null != price) {
                        SpannableString nameText = new SpannableString(price.displayName);
                        nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, nameText.length(), 0);
                        holder.nameView.append(nameText);

                        // A surge price gets the surge label after the estimate; both price forms
                        // use the same colour span.
                        if (price.surgeMultiplier > 1) {
                            SpannableString priceTextSurge = new SpannableString(" " + price.estimate + " (" + getString(R.string.uber_surge) + ")");
                            priceTextSurge.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.text_on_background_colour)), 0, priceTextSurge.length(), 0);
                            holder.priceView.append(priceTextSurge);
                        } else {
                            SpannableString priceText = new SpannableString(" " + price.estimate);
                            priceText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.text_on_background_colour)), 0, priceText.length(), 0);
                            holder.priceView.append(priceText);
                        }
                    }
                }

                return listItem;
            }
        }
    }
}
