/*
 * Lets the user pick start and end stations, a route type and, if enabled, a time zone, then plans
 * a route. Without smart routing the route is computed in place by RouteCalculator and opened in
 * RoutePlannerResultActivity. With it, a progress dialog is shown, a DataRequest is created and a
 * RouteCalcRunnable starts on a new thread. The reply reaches onResponse, which runs a
 * RouteCalcAsyncTask, and parseRoute decodes the binary reply into a RouteResponse. Station picks
 * return from StationFinderActivity through onActivityResult and are saved, and onError falls back
 * to local calculation.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.DataRequest;
import unnamed.LiveRouteListener;
import unnamed.MenuItem2;
import unnamed.Preferences;
import unnamed.RequestCallback;
import unnamed.RouteCalcAsyncTask;
import unnamed.RouteCalcRunnable;
import unnamed.RouteCalculator;
import unnamed.RouteResponse;
import unnamed.RouteResult;
import unnamed.RouteStep;
import unnamed.RouteStepType;
import unnamed.RouteTypeSelectListener;
import unnamed.Styles;
import unnamed.SubwayDatabase;
import unnamed.Theme;
import unnamed.TimeZoneEntry;
import unnamed.TimeZoneSelectListener;

public class RoutePlannerActivity extends MXBaseActivity implements View.OnClickListener, RequestCallback {

    private LinearLayout routeSelector;
    private TextView fromStationView;
    private TextView toStationView;
    private TextView routeTypeView;
    private TextView timeZoneView;
    private Button calculateButton;
    private ArrayList<RouteResult> routeResults;
    private AlertDialog.Builder dialogBuilder;
    private ProgressDialog routeProgressDialog;
    private DataRequest routeTask;
    /**
     * Boxed flags: smartRouting is set through setSmartRouting, userSmart is true only during
     * onError's fallback, and fastest follows the chosen route type.
     */
    private Boolean smartRouting;
    private Boolean userSmart;
    private Boolean fastest;
    /**
     * Request codes that tell onActivityResult which station field the picker answered for.
     */
    private final int FROM_REQUEST = 0, TO_REQUEST = 1;
    private ToggleButton liveRouteSwitch;
    /**
     * Set only when the config enables time zones.
     */
    private SubwayDatabase timeZones;
    private RouteCalculator routeCalculator;
    /**
     * -1 means no station or route type chosen yet.
     */
    private int fromStationId;
    private int toStationId;
    private int routeType;
    /**
     * The running reply-parsing task, cancelled in onPause.
     */
    private AsyncTask<Void, Void, RouteResponse> routeCalcTask;

    public RoutePlannerActivity() {
        // Before any type is chosen, routeType is -1 while fastest is true, so the first
        // calculation asks for the fastest route.
        fastest = true;
        smartRouting = false;
        userSmart = false;
        routeType = -1;
        fromStationId = -1;
        toStationId = -1;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mx_planner_activity_layout);
        View rootView = findViewById(R.id.route_planner_view);
        rootView.setBackgroundColor(Theme.current.getBackgroundColor());
        TextView title = (TextView) findViewById(R.id.route_planner_title);
        title.setBackgroundDrawable(Styles.getTitleBackground());
        title.setText(getString(R.string.route_planner_title));
        fromStationView = (TextView) findViewById(R.id.fromStation);
        toStationView = (TextView) findViewById(R.id.toStation);
        routeTypeView = (TextView) findViewById(R.id.routeType);
        calculateButton = (Button) findViewById(R.id.calculateRouteButton);
        fromStationView.setOnClickListener(this);
        toStationView.setOnClickListener(this);
        calculateButton.setOnClickListener(this);
        routeSelector = (LinearLayout) findViewById(R.id.routeSelector);
        routeSelector.setOnClickListener(this);

        try {
            // If "hasLiveRouting" is missing, the exception skips the time-zone block as well.
            if( appConfig.getBoolean("hasLiveRouting")) {
                LinearLayout liveRouteHolder = (LinearLayout) findViewById(R.id.liveRouteHolder);
                liveRouteHolder.setVisibility(View.VISIBLE);
                liveRouteSwitch = (ToggleButton) findViewById(R.id.liveRouteSwitch);
                liveRouteSwitch.setOnCheckedChangeListener(new LiveRouteListener(this));
            }
            if( appConfig.getBoolean("timeZonesEnabled") ) {
                LinearLayout timeZoneHolder = (LinearLayout) findViewById(R.id.timeZoneHolder);
                timeZoneHolder.setVisibility(View.VISIBLE);
                timeZoneHolder.setOnClickListener(this);
                timeZoneView = (TextView) findViewById(R.id.timeZone);
                timeZones = SubwayApplication.getInstance().getDatabase();
                int currentTimeZone = timeZones.getCurrentTimeZone();
                TimeZoneEntry[] items = timeZones.entries;
                TimeZoneEntry entry = null;
                // Stops at the first entry whose id matches the current time zone.
                for (int x = 0; x < items.length && entry == null; x++) {
                    TimeZoneEntry item = items[x];
                    if (item.id == currentTimeZone) {
                        entry = item;
                    }
                }
                timeZoneView.setText(entry.name);
            }
        } catch (JSONException e) { e.printStackTrace(); }

        Preferences.getInstance();
        fromStationId = Preferences.getInt("from_station");
        Preferences.getInstance();
        toStationId = Preferences.getInt("to_station");

        // Only stored station ids other than -1 are shown by name.
        if( fromStationId != -1 ) {
            fromStationView.setText(SubwayApplication.getInstance().getDatabase().getStationName(fromStationId));
        }

        if( toStationId != -1 ) {
            toStationView.setText(SubwayApplication.getInstance().getDatabase().getStationName(toStationId));
        }
    }

    /**
     * Used by the live-route switch's listener to turn network routing on or off.
     */
    public static void setSmartRouting(RoutePlannerActivity activity, boolean value) {
        activity.smartRouting = value;
    }

    public static void setRouteType(RoutePlannerActivity activity, int value) {
        activity.routeType = value;
        // Route type 0 means fastest; any other value, such as 1, is reported to analytics as
        // "CHANGES".
        activity.fastest = value == 0;
    }

    public static TextView getRouteTypeView(RoutePlannerActivity activity) {
        return activity.routeTypeView;
    }

    public static TextView getTimeZoneView(RoutePlannerActivity activity) {
        return activity.timeZoneView;
    }

    public static DataRequest getRouteTask(RoutePlannerActivity activity) {
        return activity.routeTask;
    }

    public static int getFromStationId(RoutePlannerActivity activity) {
        return activity.fromStationId;
    }

    public static int getToStationId(RoutePlannerActivity activity) {
        return activity.toStationId;
    }

    public static MenuItem2 getMenuItems() {
        MenuItem2 item = new MenuItem2();
        item.title = AppController.getInstance().context.getString(R.string.route_planner_title);
        item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.planroute);
        return item;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; both station views open the same picker with the
        // current id and a start or end flag, and the request code decides which field takes the
        // result.
        int id = view.getId();
        if( id == R.id.fromStation ) {
            Intent intent = new Intent(this, StationFinderActivity.class);
            intent.putExtra("station_id", fromStationId);
            intent.putExtra("start_station", true);
            startActivityForResult(intent, FROM_REQUEST);
        } else if( id == R.id.toStation ) {
            Intent intent = new Intent(this, StationFinderActivity.class);
            intent.putExtra("station_id", toStationId);
            intent.putExtra("end_station", true);
            startActivityForResult(intent, TO_REQUEST);
        } else if( id == R.id.routeSelector ){
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.route_types_dialog_title);
            dialogBuilder.setItems(R.array.route_types, new RouteTypeSelectListener(this));
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } else if( id == R.id.timeZoneHolder ) {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.time_zone_dialog_title);
            dialogBuilder.setItems(R.array.time_zones, new TimeZoneSelectListener(this));
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } else if( id == R.id.calculateRouteButton ){
            calculateRoute();
        }
    }

    private void calculateRoute() {
        // Returns without feedback when a station is missing or both are the same, for example
        // from 5 to 5.
        if( fromStationId == -1 || toStationId == -1 ) {
            return;
        }
        if( fromStationId == toStationId ) {
            return;
        }
        // A fresh map each time, so the time-zone entry appears only when that view exists.
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("smart-routing", ((smartRouting) ? "YES" : "NO"));
        analyticsParams.put("start-station", fromStationView.getText().toString());
        analyticsParams.put("end-station", toStationView.getText().toString());
        analyticsParams.put("route-type", ((fastest) ? "FASTEST" : "CHANGES"));
        if( timeZoneView != null ) {
            analyticsParams.put("time-zone", timeZoneView.getText().toString());
        }
        Analytics.trackEvent("Route Planner Calculation Action", analyticsParams);
        if (!smartRouting) {
            // No live routing: calculate the route locally.
            routeCalculator = new RouteCalculator(fromStationId, toStationId, fastest, routeType);
            routeResults = routeCalculator.calculate();
            // A null result shows nothing, an empty list shows a toast, and a non-empty list is
            // passed as the "extras" parcelable list together with the userSmart flag.
            if (routeResults != null) {
                if( routeResults.isEmpty() ) {
                    Toast.makeText(RoutePlannerActivity.this, getString(R.string.route_result_no_path_found), Toast.LENGTH_LONG).show();
                } else {
                    Analytics.stopTracking("Route Planner Calculation Action");
                    Intent intent = new Intent(this, RoutePlannerResultActivity.class);
                    intent.putParcelableArrayListExtra("extras", routeResults);
                    intent.putExtra("user_smart", userSmart);
                    startActivity(intent);
                }
            }
        } else {
            String message = getString(R.string.please_wait);
            routeProgressDialog = new ProgressDialog(this);
            routeProgressDialog.setTitle(R.string.planner_progress_title);
            routeProgressDialog.setMessage(message);
            routeProgressDialog.show();
            // routeTask is assigned before the thread starts, so getRouteTask already returns this
            // request when the runnable runs.
            routeTask = new DataRequest(this);
            RouteCalcRunnable runnable = new RouteCalcRunnable(this);
            new Thread(runnable).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks change nothing; a missing "station_id" extra gives -1, which is saved so
        // onCreate restores the same choice next time.
        if( resultCode == Activity.RESULT_OK ) {
            switch( requestCode ) {
                case FROM_REQUEST:
                {
                    fromStationId = data.getIntExtra("station_id", -1);
                    fromStationView.setText(SubwayApplication.getInstance().getDatabase().getStationName(fromStationId));
                    Preferences.getInstance();
                    Preferences.putInt("from_station", fromStationId);
                }
                break;
                case TO_REQUEST:
                {
                    toStationId = data.getIntExtra("station_id", -1);
                    toStationView.setText(SubwayApplication.getInstance().getDatabase().getStationName(toStationId));
                    Preferences.getInstance();
                    Preferences.putInt("to_station", toStationId);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.startTracking("Route Planner Screen");
    }

    @Override
    protected void onPause() {
        // Stops a running request and a running reply parse so neither continues after the screen
        // leaves the foreground.
        if (routeTask != null) {
            routeTask.cancel();
        }
        if (routeCalcTask != null) {
            routeCalcTask.cancel(true);
        }
        Analytics.stopTracking("Route Planner Screen");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fromStationView = null;
        toStationView = null;
        routeTypeView = null;
        routeSelector = null;
        calculateButton = null;
        routeResults = null;
        routeCalculator = null;
        dialogBuilder = null;
    }

    @Override
    public final void onComplete(String s) {
        routeProgressDialog.dismiss();
    }

    @Override
    public final void onResponse(ByteArrayBuffer buffer) {
        // Parsing is handed to an AsyncTask and kept in routeCalcTask so onPause can cancel it.
        RouteCalcAsyncTask task = new RouteCalcAsyncTask(this, buffer);
        routeCalcTask = task.execute();
    }

    /**
     * Static so the async task can call it; the reply skips 13 bytes, then holds a UTF summary,
     * shorts for stops, lines and step count, and per step five UTF strings plus two more for Line
     * steps.
     */
    public static RouteResponse parseRoute(ByteArrayBuffer buffer) {
        RouteResponse response = new RouteResponse();
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(buffer.buffer()));
            data.skip(13);
            response.summary = data.readUTF();
            response.stops = data.readShort();
            response.lines = data.readShort();
            short totalSteps = data.readShort();
            // Two steps where one is a Line step read 5 + 7 = 12 strings; names come from the
            // database by station code.
            for (int x = 0; x < totalSteps; x++) {
                RouteStep step = new RouteStep();
                step.fromId = data.readUTF();
                step.fromName = SubwayApplication.getInstance().getDatabase().getStationNameByCode(step.fromId);
                step.mode = data.readUTF();
                step.toId = data.readUTF();
                step.toName = SubwayApplication.getInstance().getDatabase().getStationNameByCode(step.toId);
                step.lineId = data.readUTF();
                step.type = data.readUTF();
                // Only steps whose type text equals the Line constant's name carry the line start
                // and end strings.
                if( step.type.contentEquals(RouteStepType.Line.name()) ) {
                    step.lineStart = data.readUTF();
                    step.lineEnd = data.readUTF();
                }
                response.steps.add(step);
            }
        } catch( Exception error ) {
            // Whatever was parsed before the error is returned.
        }
        return response;
    }

    @Override
    public final void onError(Exception e) {
        // Falls back to local calculation with userSmart true so the result screen is told, then
        // restores smartRouting and clears userSmart so later local runs pass false.
        Boolean wasSmart = smartRouting;
        userSmart = true;
        smartRouting = false;
        calculateRoute();
        smartRouting = wasSmart;
        userSmart = false;
    }

    @Override
    protected final String getScreenName() {
        // Matches the name tracked in onResume and onPause.
        return "Route Planner Screen";
    }
}
