/*
 * Drives beacon-triggered station notifications and URL campaign notifications through the
 * TapPoint SDK, with tag container config deciding whether monitoring runs and how often the user
 * is notified. trackEvent sets the enabled state of the manifest components and, when they are
 * enabled, initialises the SDK and authenticates. onAuthSuccess then schedules a daily sync alarm
 * at a random persisted offset, starts or stops monitoring, and syncs if the last sync is over a
 * day old. Detected triggers reach BeaconEventReceiver and run once the tag container is ready. A
 * payload with data.station_id becomes a rate-limited station notification; any other payload is
 * tried as a URL campaign. Shared state lives in the "BeaconPrefs" preferences (lastSync,
 * syncSecond, per-group trigger records) and in notification id 1001, which both notification
 * kinds reuse and the expiry alarm cancels.
 */
package uk.co.teldera.newyorksub;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.proxama.ble.BleScannerBroadcastReceiver;
import com.proxama.ble.BleScannerJobService;
import com.proxama.geo.GeoBroadcastReceiver;
import com.proxama.geo.GeofenceReceiver;
import com.proxama.reporting.AnalyticsFlusher;
import com.proxama.reporting.reporter.DeviceStateChangeReporter;
import com.proxama.tappoint.TapPoint;
import com.proxama.tappoint.TapPointListener;
import com.proxama.tappoint.auth.AuthListener;
import com.proxama.tappoint.auth.Authentication;
import com.proxama.tappoint.error.ApiError;
import com.proxama.tappoint.internal.trigger.module.BleTriggerEventReceiver;
import com.proxama.tappoint.reporting.Reporting;
import com.proxama.tappoint.reporting.TriggerEventType;
import com.proxama.tappoint.sync.SyncListener;
import com.proxama.tappoint.sync.SyncResult;
import com.proxama.tappoint.sync.Synchronisation;
import com.proxama.tappoint.trigger.Trigger;
import com.proxama.tappoint.trigger.TriggerRateStatistics;
import com.proxama.tappoint.trigger.Triggers;
import com.proxama.tappointauth.sync.SyncBroadcastReceiver;
import com.proxama.trigger.ble.model.dao.BleTriggerProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.StationInfoCache;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AnalyticsTracker;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Logger;

/**
 * One object serves as the SDK's auth and sync listener and as the app's tracker; static receivers
 * below reach it through getInstance.
 */
public class BeaconCampaignManager implements AuthListener, SyncListener, AnalyticsTracker {

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static BeaconCampaignManager instance = null;

	private BeaconCampaignManager(){
		;
	}
	
	public static BeaconCampaignManager getInstance(){
		if (instance == null) {
			instance = new BeaconCampaignManager();
		}
		return instance;
	}

	private void doNothing(String proxamaTriggerId, String stationId){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		
	}
	
	/**
	 * The enabled and disabled branches differ only in what they log; both fall through to report
	 * USER_SELECTED for proxamaTriggerId.
	 */
	@Override
	public void setTrackingEnabled(boolean userOpenedNotification, String proxamaTriggerId, String stationId) {
		
		Logger.info("BeaconCampaignManager", "userOpenedNotification [" + userOpenedNotification + "] [" + proxamaTriggerId + "]");
		
		if (userOpenedNotification == false) {
			Logger.verbose("BeaconCampaignManager", "proxama interstitial requested");
			
			doNothing(proxamaTriggerId, stationId);
			
		} else {
			Logger.verbose("BeaconCampaignManager", "remove ads purchased, no proxama interstitial");
		}
		
		// Reached on both branches, so every call reports the selection to the SDK.
		reportTriggerEvent(TriggerEventType.USER_SELECTED, proxamaTriggerId);
		
	}
	
	/**
	 * type is a PackageManager component enabled state. It is applied to every beacon component
	 * first, and only on API 23+ with a non-empty key. DEFAULT or ENABLED then go on to initialise
	 * and authenticate, while DISABLED stops after switching the components off. The outcome
	 * arrives later through onAuthSuccess or onAuthFailure on this instance.
	 */
	@Override
	public void trackEvent(Context context, String proxamaApiKey, int type){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && proxamaApiKey != null && proxamaApiKey.length() > 0) {
			
			setReceiversEnabled(type);

			if (type == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || type == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {

				// An initialisation failure is only logged, and authenticate is issued straight
				// after without waiting for the result.
				TapPoint.getTapPointManager(context).initialise(proxamaApiKey, new TapPointListener()
				{
					@Override
					public void onFailure(ApiError error)
					{
						Logger.debug("BeaconCampaignManager", error.getErrorMessage());
					}
				});

				Authentication.getAuthManager(context).authenticate(proxamaApiKey, this);

			
			}

		}
		
	}
	
