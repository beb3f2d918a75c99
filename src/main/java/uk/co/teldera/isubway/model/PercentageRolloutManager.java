/*
 * Decides whether a feature is switched on for this install by comparing a stored per-key random
 * number with a percentage taken from the tag manager configuration. getRandomNumber draws a value
 * from 0 to 99 once per key and saves it in a preferences file named after that key. Because the
 * value is saved, the same install keeps getting the same answer while the percentage stays the
 * same. isRolloutEnabled returns false when no container is loaded, when the configured value is
 * missing, and when the percentage is outside 1 to 100.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Logger;

public class PercentageRolloutManager {
    private static PercentageRolloutManager instance;
    /**
     * Reset to 0 at the start of each check, so a missing value disables the feature rather than
     * reusing the last key's percentage.
     */
    private int rolloutPercentage;

    public static PercentageRolloutManager getInstance() {
        if (instance == null) {
            instance = new PercentageRolloutManager();
        }
        return instance;
    }

    public int getRandomNumber(String key){
        SharedPreferences sharedPrefs = SubwayApplication.getAppContext().getSharedPreferences(key,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // -1 marks "not yet drawn", since a drawn value is never negative.
        int randomNumber = sharedPrefs.getInt("random_num_prefs", -1);

        if(randomNumber == -1){
            Logger.verbose("PercentageRolloutManager", "Random number not generated. Generating one now.");
            Random rand = new Random();
            // Equivalent to nextInt(100), giving 0 to 99 inclusive.
            randomNumber = rand.nextInt((100 - 0) + 0);
            editor.putInt("random_num_prefs", randomNumber).apply();
            Logger.verbose("PercentageRolloutManager", "New generated value is: " + randomNumber);
        }
        Logger.verbose("PercentageRolloutManager", "returning random generated value: " + randomNumber);
        return randomNumber;
    }

    public boolean isRolloutEnabled(String percentageRolloutKey) {
        boolean result = false;

        if (TagContainerManager.getContainer() != null) {
            rolloutPercentage = 0;
            String rolloutPercentageValue = TagContainerManager.getConfigValue(percentageRolloutKey);
            // The literal string "null" is treated the same as no value.
            if(rolloutPercentageValue != null && !rolloutPercentageValue.equalsIgnoreCase("null")) {
                rolloutPercentage = parsePercentage(rolloutPercentageValue);
                Logger.verbose("PercentageRolloutManager", "GTM: rolloutPercentageValue for " + percentageRolloutKey + " is - " + rolloutPercentageValue);
            }

            if((rolloutPercentage > 0) && (rolloutPercentage <= 100)) {
                // if the user should get the rollout feature
                if(getRandomNumber(percentageRolloutKey) < rolloutPercentage) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Drops any fractional part, so "37.5" gives 37. Text that won't parse gives 0, which disables
     * the rollout.
     */
    private static int parsePercentage(String value) {
        try {
            if(value.contains("."))
                return Integer.parseInt(value.split("\\.")[0]);
            else
                return Integer.parseInt(value);
        } catch(NumberFormatException e) {
            return 0;
        }
    }
}
