/*
 * Runs once per launch-style check to detect that the installed version code is newer than the one
 * last stored in the "iSubway-Preferences" file. On the first detection it resets rating prompts
 * through RatingPrompts and records the new version, so the reset happens once per upgrade.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.utils.RatingPrompts;

public class AppVersionManager {
    private static AppVersionManager instance;

    public static synchronized AppVersionManager getInstance() {
        if(instance == null) {
            instance = new AppVersionManager();
        }
        return instance;
    }

    private AppVersionManager() {
    }

    /**
     * A missing key reads as -1, so a fresh install (any version code of 0 or more) counts as an
     * upgrade. A failed package lookup only logs and stores nothing.
     */
    public synchronized void checkVersion(Context c) {
        try {
            int versionNumber = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;

            SharedPreferences prefs = SubwayApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("iSubway-Preferences", Context.MODE_PRIVATE);
            int phoneVersionNumber = prefs.getInt("AppVersion", -1);

            if(versionNumber > phoneVersionNumber) {
                RatingPrompts.resetIfNotActioned(c);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("AppVersion", versionNumber);
                editor.apply();
            }
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
