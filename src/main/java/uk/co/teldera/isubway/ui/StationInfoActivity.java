/*
 * Shows one station's name and its live status list, fetched from a server, with optional header
 * rows above the list and a banner ad. onCreate reads the station id from the "extras" intent
 * extra, loads the station's lines and name from the database, reads feature flags from appConfig,
 * and reuses retained state after a configuration change. onResume sends a status request through
 * DataRequest unless retained state was just applied. onRequestComplete parses the binary reply
 * into now, later and weekend maps and points currentInfo at the one for the selected button,
 * which InfoAdapter then shows. The static accessors expose fields to the separate listener and
 * adapter classes.
 */
package uk.co.teldera.isubway.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.modules.TikTap;

import unnamed.DrawableIds;
import unnamed.IdRes;
import unnamed.LayoutIds;
import unnamed.StringIds;
import unnamed.Analytics;
import unnamed.DataRequest;
import unnamed.RequestCallback;
import unnamed.TimeState;
import unnamed.RequestState;
import unnamed.AppController;
import unnamed.Theme;
import unnamed.SubwayDatabase;
import unnamed.StationItemClickListener;
import unnamed.TikTapClickListener;
import unnamed.TripAdvisorClickListener;
import unnamed.MyTrainsClickListener;
import unnamed.LaunchMarketDialogListener;
import unnamed.StationInfoState;
import unnamed.InfoAdapter;
import unnamed.Styles;

/**
 * The activity is the RequestCallback for its own DataRequest, so request results arrive in
 * onRequestFailed, onRequestComplete and onRequestException on this object.
 */
public class StationInfoActivity extends MXBaseActivity implements RequestCallback {
    LayoutInflater inflater;
    private TextView stationName;
    private TimeState nowLaterState;
    /**
     * Ids of the lines serving the station, taken from the database; they are joined with commas
     * into the lines= part of the request when line status is enabled.
     */
    private short[] lineIds;
    private int stationId;
    /**
     * Starts IDLE, becomes REQUESTING when a request is sent, and REQUEST_COMPLETE or
     * REQUEST_FAILED in the callbacks; the period buttons only swap currentInfo once it is
     * REQUEST_COMPLETE.
     */
    private RequestState requestState = RequestState.IDLE;
    /**
     * Always refers to one of nowInfo, laterInfo or weekendInfo rather than a copy; it stays null
     * until a request completes or retained state supplies it.
     */
    private HashMap<String, String> currentInfo;
    /** Contains info for current time. */
    private HashMap<String, String> nowInfo = new HashMap<String, String>();
    /** Contains info for the later period. */
    private HashMap<String, String> laterInfo = new HashMap<String, String>();
    /** Contains info for the weekend period. */
    private HashMap<String, String> weekendInfo = new HashMap<String, String>();
    private boolean lineStatusEnabled;
    private boolean stationStatusEnabled;
    private boolean linesVisible;
    /**
     * Cleared in onCreate when appConfig has no onLineSelectedActivity string.
     */
    private boolean onLineSelectedEnabled = true;
    private ListView infoTable;
    private ImageButton nowButton;
    private ImageButton laterButton;
    private ImageButton weekendButton;
    private View nowLaterWeekendButtons;
    private InfoAdapter infoAdapter;
    private DataRequest requestTask;
    private RelativeLayout tikTapView;
    private RelativeLayout tripAdvisorView;
    private RelativeLayout myTrainsView;
    private JSONObject tikTapData;
    private AdView adView;
    private SubwayDatabase stationData;
    /**
     * Set when retained state is applied in onCreate, so that the next onResume skips one status
     * request; onResume clears it again.
     */
    private boolean restoredFromConfig = false;
    /**
     * Set by onNewIntent when the new intent carries tiktap=true; the next onResume clears it and
     * opens the affiliate screen.
     */
    private boolean tikTapPending = false;

    // Accessors used by the listeners and the adapter of this screen.
    public static ListView getInfoTable(StationInfoActivity activity) {
        return activity.infoTable;
    }

