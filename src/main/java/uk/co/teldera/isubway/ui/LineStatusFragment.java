/*
 * Shows subway line statuses in a pull-to-refresh list, lets the user subscribe to or unsubscribe
 * from notifications for each line, and logs screen and notification changes to analytics.
 * onCreate registers this fragment as the listener of the LineNotificationManager and
 * LineStatusManager singletons and starts a server sync. onResume snapshots the saved lines and
 * requests live and planned statuses, whose results arrive in onStatusUpdated, which fills the
 * adapter with either a live split or a combined list. The weekend and planned filters live in the
 * LineStatusManager singleton; tabs, swipes, selectTab and onPause write them, and onStatusUpdated
 * reads them to pick the view. onPause diffs the current lines against the resume snapshot for
 * analytics, and onDestroy detaches both listeners.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.melvovio.tooltip.TooltipManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.adapter.LineStatusAdapter;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.model.notification.LineNotificationManager;
import uk.co.teldera.isubway.model.notification.LineStatusManager;
import uk.co.teldera.isubway.utils.ExitState;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Serves as refresh handler, adapter listener, notification listener and status listener at once;
 * each source is given `this`, so all of their callbacks land in this one object and share its
 * view fields.
 */
public class LineStatusFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        LineStatusAdapter.Listener,
        LineNotificationManager.Listener,
        LineStatusManager.LineStatusListener {

    /**
     * Key under which the selected tab's tag is written in the "TabPreferences" file; this class
     * only writes it.
     */
    private static final String TAB_SELECTED_KEY = "TabSelected";
    /**
     * Created only on the tabs path in onCreateView, so it stays null when tabs are disabled.
     */
    protected SwipeGestureListener swipeListener;

    /**
     * Snapshot of saved lines taken in onResume; onPause compares the current lines against it to
     * count additions and removals.
     */
    private String[] selectedLines;
    /**
     * Set in onStart and cleared in onStop, so it is only non-null while the fragment is started
     * with an activity.
     */
    private IndexTracker appIndexAction;

    private RecyclerView recyclerView;

    private LineStatusAdapter adapter;

    private ProgressBar progressBar;

    private TabLayout tabLayout;

    private RelativeLayout emptyView;

    /**
     * Launch arguments kept until used: onStatusUpdated reads them to pick a tab or open a line,
     * and showPendingAlert clears them after showing its dialog.
     */
    private Bundle pendingArguments;
    /**
     * Guards the tab bar, the swipe listener and enabling planned statuses; assigned only in the
     * constructor.
     */
    private boolean tabsEnabled;

    private SwipeRefreshLayout swipeRefresh;

    public LineStatusFragment() {
        this.appIndexAction = null;
        // The two literals differ, so this is false and every branch guarded by tabsEnabled is
        // skipped as the code stands.
        this.tabsEnabled = "newyork".equalsIgnoreCase("tubemap");
    }

    /**
     * With null args no arguments are set, so onCreateView skips the pending-argument and
     * alert-dialog path.
     */
    public static LineStatusFragment newInstance(Bundle args) {
        LineStatusFragment fragment = new LineStatusFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Listeners are registered before any view exists, so callbacks can arrive while view
        // fields are still null; onNotSupported checks for that.
        registerListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_line_status, container, false);
        // Top padding equals the toolbar height so the content starts below the toolbar; if the
        // toolbar is not yet measured this is 0 and the inset listener below reapplies it.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.line_status_title));
        }

        RelativeLayout alertsContainer = rootView.findViewById(R.id.line_status_layout);

        // Shown when there is nothing to display
        emptyView = rootView.findViewById(R.id.line_status_empty_view);
        emptyView.setVisibility(View.GONE);

        // Top bar not measured yet: update the padding once its height is known
        if (getHomeActivity().getToolbar().getHeight() == 0) {
            // Re-reads the toolbar height on each height change; any exception is printed rather
            // than thrown, so a call after this view is gone does not crash.
            getHomeActivity().addInsetListener(new HomeActivity.InsetListener() {
                @Override
                public void onTopInsetChanged(int pixels) {

                }

                @Override
                public void onHeightChanged(int height) {
                    try {
                        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        progressBar = rootView.findViewById(R.id.line_status_progress);
        // Stays visible until onStatusUpdated, onMonitoringUpdated or onNotSupported hides it.
        progressBar.setVisibility(View.VISIBLE);

        swipeRefresh = rootView.findViewById(R.id.line_status_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.accent_colour);

        recyclerView = rootView.findViewById(R.id.line_status_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Any scroll state change dismisses open tooltips so they do not stay over rows that have
        // moved.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                adapter.dismissTooltips();
            }
        });
        // A new adapter is made for each view, with this fragment as its listener; stable ids let
        // the list keep rows matched across rebuilds.
        adapter = new LineStatusAdapter(getContext(), this, new TooltipManager(), alertsContainer, new Handler());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        tabLayout = rootView.findViewById(R.id.line_status_tab_layout);
        if (this.tabsEnabled) {
            this.setupTabs(tabLayout);

            this.swipeListener = new SwipeGestureListener(this.getContext());
            recyclerView.setOnTouchListener(this.swipeListener);
        } else {
            // The field is nulled so selectTab's null check skips all tab work when tabs are off.
            tabLayout.setVisibility(View.GONE);
            tabLayout = null;
        }

        // Arguments from a launch intent are kept for onStatusUpdated, and the alert dialog check
        // runs one second later.
        if (getArguments() != null) {
            pendingArguments = getArguments();
            scheduleAlertCheck();
        }

        // Resets the planned filter so a fresh view starts on the live split, provided the weekend
        // filter is also off (onPause resets it).
        LineStatusManager.getInstance().setShowPlanned(false);
        selectDefaultTab();

        return rootView;
    }

    /**
     * Called from both onCreateView and onResume; index 0 is the live tab, and selectTab resets
     * both filters for it.
     */
    public void selectDefaultTab() {
        // Preselect tabs
        if (this.tabsEnabled) this.selectTab(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ConsumerFlowHelper.incrementLineStatusVisits(getActivity());
        }

        // Tells ConsumerFlowHelper whether notifications are on: true with one or more saved
        // lines, false with none.
        int numLines = LineNotificationManager.getInstance().getSavedLines().length;
        if (numLines > 0) {
            ConsumerFlowHelper.setLineStatusNotifications(getContext(), true);
        } else {
            ConsumerFlowHelper.setLineStatusNotifications(getContext(), false);
        }

        // Snapshot used by onPause to work out which lines were added or removed during this
        // visit.
        selectedLines = LineNotificationManager.getInstance().getSavedLines();
        // Both requests answer through onStatusUpdated, which hides the progress bar.
        LineStatusManager.getInstance().requestLineStatus();
        LineStatusManager.getInstance().requestPlannedStatus();

        selectDefaultTab();

        AnalyticsManager.logFlurryEventWithFlag("Lines Status Screen", true);
        AnalyticsManager.setFragmentScreen(this, "Menu - Line Status");
        AnalyticsManager.logFirebaseEvent("LineStatus");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // The deep-link URI is the package name, then the configured primary scheme, then
            // "/line-status".
            this.appIndexAction = this.createIndexTracker(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/line-status"));
            this.appIndexAction.startIndexing(getString(R.string.app_index_line_status_title), getString(R.string.app_index_line_status_description));
        }
    }


    @Override
    public void selectMapScreen() {
        // The flag is cleared before finishing, so it takes effect once; otherwise the base class
        // handles returning to the map.
        if (ExitState.exitOnBack) {
            ExitState.setExitOnBack(false);

            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            super.selectMapScreen();
        }
    }

    @Override
    public void onPause() {
        // Ends the timed event that onResume started with the flag set to true.
        AnalyticsManager.endFlurryTimedEvent("Lines Status Screen");
        super.onPause();

        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        adapter.dismissTooltips();

        // Both filters are reset so the next onStatusUpdated or visit starts with the live split.
        setPlannedWorksFilter(false);
        setWeekendFilter(false);

        // Example: resume snapshot [A, B] and current [B, C] give removedSize 1, addedSize 1 and
        // currentSize 2.
        List<String> previous = new ArrayList<String>(Arrays.asList(selectedLines));

        List<String> current = LineNotificationManager.getInstance().getLines();

        List<String> removedLines = new ArrayList<String>(previous);
        List<String> addedLines = new ArrayList<String>(current);

        int currentSize = current.size();

        // removedLines ends up holding lines saved at resume that are no longer present, and
        // addedLines those present now but not at resume. Example: resume [A, B], now [B, C]
        // gives removedSize 1 (A), addedSize 1 (C), currentSize 2.
        removedLines.removeAll(current);
        int removedSize = removedLines.size();
        addedLines.removeAll(previous);
        int addedSize = addedLines.size();

        // Lower-cased names of all known statuses are sent with the diff counts and the current
        // lines.
        ArrayList<LineStatus> statuses = LineStatusManager.getInstance().getStatuses();
        List<String> usedStatuses = new ArrayList<String>();
        for (LineStatus status : statuses) {
            usedStatuses.add(status.getName().toLowerCase());
        }


        AnalyticsManager.logFirebaseEventBundle("LineStatus_Notifications_Changed", AnalyticsManager.mapToBundle(Utils.buildNotificationChangeParams(usedStatuses, current, addedSize, removedSize, currentSize)));
    }

    @Override
    public void onStop() {
        // Relies on onStart having created the tracker.
        this.appIndexAction.endIndexing();
        this.appIndexAction = null;

        // Collapsed rows are held statically in the adapter, so they are cleared here to let the
        // next visit start expanded.
        LineStatusAdapter.clearCollapsedLines();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled and both listeners are set to null, so the singletons no
        // longer call back into this fragment.
        LineStatusManager.getInstance().cancelRequests();
        LineNotificationManager.getInstance().setListener(null);
        LineStatusManager.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items other menus added, so only the refresh item is shown.
        menu.clear();
        inflater.inflate(R.menu.line_status_refresh, menu);

        MenuItem refresh = menu.findItem(R.id.menu_line_status_refresh);
        refresh.setIcon(Utils.getTintedDrawable(R.drawable.ic_action_refresh, R.color.white));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item id is checked, so any selected item clears collapsed rows and requests both
        // statuses again.
        LineStatusAdapter.clearCollapsedLines();
        progressBar.setVisibility(View.VISIBLE);

        LineStatusManager.getInstance().requestLineStatus();
        LineStatusManager.getInstance().requestPlannedStatus();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        LineStatusAdapter.clearCollapsedLines();
        progressBar.setVisibility(View.VISIBLE);

        LineStatusManager.getInstance().requestLineStatus();
        LineStatusManager.getInstance().requestPlannedStatus();

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Listeners are set before syncWithServer, so results of that sync can reach this fragment.
     */
    private void registerListeners() {
        LineNotificationManager.getInstance().setListener(this);
        if (tabsEnabled) {
            LineStatusManager.getInstance().enablePlanned();
        }
        LineStatusManager.getInstance().setListener(this);

        LineNotificationManager.getInstance().syncWithServer();
    }

    /**
     * Tags "live", "weekend" and "planned" sit at positions 0, 1 and 2; selectTab and onFling pick
     * tabs by these positions.
     */
    private void setupTabs(TabLayout tabLayout) {
        if (getContext() != null) {
            tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_colour));
            tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.route_result_unselected), ContextCompat.getColor(getContext(), R.color.route_result_selected));
        }

        TabLayout.Tab liveTab = tabLayout.newTab();
        liveTab.setTag("live");
        liveTab.setText(R.string.tab_live);
        tabLayout.addTab(liveTab);

        TabLayout.Tab weekendTab = tabLayout.newTab();
        weekendTab.setTag("weekend");
        weekendTab.setText(R.string.weekend);
        tabLayout.addTab(weekendTab);

        TabLayout.Tab plannedTab = tabLayout.newTab();
        plannedTab.setTag("planned");
        plannedTab.setText(R.string.tab_planned_works);
        tabLayout.addTab(plannedTab);

        // On each selection the tag is saved, the filters are set and the list is rebuilt; without
        // a context or network only the empty view is shown and the list is left as it was.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (getContext() != null) {
                    // The tag string ("live", "weekend" or "planned") is stored under
                    // TAB_SELECTED_KEY.
                    SharedPreferences settings = getContext().getSharedPreferences("TabPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(TAB_SELECTED_KEY, String.valueOf(tab.getTag()));
                    editor.apply();
                }

                // A tab with a null tag fails both tag checks and takes the planned branch.
                if (tab.getTag() != null && tab.getTag().equals("live")) {
                    if (getContext() != null && Utils.isNetworkAvailable(getContext())) {

                        setPlannedWorksFilter(false);
                        setWeekendFilter(false);

                        showLiveStatuses();

                        AnalyticsManager.logFirebaseEvent("LineStatus_SwitchedTab_Live");
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else if (tab.getTag() != null && tab.getTag().equals("weekend")) {
                    if (getContext() != null && Utils.isNetworkAvailable(getContext())) {

                        setPlannedWorksFilter(false);
                        setWeekendFilter(true);

                        showAllStatuses();

                        AnalyticsManager.logFirebaseEvent("LineStatus_SwitchedTab_Weekend");
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (getContext() != null && Utils.isNetworkAvailable(getContext())) {

                        setPlannedWorksFilter(true);
                        setWeekendFilter(false);

                        showAllStatuses();
                        adapter.dismissTooltips();

                        AnalyticsManager.logFirebaseEvent("LineStatus_SwitchedTab_PlannedWork");
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            }

            // Leaving the live tab clears collapsed rows so they start expanded when it is shown
            // again.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getTag().equals("live")) {
                    LineStatusAdapter.clearCollapsedLines();

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Selects the live tab only after the listener is attached.
        TabLayout.Tab tabToSelect = tabLayout.getTabAt(0);
        if (tabToSelect != null) {
            tabToSelect.select();
        }

    }

    /**
     * The filter is stored in the singleton, where onStatusUpdated reads it to choose between the
     * live and combined views.
     */
    private void setWeekendFilter(boolean enabled) {
        LineStatusManager.getInstance().setShowWeekend(enabled);
    }

    /**
     * The filter is stored in the singleton, where onStatusUpdated reads it to choose between the
     * live and combined views.
     */
    private void setPlannedWorksFilter(boolean enabled) {
        LineStatusManager.getInstance().setShowPlanned(enabled);
    }


    @Override
    public void onLoading() {
    }

    /**
     * After a notification sync, marks the line status item as selected in the home drawer.
     */
    @Override
    public void onLinesLoaded() {
        Logger.info("LineStatusFragment", "notification sync completed");

        if (getHomeActivity() != null) {
            getHomeActivity().setSelectedItem(R.id.drawer_line_status);
        }
    }

    /**
     * A false result means the subscription change was not saved, so a toast is shown; the
     * progress bar is hidden either way.
     */
    @Override
    public void onMonitoringUpdated(boolean result) {
        Logger.debug("LineStatusFragment", "notification onMonitorResult " + result);

        if (!result) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.changes_not_saved, Toast.LENGTH_LONG).show();
            }
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNotSupported() {
        // May run before onCreateView, since listeners are registered in onCreate.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the comma-joined list of saved lines and saves it. Example: lines [A, B] and
     * unsubscribed C gives "A,B,C" and saves [A, B, C]; subscribed B gives "A,", which split turns
     * into [A]; subscribed A with only [A] gives "", which is saved as an empty array rather than
     * split into one empty string.
     */
    @Override
    public void onStatusToggled(LineStatus status, boolean subscribed) {
        ArrayList<String> lines = LineNotificationManager.getInstance().getLines();
        StringBuilder builder = new StringBuilder();

        // We're not monitoring this line, add it to the list.
        if (!subscribed) {
            for (String line : lines) {
                builder.append(line).append(",");
            }

            // The literals are equal, so a newly added key is always upper-cased.
            if ("newyork".equals("newyork")) {
                builder.append(status.getLookupKey().toUpperCase());
            } else {
                builder.append(status.getLookupKey());
            }

        } else {
            for (String line : lines) {
                // Case-insensitive, so a key saved upper-cased is still removed.
                if (!line.equalsIgnoreCase(status.getLookupKey())) {
                    builder.append(line).append(",");
                }
            }
        }

        if (builder.toString().equals("")) {
            LineNotificationManager.getInstance().saveLines(new String[]{});
        } else {
            LineNotificationManager.getInstance().saveLines(builder.toString().split(","));
        }
        // Sends the new list to the server, then refreshes the adapter's rows.
        LineNotificationManager.getInstance().syncWithServer();
        adapter.rebuildItems();
    }

    @Override
    public void onNotificationSettingsClick() {
        // The adapter's summary text goes to the NotificationSettings screen under "set_alerts".
        String lines = adapter.getSummaryText();

        Bundle args = new Bundle();
        args.putString("set_alerts", lines);
        getHomeActivity().showFragment("NotificationSettings", args);
    }

    @Override
    public void onStatusUpdated(boolean result) {
        // The live split is used only when both filters are off; either filter on shows every
        // status in one list.
        if (!LineStatusManager.getInstance().isShowPlanned() && !LineStatusManager.getInstance().isShowWeekend()) {
            showLiveStatuses();
        } else {
            showAllStatuses();
        }

        // The list is shown only with a context, at least one status and a network; with a context,
        // no statuses or no network shows the empty view; without one (an answer that comes after
        // the screen was left) visibility stays as it was.
        if (getContext() != null && LineStatusManager.getInstance().getStatuses().size() > 0 && Utils.isNetworkAvailable(getActivity())) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (getContext() != null) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // On the tabs path the arguments hold ints for lineId and lineTab; otherwise lineId is a
        // line name. Any exception while reading or using them is printed.
        try {
            if (pendingArguments != null) {
                if (this.tabsEnabled) {
                    selectTab(pendingArguments.getInt("lineId"), pendingArguments.getInt("lineTab"));
                } else {
                    openLineDeepLink(pendingArguments.getString("lineId"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar.setVisibility(View.GONE);
    }

    private void scheduleAlertCheck() {
        // Handler() binds to the current thread's looper; the check runs 1000 ms later.
        new Handler().postDelayed(this::showPendingAlert, 1000);
    }

    private void showPendingAlert() {
        // The dialog needs both a title and a body; pendingArguments is then cleared, so later
        // status updates skip tab selection and deep links.
        if (getActivity() != null && pendingArguments != null && pendingArguments.getString("mxd_title") != null && pendingArguments.getString("mxd_body") != null) {
            String title = pendingArguments.getString("mxd_title");
            String message = pendingArguments.getString("mxd_body");
            Utils.createDialog(getActivity(), title, message).create().show();
            pendingArguments = null;
        }
    }

    /**
     * Lines whose status contains "good", ignoring case, go to the OK group; all others go to
     * issues. Example: "Good Service" and "Delays" give one row in each; if all lines are good,
     * issues gets a single "no issues" placeholder row.
     */
    private void showLiveStatuses() {
        ArrayList<LineStatus> list = LineStatusManager.getInstance().getStatuses();

        ArrayList<LineStatus> goodStatuses = new ArrayList<>();
        ArrayList<LineStatus> stoppedStatuses = new ArrayList<>();

        // An empty list returns early and leaves the adapter's rows as they were.
        if (list.size() == 0) return;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).status.toLowerCase(Locale.UK).contains("good")) {
                goodStatuses.add(list.get(i));
            } else {
                stoppedStatuses.add(list.get(i));
            }
        }

        if (goodStatuses.isEmpty()) {
            LineStatus status = new LineStatus();
            status.setName(getString(R.string.line_status_ok_empty));
            goodStatuses.add(status);
        }

        if (stoppedStatuses.isEmpty()) {
            LineStatus status = new LineStatus();
            status.setName(getString(R.string.line_status_no_issues));
            stoppedStatuses.add(status);
        }

        recyclerView.removeAllViews();
        adapter.clear();
        adapter.setOkLines(goodStatuses);
        adapter.setIssues(stoppedStatuses);
        adapter.rebuildItems();
    }

    /**
     * Every status goes into the issues section; an empty list gets one "no issues" placeholder
     * row.
     */
    private void showAllStatuses() {
        ArrayList<LineStatus> list = LineStatusManager.getInstance().getStatuses();
        if (list.isEmpty()) {
            LineStatus status = new LineStatus();
            status.setName(getString(R.string.line_status_no_issues));
            list.add(status);
        }

        recyclerView.removeAllViews();
        adapter.clear();
        adapter.setIssues(list);
        adapter.rebuildItems();
    }

    /**
     * Turns horizontal flings on the list into tab changes; created only on the tabs path.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        Context context;
        GestureDetector detector;

        SwipeGestureListener(Context context) {
            this(context, null);
        }

        SwipeGestureListener(Context context, GestureDetector detector) {
            // With no detector given, one is made that sends gestures back to this listener.
            if (detector == null) detector = new GestureDetector(context, this);

            this.context = context;
            this.detector = detector;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return super.onSingleTapConfirmed(event);
        }

        /**
         * Distance in pixels and speed in pixels per second that a fling must exceed.
         */
        private final int SWIPE_THRESHOLD = 50;
        private final int SWIPE_VELOCITY_THRESHOLD = 50;

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            try {
                // Only flings faster sideways than up or down count. Example: x going from 300 to
                // 200 moves 100 px, over 50, so at 800 px/s it selects the weekend tab. Any
                // exception, such as a missing tab, is printed.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (event1.getX() - event2.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // swipe towards the left: weekend tab
                        setWeekendFilter(true);
                        tabLayout.getTabAt(1).select();
                    } else if (event2.getX() - event1.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // swipe towards the right: live tab
                        setPlannedWorksFilter(false);
                        tabLayout.getTabAt(0).select();
                    }

                    // Redraws the rows after any horizontal fling, even one below the thresholds.
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns the base result, so the fling is not marked as consumed.
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    /**
     * lineId is unused. Position 0 resets both filters, 1 sets weekend only and 2 sets planned
     * only; other values select nothing. The tab listener then sets the filters again when a
     * network is available.
     */
    private void selectTab(int lineId, int tabLocation) {
        if (this.tabLayout != null) {
            TabLayout.Tab tabToSelect;
            if (tabLocation == 0) {
                LineStatusManager.getInstance().setShowWeekend(false);
                LineStatusManager.getInstance().setShowPlanned(false);
                tabToSelect = this.tabLayout.getTabAt(0);
            } else if (tabLocation == 1) {
                LineStatusManager.getInstance().setShowWeekend(true);
                tabToSelect = this.tabLayout.getTabAt(1);
            } else if (tabLocation == 2) {
                LineStatusManager.getInstance().setShowPlanned(true);
                tabToSelect = this.tabLayout.getTabAt(2);
            } else {
                tabToSelect = null;
            }

            if (tabToSelect != null) {
                tabToSelect.select();
            }
        }
    }

    private void openLineDeepLink(String deepLinkID) {
        {
            // Looks up the status by name; if none matches, an error is logged and nothing opens.
            LineStatus statusToOpen = LineStatusManager.getInstance().findStatusByName(deepLinkID);
            if (statusToOpen != null) {
                showLineDetail(statusToOpen);
            } else {
                Logger.error("LineStatusFragment", "Error opening deep link for line [" + deepLinkID + "]");
            }
        }
    }

    @Override
    protected String getScreenPath() {
        // Screen name the base class uses for this fragment.
        return "LineStatusFragment";
    }

    @Override
    protected String getIndexName() {
        // Same name as the timed analytics event started in onResume.
        return "Lines Status Screen";
    }

    public void showLineDetail(LineStatus status) {
    }
}
