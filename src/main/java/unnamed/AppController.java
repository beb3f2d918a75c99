package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;

/**
 * The old screens' controller: the application context, the screen
 * started last, and the central config whose "activities" list holds each screen's settings by
 * class name (the menu item id is the index into that list); config holds its settings, whose
 * "baseUrl" is the app's server.
 */
public class AppController {
	private static AppController instance;

	public Context context;
	public Activity currentActivity;
	public JSONArray activities = new JSONArray();
	public JSONObject config = new JSONObject();

	public static AppController getInstance() {
		if (instance == null) {
			instance = new AppController();
			instance.context = SubwayApplication.getAppContext();
			try {
				instance.config.put("baseUrl", BaseUrlHelper.getBaseUrl());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * The entry of the activities list named after the screen's class; an empty one when the
	 * list holds none.
	 */
	public JSONObject getScreenConfig(final Activity activity) {
		for (int i = 0; i < activities.length(); i++) {
			final JSONObject entry = activities.optJSONObject(i);
			if (entry != null && activity.getClass().getName().equals(entry.optString("name"))) {
				return entry;
			}
		}
		return new JSONObject();
	}

	public JSONObject getMapSettings(final Activity activity) {
		return getScreenConfig(activity);
	}

	public boolean handleSearchRequest(final Activity activity) {
		return false;
	}

	/**
	 * Banners show until the remove-ads purchase is unlocked.
	 */
	public boolean isAdsEnabled() {
		return !IabManager.getInstance().isUnlocked("remove_ads");
	}

	public String getAdUnitId() {
		return SubwayApplication.getInstance().createDataCollector().getAdUnitId(context);
	}

	/**
	 * Starts the screen named by its class name, handing the extras on as the "extras" array.
	 */
	public static void openActivity(final Activity activity, final String className, final Object... extras) throws ClassNotFoundException {
		final Intent intent = new Intent(activity, Class.forName(className));
		intent.putExtra("extras", extras);
		activity.startActivity(intent);
	}

	/**
	 * Closes the campaign advert, the screen started last.
	 */
	public void closeAdvert() {
		currentActivity.finish();
	}
}