    /**
     * Walks every installed application and compares package names exactly; returns false when
     * none match.
     */
    public static boolean isPackageInstalled(StationInfoActivity activity, String packageName) {
        for (ApplicationInfo info : activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info.packageName.contentEquals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLinesVisible(StationInfoActivity activity) {
        return activity.linesVisible;
    }

    public static short[] getLineIds(StationInfoActivity activity) {
        return activity.lineIds;
    }

    public static boolean isOnLineSelectedEnabled(StationInfoActivity activity) {
        return activity.onLineSelectedEnabled;
    }

    public static SubwayDatabase getStationData(StationInfoActivity activity) {
        return activity.stationData;
    }

    public static int getStationId(StationInfoActivity activity) {
        return activity.stationId;
    }

    public static boolean isStationStatusEnabled(StationInfoActivity activity) {
        return activity.stationStatusEnabled;
    }

    public static TimeState getNowLaterState(StationInfoActivity activity) {
        return activity.nowLaterState;
    }

    public static RequestState getRequestState(StationInfoActivity activity) {
        return activity.requestState;
    }

    public static HashMap getCurrentInfo(StationInfoActivity activity) {
        return activity.currentInfo;
    }

    public static TextView getStationName(StationInfoActivity activity) {
        return activity.stationName;
    }

    public static JSONObject getTikTapData(StationInfoActivity activity) {
        return activity.tikTapData;
    }

    // Asks whether the market should be opened; the same listener handles both answers.
    public static void showLaunchMarketDialog(StationInfoActivity activity) {
        LaunchMarketDialogListener listener = new LaunchMarketDialogListener(activity);
        new AlertDialog.Builder(activity).setMessage(activity.getString(StringIds.launch_market_query))
                .setPositiveButton(activity.getString(StringIds.yes), listener)
                .setNegativeButton(activity.getString(StringIds.no), listener)
                .show();
    }

    public static boolean isLineStatusEnabled(StationInfoActivity activity) {
        return activity.lineStatusEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.station_info_activity_layout);
        findViewById(IdRes.station_info_view).setBackgroundColor(Theme.current.getBackgroundColor());
        stationName = (TextView) findViewById(IdRes.station_info_name);
        stationName.setBackgroundDrawable(Styles.titleBackground());

        // The database supplies line ids, the station name, the trains check and the station keys
        // used by parseStationMap.
        stationData = SubwayApplication.getInstance().getDatabase();

        RelativeLayout bannerHolder = (RelativeLayout) findViewById(IdRes.stationInfoBannerHolder);
        // The banner is built and loaded only when ads are enabled; otherwise its holder is
        // removed from the layout.
        if (AppController.getInstance().isAdsEnabled()) {
            adView = new AdView(this, AdSize.BANNER, AppController.getInstance().getAdUnitId());
            adView.setBackgroundDrawable(getResources().getDrawable(DrawableIds.banner_background));
            bannerHolder.addView(adView);
            AdRequest ar = new AdRequest();
            adView.loadAd(ar);
        } else {
            bannerHolder.setVisibility(View.GONE);
        }

        infoAdapter = new InfoAdapter(this);
        infoTable = (ListView) findViewById(IdRes.station_info_table);
        infoTable.setOnItemClickListener(new StationItemClickListener(this));
        requestTask = new DataRequest(this);

        // The extras must be a serialized Object array holding exactly one Integer station id.
        // With no extra or any other length the activity finishes at once and none of the setup
        // below runs.
        Object[] extras = (Object[]) getIntent().getSerializableExtra("extras");
        if (extras != null && extras.length == 1) {
            stationId = (Integer) extras[0];
            lineIds = stationData.getLineIds(stationId);
            stationName.setText(stationData.getStationName(stationId));

            inflater = LayoutInflater.from(this);
            // Add TikTap items to listview.
            if (TikTap.isAvailable(getAssets())) {
                tikTapData = TikTap.loadData(getAssets());
                tikTapView = (RelativeLayout) inflater.inflate(LayoutIds.aff_tiktap_layout, null);
                infoTable.addHeaderView(tikTapView);
                tikTapView.setOnClickListener(new TikTapClickListener(this));
            }
            // Header views appear in the order they are added, so with all three enabled the list
            // shows the affiliate row, then this row, then the trains row, all above the adapter's
            // items.
            if (appConfig.optBoolean("tripAdEnabled")) {
                tripAdvisorView = (RelativeLayout) inflater.inflate(LayoutIds.aff_tripadvisor_layout, null);
                infoTable.addHeaderView(tripAdvisorView);
                tripAdvisorView.setOnClickListener(new TripAdvisorClickListener(this));
            }
            // This row also requires the database to report a trains entry for this station.
            if (appConfig.optBoolean("myTrainsEnabled") && stationData.hasMyTrains(stationId)) {
                myTrainsView = (RelativeLayout) inflater.inflate(LayoutIds.aff_mytrains_layout, null);
                infoTable.addHeaderView(myTrainsView);
                myTrainsView.setOnClickListener(new MyTrainsClickListener(this));
            }
            // Set adapter (addHeaderView() above MUST be called before Adapter been
            // set for the ListView!).
            infoTable.setAdapter(infoAdapter);

            // getBoolean throws when a key is missing or is not a boolean. Any failure disables
            // the period buttons, and flags not yet read stay false: for example, a missing
            // stationStatusEnabled leaves both status flags false, so no request is ever sent.
            try {
                if (!appConfig.getBoolean("nowLaterWeekendEnabled")) {
                    nowLaterState = TimeState.NOW_LATER_DISABLED;
                } else {
                    nowLaterState = TimeState.NOW_STATE;
                }
                stationStatusEnabled = appConfig.getBoolean("stationStatusEnabled");
                lineStatusEnabled = appConfig.getBoolean("lineStatusEnabled");
                linesVisible = appConfig.getBoolean("linesVisible");
            } catch (Exception e) {
                nowLaterState = TimeState.NOW_LATER_DISABLED;
            }

            // Retained state exists only after a configuration change such as rotation. It
            // overrides the period chosen from config and supplies the maps already parsed, so no
            // new request is needed.
            StationInfoState state = (StationInfoState) getLastNonConfigurationInstance();
            if (state != null) {
                requestState = state.requestState;
                nowLaterState = state.nowLaterState;
                nowInfo = state.nowInfo;
                laterInfo = state.laterInfo;
                weekendInfo = state.weekendInfo;
                currentInfo = state.currentInfo;
                infoAdapter.notifyDataSetChanged();
                restoredFromConfig = true;
            }

            nowLaterWeekendButtons = findViewById(IdRes.now_later_weekend_btns);
            // The three button fields stay null when periods are disabled; updateButtonStates and
            // onRequestComplete check nowLaterState before touching them.
            if (nowLaterState != TimeState.NOW_LATER_DISABLED) {
                nowButton = (ImageButton) findViewById(IdRes.now_btn);
                laterButton = (ImageButton) findViewById(IdRes.later_btn);
                weekendButton = (ImageButton) findViewById(IdRes.weekend_btn);
                updateButtonStates();
            } else {
                nowLaterWeekendButtons.setVisibility(View.GONE);
            }
            // Only the presence of the key matters here; its value is not kept.
            try {
                appConfig.getString("onLineSelectedActivity");
            } catch (Exception e) {
                onLineSelectedEnabled = false;
            }
        } else {
            finish();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // State is retained only when no request is in flight and none has failed. For REQUESTING
        // or REQUEST_FAILED it returns null, so the new instance starts clean and its onResume
        // requests again.
        if (requestState == RequestState.REQUEST_COMPLETE || requestState == RequestState.IDLE) {
            StationInfoState state = new StationInfoState(this);
            state.requestState = requestState;
            state.nowLaterState = nowLaterState;
            state.nowInfo = nowInfo;
            state.laterInfo = laterInfo;
            state.weekendInfo = weekendInfo;
            state.currentInfo = currentInfo;
            return state;
        } else {
            return null;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This only records the request; onResume, which runs after onNewIntent, does the opening.
        if (intent.getExtras().getBoolean("tiktap")) tikTapPending = true;        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("Station", stationName.getText().toString());
        Analytics.startScreen("Station Information Screen", analyticsParams);
        infoAdapter.notifyDataSetChanged();
        // With retained state, the first resume reuses it; every later resume, such as a return
        // from another screen, fetches again.
        if (stationStatusEnabled) {
            if (!restoredFromConfig) {
                requestStatus();
            }
            restoredFromConfig = false;
        }
        if (tikTapPending) {
        	tikTapPending = false;
        	TikTap.open(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 0 with RESULT_OK. It parses the referralParams JSON extra,
        // registers its ID through the affiliate helper behind a wait dialog, records YES or NO,
        // then opens the station there. A malformed JSON string still opens the station.
        try {
            if (resultCode == RESULT_OK && requestCode == 0) {
                JSONObject referralParams = new JSONObject(data.getStringExtra("referralParams"));
                startDelayed(StringIds.please_wait);
                boolean success = referralParams.has("ID") && TikTap.registerAffiliation(getAssets(), referralParams.getString("ID"));
                analyticsParams = new HashMap<String, String>();
                analyticsParams.put("tiktap-affiliation-success", success ? "YES" : "NO");
                Analytics.trackEvent("Station Information Screen", analyticsParams);
                cancelPending();
                TikTap.openStation(this, stationData, stationId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            TikTap.openStation(this, stationData, stationId);
        }
    }

    @Override
    public void onPause() {
        // Cancels any pending status request when the screen leaves the foreground; requestState
        // then stays REQUESTING until the next onResume requests again.
        requestTask.cancel();
        Analytics.endScreen("Station Information Screen");
        super.onPause();
    }

    /**
     * Each period button selects its period at once but swaps currentInfo only after data has
     * arrived; before that, onRequestComplete picks the map from whichever button is selected.
     */
    public void nowBtnPressed(View v) {
        nowLaterState = TimeState.NOW_STATE;
        updateButtonStates();
        if (requestState == RequestState.REQUEST_COMPLETE) {
            currentInfo = nowInfo;
            infoAdapter.notifyDataSetChanged();
        }
    }

    public void laterBtnPressed(View v) {
        nowLaterState = TimeState.LATER_STATE;
        updateButtonStates();
        if (requestState == RequestState.REQUEST_COMPLETE) {
            currentInfo = laterInfo;
            infoAdapter.notifyDataSetChanged();
        }
    }

    public void weekendBtnPressed(View v) {
        nowLaterState = TimeState.WEEKEND_STATE;
        updateButtonStates();
        if (requestState == RequestState.REQUEST_COMPLETE) {
            currentInfo = weekendInfo;
            infoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each enabled state selects exactly one of the three buttons; the disabled state touches
     * nothing, since the button fields are null then.
     */
    private void updateButtonStates() {
        switch (nowLaterState) {
            case NOW_LATER_DISABLED:
                break;
            case NOW_STATE:
                nowButton.setSelected(true);
                laterButton.setSelected(false);
                weekendButton.setSelected(false);
                break;
            case LATER_STATE:
                nowButton.setSelected(false);
                laterButton.setSelected(true);
                weekendButton.setSelected(false);
                break;
            case WEEKEND_STATE:
                nowButton.setSelected(false);
                laterButton.setSelected(false);
                weekendButton.setSelected(true);
                break;
        }
    }

    private void requestStatus() {
        if (stationStatusEnabled) {
            try {
                requestState = RequestState.REQUESTING;
                // The URL is baseUrl from the global config, then endPoint from appConfig, then
                // the station id. For example, lineIds {1, 4, 7} with line status on appends
                // &lines=1,4,7. A missing key lands in the catch and marks the request failed.
                StringBuilder sb = new StringBuilder(AppController.getInstance().config.getString("baseUrl")).append(appConfig.getString("endPoint")).append(stationId);
                if (lineStatusEnabled) {
                    sb = sb.append("&lines=");
                    for (int i = 0; i < lineIds.length; i++) {
                        sb = sb.append(lineIds[i]);
                        // The comma is left out after the last id.
                        if (i != lineIds.length - 1) sb.append(",");
                    }
                }
                final String eventName = sb.toString();
                requestTask.request(eventName, false);
            } catch (Exception e) {
                onRequestException(e);
            }
        }
    }

    @Override
    public final void onRequestFailed(String errorMessage) {
        requestState = RequestState.REQUEST_FAILED;
        infoAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onRequestComplete(ByteArrayBuffer baBuffer) {
        // The state becomes REQUEST_COMPLETE before parsing; a parse error then turns it into
        // REQUEST_FAILED through onRequestException, but currentInfo is still chosen below.
        requestState = RequestState.REQUEST_COMPLETE;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ByteArrayInputStream(baBuffer.buffer()));
            // Skip the leading 13 bytes of the response.
            in.skip(4 + 6 + 3);
            // The body is a run of readUTF strings: the now map, then the later and weekend maps
            // when periods are enabled, then one semicolon-separated status string whose parts go
            // to now, later and weekend in that order. If either flag is off, nothing is parsed
            // and the maps keep their contents.
            if (stationStatusEnabled && lineStatusEnabled) {
                nowInfo = parseStationMap(in.readUTF());
                if (nowLaterState != TimeState.NOW_LATER_DISABLED) {
                    laterInfo = parseStationMap(in.readUTF());
                    weekendInfo = parseStationMap(in.readUTF());
                }
                final String[] status = in.readUTF().split(";");
                // The station's own status is stored under its numeric id as a string, beside the
                // entries keyed by the station keys from parseStationMap.
                nowInfo.put(String.valueOf(stationId), status[0]);
                if (nowLaterState != TimeState.NOW_LATER_DISABLED) {
                    laterInfo.put(String.valueOf(stationId), status[1]);
                    weekendInfo.put(String.valueOf(stationId), status[2]);
                }
            }
        } catch (Exception e) {
            onRequestException(e);
        } finally {
            try { in.close(); } catch (Exception e) {}
        }
        // The map shown follows the buttons' selected state, so it matches what the user sees;
        // with periods disabled it is always nowInfo.
        if (nowLaterState == TimeState.NOW_LATER_DISABLED || nowButton.isSelected()) {
            currentInfo = nowInfo;
        } else if (laterButton.isSelected()) {
            currentInfo = laterInfo;
        } else {
            currentInfo = weekendInfo;
        }
        infoAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onRequestException(Exception e) {
        requestState = RequestState.REQUEST_FAILED;
        infoAdapter.notifyDataSetChanged();
    }

    /**
     * Parses semicolon-separated entries of the form id,value, where ids are one-based and are
     * shifted down by one before lookup. For example, "3,Good;5,Delays" maps getStation(2).key to
     * Good and getStation(4).key to Delays; everything after the first comma is the value.
     */
    private HashMap<String, String> parseStationMap(String lineInfo) {
        String[] values = lineInfo.split(";");
        HashMap<String, String> result = new HashMap<String, String>();
        for (String val : values) {
            int seperatorIndex = val.indexOf(",");
            int id = Integer.parseInt(val.substring(0, seperatorIndex)) - 1;
            result.put(stationData.getStation(id).key, val.substring(seperatorIndex + 1, val.length()));
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("TUBEMAP", "StationInfoActivity destroyed!!!!!!!");
        Log.e("TUBEMAP", "StationInfoActivity destroyed!!!!!!!");
        Log.e("TUBEMAP", "StationInfoActivity destroyed!!!!!!!");
        // The banner exists only if ads were enabled in onCreate.
        if (adView != null) adView.destroy();
        if (requestTask != null) {
            requestTask.cancel();
        }
        // References are dropped so that the destroyed activity no longer holds its views, adapter
        // or data maps.
        lineIds = null;
        infoTable = null;
        stationName = null;
        infoAdapter = null;
        nowLaterWeekendButtons = null;
        requestState = null;
        myTrainsView = null;
        nowLaterState = null;
        nowInfo = null;
        laterInfo = null;
        weekendInfo = null;
        currentInfo = null;
    }

    @Override
    protected final String getScreenName() {
        return "Station Information Screen";
    }
}