	/** Sets the given enabled state on all components used for beacon related event tracking.
	 */
	private static void setReceiversEnabled(int enableState) {

		// The first nine components belong to the SDK libraries and the last four are this class's
		// nested receivers, so turning off tracking silences both sets together.
		ComponentName bleTriggerProviderComponent = new ComponentName(SubwayApplication.getAppContext(), BleTriggerProvider.class);
		ComponentName syncBroadcastReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), SyncBroadcastReceiver.class);
		ComponentName bleScannerBroadcastReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), BleScannerBroadcastReceiver.class);
		ComponentName deviceStateChangeReporterComponent = new ComponentName(SubwayApplication.getAppContext(), DeviceStateChangeReporter.class);
		ComponentName bleScannerJobServiceComponent = new ComponentName(SubwayApplication.getAppContext(), BleScannerJobService.class);
		ComponentName bleTriggerEventReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), BleTriggerEventReceiver.class);
		ComponentName geofenceReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), GeofenceReceiver.class);
		ComponentName geoBroadcastReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), GeoBroadcastReceiver.class);
		ComponentName analyticsFlusherComponent = new ComponentName(SubwayApplication.getAppContext(), AnalyticsFlusher.class);
		
		ComponentName bootBroadcastReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), BootBroadcastReceiver.class);
		ComponentName beaconEventReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), BeaconEventReceiver.class);
		ComponentName alarmReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), AlarmReceiver.class);
		ComponentName notificationReceiverComponent = new ComponentName(SubwayApplication.getAppContext(), NotificationReceiver.class);

		PackageManager pm = SubwayApplication.getAppContext().getPackageManager();

		// DONT_KILL_APP keeps the running process alive while component states change, so the
		// caller carries on after this returns.
		pm.setComponentEnabledSetting(bleTriggerProviderComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(syncBroadcastReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(bleScannerBroadcastReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(deviceStateChangeReporterComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(bleScannerJobServiceComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(bleTriggerEventReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(geofenceReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(geoBroadcastReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(analyticsFlusherComponent, enableState, PackageManager.DONT_KILL_APP);
	
		pm.setComponentEnabledSetting(bootBroadcastReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(beaconEventReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(alarmReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(notificationReceiverComponent, enableState, PackageManager.DONT_KILL_APP);
	}
	
	// **************** Authentication

	@Override
	public void onAuthSuccess() {
		// The order matters. The alarm is (re)scheduled and monitoring set on every successful
		// auth, while the network sync itself is throttled to once per day.
		Logger.debug("BeaconCampaignManager", "Auth successful");
		
		scheduleDailySync();
		updateMonitoring(SubwayApplication.getAppContext());

		if (!hasSyncedWithinLastDay()) {
			performSync(SubwayApplication.getAppContext());
		} else {
			Logger.debug("BeaconCampaignManager", "Sync skipped, already performed today");
		}

	}

	/**
	 * lastSync holds wall-clock millis written by performSync, and -1 means no sync has been
	 * recorded. For example, a sync 20 hours ago gives 72,000,000 ms, which is under 86,400,000,
	 * so this returns true. A stored time later than now gives a negative difference and also
	 * returns true.
	 */
	private boolean hasSyncedWithinLastDay() {
		SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences("BeaconPrefs", Context.MODE_PRIVATE);

		long lastTimestamp = prefs.getLong("lastSync", -1);

		if (lastTimestamp != -1) {

			Calendar timestamp = Calendar.getInstance();
			long timeSince = timestamp.getTimeInMillis() - lastTimestamp;

			Long oneDayInMs = TimeUnit.DAYS.toMillis(1);
			
			if (timeSince < oneDayInMs) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Request code 412 with the same intent yields a matching PendingIntent on each call, so
	 * rescheduling replaces the existing daily alarm instead of adding a second one.
	 */
	private void scheduleDailySync() {
		AlarmManager alarmMgr = (AlarmManager) SubwayApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(SubwayApplication.getAppContext(), AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(SubwayApplication.getAppContext(), 412, intent, 0);

		SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences("BeaconPrefs", Context.MODE_PRIVATE);

		// Zero marks "not yet chosen", so a drawn offset of 0 is stored but redrawn on the next
		// call. Any other value persists, which gives this install a stable spread across the day.
		int second = prefs.getInt("syncSecond", 0);

		if (second == 0) {

			Random random = new Random();

			int secondsInADay = 24 * 60 * 60;

			second = random.nextInt(secondsInADay);

		}

		// Start after a random, persisted offset within the day
		Calendar calendar = Calendar.getInstance();
		// The offset is added to the current time, not to midnight. With second = 3600, the first
		// run is one hour after this call, and repeats follow roughly every INTERVAL_DAY.
		calendar.add(Calendar.SECOND, second);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("syncSecond", second);
		editor.apply();

		// RTC does not wake the device. An inexact repeating alarm may be batched and delivered
		// late, at the next time the device is awake.
		alarmMgr.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

	}

	/**
	 * Request code 1 keeps this one-shot retry separate from the daily alarm (412), so setting it
	 * does not cancel the repeating schedule. Both are delivered to AlarmReceiver.
	 */
	private void scheduleRetryAlarm(long offsetMs) {
		AlarmManager alarmMgr = (AlarmManager) SubwayApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(SubwayApplication.getAppContext(), AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(SubwayApplication.getAppContext(), 1, intent, 0);

		// Elapsed realtime measures from boot, so clock changes do not shift the retry.
		long time = SystemClock.elapsedRealtime() + offsetMs;

		alarmMgr.set(AlarmManager.ELAPSED_REALTIME, time, pendingIntent);

	}

	@Override
	public void onAuthFailure(ApiError error) {
		// Nothing is retried here; authentication runs again only on the next trackEvent call.
		Logger.debug("BeaconCampaignManager", "Auth failed: " + error.name());

	}

	// **************** Sync

	@Override
	public void onSyncSuccess(SyncResult result) {
		// Only counts are logged; the added and removed triggers are managed by the SDK.
		Logger.debug("BeaconCampaignManager", "Sync successful. Added triggers: " + result.getTriggersAdded().size() + ". Removed triggers: "
				+ result.getTriggersRemoved().size());
	}

	@Override
	public void onSyncFailure(ApiError error) {
		Logger.debug("BeaconCampaignManager", "Sync failed: " + error.name());

	}

	/**
	 * When there is no active network, getActiveNetworkInfo returns null. The dereference then
	 * throws, and the catch turns it, like any other exception, into false.
	 */
	private static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	private void performSync(Context context) {

		Logger.debug("BeaconCampaignManager", "Sync campaigns");

		SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences("BeaconPrefs", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		// lastSync is written before synchronise starts, so a sync that later fails still counts
		// as done for the next day's hasSyncedWithinLastDay check.
		editor.putLong("lastSync", Calendar.getInstance().getTimeInMillis());
		editor.apply();

		// Results come back asynchronously to onSyncSuccess or onSyncFailure.
		Synchronisation.getSyncManager(context).synchronise(this);
	}

	private void updateMonitoring(Context context) {

		String proxamaMonitoring = TagContainerManager.getConfigValue("proxamaMonitoringActive");

		// A missing config value starts monitoring; only a present value other than "true" (any
		// case) stops it. For example, "false" stops, "TRUE" starts, and null starts.
		if (proxamaMonitoring != null && !proxamaMonitoring.equalsIgnoreCase("TRUE")) {
			Logger.info("BeaconCampaignManager", "Beacon monitoring stopping...");
			Triggers.getTriggersManager(context).stopMonitoring();

		} else {
			Logger.info("BeaconCampaignManager", "Beacon monitoring starting...");
			Triggers.getTriggersManager(context).startMonitoring();

		}

	}



	// *****************Tag Manager Listener

	@Override
	public void onContainerAvailable(ContainerHolder container) {
		// Applies the same start and stop rule as updateMonitoring, but reads the freshly
		// delivered container rather than the cached config. Below API 23, or with no container,
		// it does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || container == null) {
			return;
		}

		String proxamaMonitoring = TagContainerManager.readContainerValue(container.getContainer(), "proxamaMonitoringActive");

		if (proxamaMonitoring != null && !proxamaMonitoring.equalsIgnoreCase("TRUE")) {
			Logger.info("BeaconCampaignManager", "Beacon monitoring disabled in GTM, stopping...");
			Triggers.getTriggersManager(SubwayApplication.getAppContext()).stopMonitoring();

		} else {
			Logger.info("BeaconCampaignManager", "Beacon monitoring enabled in GTM, starting...");
			Triggers.getTriggersManager(SubwayApplication.getAppContext()).startMonitoring();

		}

	}

	/**
	 * Reports the selection of an external URL campaign and opens its URL
	 */
	@Override
	public void trackScreen(Activity activity, String externalUrl, String stationId) {
		
		Logger.info("BeaconCampaignManager", "userOpenedUrlCampaign. Report and open");
		
		// The id sent with USER_SELECTED is the stationId argument.
		reportTriggerEvent(TriggerEventType.USER_SELECTED, stationId);
		
		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(externalUrl));
		intent.putExtra("referrer", "proxama");
		
		try {
			// The calling activity is tried first. If that throws (for example, when no app
			// handles the URL), the intent is retried from the application context.
			activity.startActivity(intent);
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
			try {
				
				// Starting an activity from a non-activity context requires
				// FLAG_ACTIVITY_NEW_TASK; the second failure is only printed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				SubwayApplication.getInstance().startActivity(intent);
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
// **************** Beacon Event Handling
	
	public static class BeaconEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the SDK's triggers-detected broadcast is handled, and each trigger in its extra
			// list is passed to the singleton one at a time.
			if ("com.proxama.tappoint.action.ACTION_TRIGGERS_DETECTED".equals(intent.getAction())) {
				ArrayList<Trigger> triggers = intent.getParcelableArrayListExtra("com.proxama.tappoint.extras.EXTRA_DETECTED_TRIGGERS");
				for (Trigger trigger : triggers) {
					BeaconCampaignManager.getInstance().onTriggerDetected(trigger);
				}
			}
		}

	}

	private void onTriggerDetected(final Trigger trigger) {
		
		// Deferred until the tag container is ready, so the config reads below (rate limits,
		// campaign flags, notification settings) see loaded values.
		TagContainerManager.runWhenReady(new Runnable() {

			@Override
			public void run() {
				
				Logger.debug("BeaconCampaignManager", "Trigger fired: " + trigger.getTriggerId() + " with payload " + trigger.getTriggerPayload());

				// Null when the payload lacks data.station_id; that null decides between the URL
				// campaign path and the station path.
				String stationId = extractStationId(trigger.getTriggerPayload());

				DataLayer dl = TagContainerManager.getDataLayer();
				if (dl != null) {
					dl.push("proxamaCampaignTriggerId", trigger.getTriggerId());
				}

				Logger.debug("BeaconCampaignManager", "User at station " + stationId);
				
				// With no station id the trigger is tried as a URL campaign, and a false result
				// records it as a failed beacon in analytics.
				if (stationId == null) {
					
					if (!handleUrlCampaign(trigger)) {
						reportBeaconFailed(trigger);
					}
					
				} else {
					
					if (isWithinRateLimits(trigger.getTriggerRateStatistics())) {
						// Stop codes are looked up in upper case; Locale.UK keeps the conversion
						// independent of the device locale.
						reportBeaconFired(trigger, stationId.toUpperCase(Locale.UK));
					}


				}

			}
			
		});


	}
	
/**
 * Defaults are 1 per hour, 4 per day and 20 per week, each replaced by a config value only when it
 * is an integer string. With the defaults, stats of 1/3/10 pass (1<=1, 3<=4, 10<=20), while 2
 * events in the last hour fail.
 */
private boolean isWithinRateLimits(TriggerRateStatistics stats) {
		
		String hoursLimitStr = TagContainerManager.getConfigValue("proxamaMaxHourlyEvents");
		
		int hoursLimit = 1;
		
		if (hoursLimitStr != null && isNumeric(hoursLimitStr)) {
			hoursLimit = Integer.valueOf(hoursLimitStr);
		}
		
		String daysLimitStr = TagContainerManager.getConfigValue("proxamaMaxDailyEvents");
		
		int daysLimit = 4;
		
		if (daysLimitStr != null && isNumeric(daysLimitStr)) {
			daysLimit = Integer.valueOf(daysLimitStr);
		}
		
		String weeklyLimitStr = TagContainerManager.getConfigValue("proxamaMaxWeeklyEvents");
		
		int weeklyLimit = 20;
		
		if (weeklyLimitStr != null && isNumeric(weeklyLimitStr)) {
			weeklyLimit = Integer.valueOf(weeklyLimitStr);
		}
		
		// All three windows must be within limit, and each comparison allows equality.
		boolean shouldTrigger = (stats.getEventsInTheLastDay() <= daysLimit && stats.getEventsInTheLastWeek() <= weeklyLimit && stats.getEventsInTheLastHour() <= hoursLimit);
		
		Logger.debug("BeaconCampaignManager", "Rate limiting: Should trigger? " + shouldTrigger + ". H[" + stats.getEventsInTheLastHour() + "]/[" + hoursLimitStr + "] D[" + stats.getEventsInTheLastDay() + "]/[" + daysLimitStr + "] W[" + stats.getEventsInTheLastWeek() + "]/[" + weeklyLimitStr + "] Last Time[" + stats.getLastEventTimestamp() + "]");
		
		return shouldTrigger;	
			
	}

	private void reportBeaconFired(Trigger trigger, String stationId) {
		
		Map<String, String> analyticParams = new HashMap<String, String>();
		
		TriggerRateStatistics stats = trigger.getTriggerRateStatistics();
		
		analyticParams.put("eventsLastHour", "" + stats.getEventsInTheLastHour());
		analyticParams.put("eventsLastDay", "" + stats.getEventsInTheLastDay());
		analyticParams.put("eventsLastWeek", "" + stats.getEventsInTheLastWeek());
		analyticParams.put("triggerId", "" + trigger.getTriggerId());
		analyticParams.put("stationId", "" + stationId);
		
		AnalyticsManager.logFlurryEventWithParams("proxamaBeaconFired", analyticParams);
		
		StationInfoCache infoManager = new StationInfoCache();
		
		// Requests info for the station; the returned data is not used in this method.
		infoManager.fetchStationInfo(stationId);
		
		// The notification is shown only when the current graph knows this stop code; an unknown
		// code still logs the fired event above.
		StationData station = DataManager.getCurrentGraph().getStationByStopCode(stationId);
		
		if (station != null) {
			
			showStationNotification(trigger, station);
		}
	}

	/**
	 * Records the same counts as reportBeaconFired but without a station id, for payloads that are
	 * neither a station nor a handled URL campaign.
	 */
	private void reportBeaconFailed(Trigger trigger) {
		
		Logger.debug("BeaconCampaignManager", "Station id not valid");
		
		TriggerRateStatistics stats = trigger.getTriggerRateStatistics();
		
		Map<String, String> analyticParams = new HashMap<String, String>();
		
		analyticParams.put("eventsLastHour", "" + stats.getEventsInTheLastHour());
		analyticParams.put("eventsLastDay", "" + stats.getEventsInTheLastDay());
		analyticParams.put("eventsLastWeek", "" + stats.getEventsInTheLastWeek());
		analyticParams.put("triggerId", "" + trigger.getTriggerId());
		
		AnalyticsManager.logFlurryEventWithParams("proxamaBeaconFailed", analyticParams);
		
	}

	/**
	 * Returns null for a null payload, a missing "data" object or a missing "station_id" key,
	 * because of the explicit null fallback.
	 */
	private String extractStationId(JSONObject payload) {
		String stationId = null;
		JSONObject data = null;
		if (payload != null) {
			data = payload.optJSONObject("data");

			if (data != null) {
				stationId = data.optString("station_id", null);
			}
		}
		return stationId;
	}


	private void showStationNotification(Trigger trigger, StationData station) {

		// The title is a string resource formatted with the station's name; station.code becomes
		// the deep-link slug.
		showNotification(trigger, SubwayApplication.getInstance().getResources().getString(R.string.beacon_notification_title, DataManager.getCurrentGraph().getStationName(station.id)), SubwayApplication.getInstance().getResources().getString(R.string.beacon_notification_text), station.code);

	}
	
	private void showNotification(Trigger trigger, String notificationTitle, String notificationText, String stationSlug) {
		
		Context context = SubwayApplication.getAppContext();
		
		// Priority uses the config value only when it is an integer string; otherwise it stays at
		// PRIORITY_DEFAULT. Sound and vibrate are on only for "yes" or "true" in any case.
		String priorityStr = TagContainerManager.getConfigValue("proxamaNotificationPriority");
		
		int priority = Notification.PRIORITY_DEFAULT;
		
		if (priorityStr != null && isNumeric(priorityStr)) {
			priority = Integer.valueOf(priorityStr);
		}
		
		String soundStr = TagContainerManager.getConfigValue("proxamaNotificationSoundOn");
		
		boolean sound = false;
		
		if (soundStr != null && (soundStr.equalsIgnoreCase("yes") || soundStr.equalsIgnoreCase("true"))) {
			sound = true;
		}
		
		String vibrateStr = TagContainerManager.getConfigValue("proxamaNotificationVibrateOn");
		
		boolean vibrate = false;
		
		if (vibrateStr != null && (vibrateStr.equalsIgnoreCase("yes") || vibrateStr.equalsIgnoreCase("true"))) {
			vibrate = true;
		}
		
		// This Notification is used only to build the defaults bit mask that is passed to the
		// builder.
		Notification n = new Notification();
		
		if (sound) {
        	n.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
        	n.defaults |= Notification.DEFAULT_VIBRATE;
        }

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setDefaults(n.defaults)
		.setSmallIcon(R.drawable.pw_notification)
		.setContentTitle(notificationTitle)
		.setAutoCancel(true)
		.setChannelId("main_notification_channel")
		.setPriority(priority)
		.setColor(ContextCompat.getColor(context, R.color.accent_colour))
		.setContentText(notificationText)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(notificationText));

		// Deep link of the form <primary_scheme>://station/<slug>, carrying the referrer and
		// trigger id as extras.
		Intent arrivalsIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(context.getString(R.string.primary_scheme) + "://station/" + stationSlug));
		arrivalsIntent.putExtra("referrer", "proxama");
		arrivalsIntent.putExtra("triggerid", trigger.getTriggerId());

		// The same id as the URL campaign notification, so a new beacon notification replaces
		// whichever one is showing.
		final int notificationId = 1001;

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so a tap
		// carries this trigger's id rather than an earlier one.
		PendingIntent pending = PendingIntent.getActivity(context, notificationId, arrivalsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pending);

		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(notificationId, builder.build());
		
		// Only station notifications get an expiry alarm; the URL campaign path does not schedule
		// one.
		scheduleNotificationExpiry();
		
		reportTriggerEvent(TriggerEventType.USER_NOTIFIED, trigger.getTriggerId());
		
	}
	
	/**
	 * Expiry defaults to 5 minutes, or uses a config integer. For example, "10" removes the
	 * notification ten minutes after posting. A negative value such as "-5" puts the alarm in the
	 * past, so it goes off at once.
	 */
	private void scheduleNotificationExpiry() {
		
		AlarmManager alarmMgr = (AlarmManager) SubwayApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
		
		Calendar calendar = Calendar.getInstance();
		
		int mins = 5;
		
		String expiryMins = TagContainerManager.getConfigValue("proxamaNotificationExpiryMins");
		
		if (expiryMins != null && isNumeric(expiryMins)) {
			mins = Integer.valueOf(expiryMins);
		}
		
		// This alarm type wakes the device up when it fires
				
		calendar.add(Calendar.MINUTE, mins);
				
		// RTC_WAKEUP fires even while the device sleeps, so the notification is removed on time.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createNotificationExpiryIntent());

	}
	
	private static PendingIntent createNotificationExpiryIntent() {
		Intent intent = new Intent(SubwayApplication.getAppContext(), NotificationReceiver.class);
		// The fixed request code 415 and unchanged intent give a matching PendingIntent, so each
		// new expiry replaces the earlier pending one.
		return PendingIntent.getBroadcast(SubwayApplication.getAppContext(), 415, intent, 0);
	}
	
	/**
	 * Cancels whatever currently holds id 1001, which may be a URL campaign notification that
	 * replaced the station one.
	 */
	private static void cancelNotification(){
		final int notificationId = 1001;
		
		Context appContext = SubwayApplication.getAppContext();
		final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * Accepts an optional leading minus followed by digits: "12" and "-3" match, while "+3", "1.5"
	 * and "" do not.
	 */
	private static boolean isNumeric(String string) {
		return string.matches("-?\\d+");
	}

	/** True when group appears in list as a whole name, not as part of a longer name. */
	private static boolean listContainsGroup(String list, String group) {
		// (?s) lets the wildcards cross line breaks, and Pattern.quote makes the group literal.
		// For example, in "commute,weekend-deals" the group "commute" matches, but "weekend" does
		// not, because "-" follows it.
		return list.matches("(?s).*(?<![\\w-])" + Pattern.quote(group) + "(?![\\w-]).*");
	}
	
	/**
	 * Alarms are cleared on reboot, so this reschedules the daily sync and resets monitoring. It
	 * does not authenticate or sync immediately.
	 */
	public static class BootBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        	if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                // Set the alarm here.
            	BeaconCampaignManager.getInstance().scheduleDailySync();
            	BeaconCampaignManager.getInstance().updateMonitoring(context);

            }
        }
    }
	
	
	
	/**
	 * Receives both the daily alarm (412) and the retry alarm (1). A sync runs only with a
	 * network; otherwise a backoff retry is scheduled.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		
		/**
		 * Static and held in memory only, so the count restarts at zero whenever the process is
		 * recreated.
		 */
		private static int retryCount = 0;
		
	     @Override
	     public void onReceive(Context context, Intent intent) {

	            Logger.debug("BeaconCampaignManager", "Sync alarm fired");
	            
	            if (BeaconCampaignManager.isNetworkAvailable(SubwayApplication.getAppContext())) {
	            	
	            	// A successful attempt clears the backoff so the next outage starts again at
	            	// five minutes.
	            	retryCount = 0;
	            	
	            	BeaconCampaignManager.getInstance().performSync(context);
	            
	            } else {
	            	
	            	retryCount++;
	            	
	            	Logger.debug("BeaconCampaignManager", "Retry alarm count: " + retryCount);
	            	
	            	// Retries wait 5, 10, 15, 20 and then 25 minutes, about 75 minutes in all. The
	            	// sixth consecutive failure resets the count and leaves the next attempt to
	            	// the daily alarm.
	            	if (retryCount <= 5) {
	            		
	            		Logger.debug("BeaconCampaignManager", "Set retry alarm");
	            		
	            		// Wait five mins * retry count
	            		BeaconCampaignManager.getInstance().scheduleRetryAlarm(retryCount * 1000L * 60 * 5);
	            		
	            	} else {
	            		// Give up until next day
	            		Logger.debug("BeaconCampaignManager", "Reset count");
	            		retryCount = 0;
	            	}
	            	
	            }
	         
	     }
	 }
	
	public static class NotificationReceiver extends BroadcastReceiver {
	
	     @Override
	     public void onReceive(Context context, Intent intent) {
	            Logger.debug("BeaconCampaignManager", "Notification alarm fired");
	           
	            cancelNotification();
	            
	     }
	}
	
	/**
	 * Runs only on API 23+. Any exception from the SDK is printed and swallowed, so reporting
	 * cannot interrupt the notification or URL flows that call it.
	 */
	public void reportTriggerEvent(TriggerEventType type, String id){
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Reporting.getReportingManager(SubwayApplication.getInstance().getApplicationContext()).reportTriggerEvent(type, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	// URL Campaigns

	private boolean handleUrlCampaign(Trigger trigger) {
		
		// Returns true once the campaign is active and the payload has a data object, even when
		// the rate limit or a purchase hides the notification. False leads the caller to log a
		// failed beacon.
		String notifyPref = TagContainerManager.getConfigValue("proxamaUrlCampaignActive");
		if (notifyPref != null && notifyPref.equalsIgnoreCase("true")) {
			JSONObject payload = trigger.getTriggerPayload();
			if (payload == null) {
				return false;
			}
			JSONObject data = payload.optJSONObject("data");
			
			if (data == null) {
				return false;
			}

			// optString without a fallback gives an empty string for a missing key, so an empty
			// group reaches shouldShowUrlCampaign, which rejects it.
			String title = data.optString("notificationtitle");
			String text = data.optString("notificationtext");
			String url = data.optString("url");
			String urlAndroid = data.optString("url_android");
			String group = data.optString("notificationgroup");

			// A non-empty url_android overrides the generic url.
			if (urlAndroid != null && urlAndroid.length() > 0) {
				url = urlAndroid;
			}

			if (title != null && text != null && url != null && group != null) {
				
				if (shouldShowUrlCampaign(group)) {
					
				    SharedPreferences sharedPrefs = SubwayApplication.getInstance().getApplicationContext().getSharedPreferences("BeaconPrefs", Context.MODE_PRIVATE);

				    SharedPreferences.Editor editor = sharedPrefs.edit();
				    // The group's trigger time and one-shot flag are saved before the remove_ads
				    // check, so a suppressed notification still uses up the group's allowance.
				    editor.putLong(group + "LastTriggered", Calendar.getInstance().getTimeInMillis());
				    editor.putBoolean(group + "HasTriggered", true);
				    editor.apply();
					
					if (!IabManager.getInstance().isUnlocked("remove_ads")) {
						showUrlCampaignNotification(trigger.getTriggerId(), title, text, url);
					} else {
						Logger.debug("BeaconCampaignManager", "Remove Ads purchased, not showing url campaign notification");
					}
					
				}

				return true;
			}

		} else {
			Logger.debug("BeaconCampaignManager", "url campaign inactive");
		}
		
		return false;
	}
	
	/**
	 * Show external URL campaign notification
	 */
	private void showUrlCampaignNotification(String triggerId, String title, String text, String url){
		
		Logger.debug("BeaconCampaignManager", "showUrlCampaignNotification");
		
		Context context = SubwayApplication.getAppContext();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.pw_notification)
		.setAutoCancel(true)
		.setChannelId("main_notification_channel")
		.setColor(ContextCompat.getColor(context, R.color.accent_colour))
		.setContentTitle(title)
		.setContentText(text)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(text));

		Intent arrivalsIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(context.getString(R.string.primary_scheme) + "://proxama"));
		arrivalsIntent.putExtra("referrer", "proxama");
		arrivalsIntent.putExtra("externalurl", url);
		arrivalsIntent.putExtra("triggerid", triggerId);

		// Shares id 1001 with station notifications, so it replaces one that is showing and can be
		// removed by a pending expiry alarm.
		final int notificationId = 1001;

		PendingIntent pending = PendingIntent.getActivity(context, notificationId, arrivalsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pending);

		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(notificationId, builder.build());
		
		Map<String, String> analyticParams = new HashMap<String, String>();
		
		analyticParams.put("triggerId", triggerId);
		analyticParams.put("url", url);
		AnalyticsManager.logFlurryEventWithParams("Notify Url Campaign", analyticParams);
		
		reportTriggerEvent(TriggerEventType.USER_NOTIFIED, triggerId);
		
	}

	/**
	 * Rate limiting to limit the amount of times we can show notifications to
	 * the user
	 */
	private boolean shouldShowUrlCampaign(String group) {
				
		if (group == null || group.length() == 0) {
			Logger.debug("BeaconCampaignManager", "invalid notification group received, not showing url campaign");
			return false;
		}
		
		String validGroups = TagContainerManager.getConfigValue("proxamaUrlCampaignValidGroups");
		
		if (validGroups == null || !listContainsGroup(validGroups, group)) {
			Logger.debug("BeaconCampaignManager", group + " group is not a valid group, not showing url campaign");
			return false;
		}
		
		boolean shouldTrigger = false;
		
		 SharedPreferences sharedPrefs = SubwayApplication.getInstance().getApplicationContext().getSharedPreferences("BeaconPrefs", Context.MODE_PRIVATE);

        String oneOffGroups = TagContainerManager.getConfigValue("proxamaUrlCampaignOneShotGroups");
        
        // A one-shot group shows once per install: after handleUrlCampaign sets HasTriggered, it
        // never passes again.
        if (oneOffGroups != null && listContainsGroup(oneOffGroups, group)) {
        	Logger.debug("BeaconCampaignManager", group + " group is a one off trigger");
        	
        	boolean hasTriggered = sharedPrefs.getBoolean(group + "HasTriggered", false);
        	
        	Logger.debug("BeaconCampaignManager", "Rate limiting: Has previously triggered? " + hasTriggered);
	        Logger.debug("BeaconCampaignManager", "Rate limiting: Should trigger? " + !hasTriggered);
	        
	        return !hasTriggered;
        }
        
        Logger.debug("BeaconCampaignManager", group + " group has weekly/daily limits for trigger");
        
        // not one off trigger... 
		
		long lastTriggered = sharedPrefs.getLong(group + "LastTriggered", -1);

		int hoursSinceLastTriggered = -1;
		
		if (lastTriggered > -1) {
			// Integer division truncates to whole hours. For example, 167 hours 59 minutes gives
			// 167, which is below the default of 168, so the campaign is held back.
			hoursSinceLastTriggered = (int) ((Calendar.getInstance().getTimeInMillis() - lastTriggered) / 1000 / 60 / 60);
		}

				
		// -1 means no LastTriggered entry exists, so the group's first campaign is allowed without
		// reading the hour limit.
		if (hoursSinceLastTriggered == -1) {
			Logger.debug("BeaconCampaignManager", "group " + group + " has never fired");
			shouldTrigger = true;
			Logger.debug("BeaconCampaignManager", "Rate limiting: Should trigger? " + shouldTrigger);
			return shouldTrigger;
		}


		String hoursLimitStr = TagContainerManager.getConfigValue("proxamaUrlCampaignHoursBetweenEvents");

		// The default gap is one week (168 hours), replaced only by an integer config value.
		int hoursLimit = 24 * 7;

		if (hoursLimitStr != null && isNumeric(hoursLimitStr)) {
			hoursLimit = Integer.valueOf(hoursLimitStr);
		}
		
		Logger.debug("BeaconCampaignManager", "hours since last " + group + " trigger fired: " + hoursSinceLastTriggered);
		Logger.debug("BeaconCampaignManager", "limit every: " + hoursLimit + " hours");
		
		// Equality passes: with a 24-hour limit, exactly 24 elapsed whole hours allows the
		// campaign.
		if (hoursSinceLastTriggered >= hoursLimit) {
			shouldTrigger = true;
		} 

		Logger.debug("BeaconCampaignManager", "Rate limiting: Should trigger? " + shouldTrigger);
		
		return shouldTrigger;
	}

}
