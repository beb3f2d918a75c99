/*
 * Loads the onboarding updates config asset once, on the first getInstance call, and keeps its
 * version number and screen list in a process-wide instance. From the screen list it builds the
 * ordered page types the pager uses: one WHATS_NEW per config screen, then REMOVE_ADS unless that
 * purchase is already unlocked. isUpdateAvailable compares the config version with the one saved
 * in shared preferences. saveVersion and storeLatestVersion write that saved value, so the
 * onboarding is not offered again for the same version.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.utils.Utils;

public class OnboardingUpdatesManager {
    private static OnboardingUpdatesManager instance;
    private JSONObject json;
    private int versionNumber;
    private JSONArray screens;
    private ArrayList<OnBoardingUpdatesScreenType> screenTypes;

    public static OnboardingUpdatesManager getInstance() {
        // If loading throws, the error is printed and the partly filled instance is still kept, so
        // later calls return it without retrying.
        if (instance == null) {
            instance = new OnboardingUpdatesManager();
            try {
                instance.loadConfig();
                instance.buildScreenTypes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    private void loadConfig() throws JSONException, IOException {
        String configJsonString = Utils.readStream(
                SubwayApplication
                        .getAppContext()
                        .getAssets()
                        .open("onboarding/onboardingUpdates.json")
        );

        json = new JSONObject(configJsonString);
        versionNumber = json
                .optJSONObject("version")
                .optInt("versionNumber", 0);
        screens = json.optJSONArray("screens");
    }

    private OnboardingUpdatesManager() {
    }

    private void buildScreenTypes() {
        screenTypes = new ArrayList<>();

        // Inspect the updates config and add dynamic 'what's new' screens as
        // required.
        for (int i = 0; i < screens.length(); i++) {
            screenTypes.add(OnBoardingUpdatesScreenType.WHATS_NEW);
        }

        // Finally append the 'remove ads' screen if the ads have not been removed yet.
        if (!IabManager.getInstance().isUnlocked("remove_ads")) {
            screenTypes.add(OnBoardingUpdatesScreenType.REMOVE_ADS);
        }
    }

    ArrayList<OnBoardingUpdatesScreenType> getScreenTypes() {
        // Returns the list itself, built once at initialisation, so it does not follow later
        // changes to the unlock state.
        return screenTypes;
    }

    public boolean isUpdateAvailable() {
        // Example: config version 3 with nothing saved (0) gives true; once 3 is saved it gives
        // false; a missing or zero config version always gives false.
        return !(json == null || json.length() == 0) &&
                versionNumber != 0 &&
                getSavedVersion() != versionNumber;
    }

    public void launch(Context context) {
        Intent launchIntent = new Intent(context, OnboardingUpdatesActivity.class);
        context.startActivity(launchIntent);
    }

    private int getSavedVersion() {
        return SubwayApplication
                .getInstance()
                .getSharedPreferences("ONBOARDING_UPDATES_MANAGER_PREFS", Context.MODE_PRIVATE)
                .getInt("ONBOARDING_UPDATES_VERSION_NUM", 0);
    }

    /**
     * Marks the loaded config's version as seen, so isUpdateAvailable stays false until the asset
     * carries a different non-zero version.
     */
    void saveVersion() {
        AdvertManager.destroyAds();
        SubwayApplication
                .getInstance()
                .getSharedPreferences("ONBOARDING_UPDATES_MANAGER_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putInt("ONBOARDING_UPDATES_VERSION_NUM", versionNumber)
                .apply();
    }

    /**
     * Reads the asset afresh rather than using the singleton's fields, and saves its version, or 0
     * when there is no versionNumber; on any failure the error is printed and nothing is written.
     */
    public void storeLatestVersion() {
        try {
            String configJsonString = Utils.readStream(
                    SubwayApplication
                            .getAppContext()
                            .getAssets()
                            .open("onboarding/onboardingUpdates.json")
            );

            JSONObject json = new JSONObject(configJsonString);
            int latestVersion = json
                    .optJSONObject("version")
                    .optInt("versionNumber", 0);

            SubwayApplication
                    .getInstance()
                    .getSharedPreferences("ONBOARDING_UPDATES_MANAGER_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("ONBOARDING_UPDATES_VERSION_NUM", latestVersion)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WHATS_NEW entries come first in screenTypes and match the config screens by index.
     */
    enum OnBoardingUpdatesScreenType {
        WHATS_NEW, REMOVE_ADS
    }
}
