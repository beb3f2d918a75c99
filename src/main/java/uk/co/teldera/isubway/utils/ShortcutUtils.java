/*
 * Rebuilds the launcher's dynamic shortcuts from scratch on Android 7.1 (API 25) and later, each
 * shortcut being an ACTION_VIEW deep-link intent built from the app's primary_scheme string
 * resource. updateShortcuts checks the SDK level, clears the existing dynamic shortcuts, then has
 * buildShortcuts assemble the list, which setShortcuts hands to ShortcutManager.
 * FavouriteManager.isSupportedCity decides the set: home and work route shortcuts when true,
 * route-planner and favourites shortcuts otherwise, plus a line-status shortcut.
 */
package uk.co.teldera.isubway.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.newyorksub.R;

public class ShortcutUtils {

    public static void updateShortcuts(Activity activity) {
        // ShortcutManager exists only from API 25, so on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                // Clearing first means shortcuts left from an earlier call, such as home and work
                // after the city support changes, do not remain.
                shortcutManager.removeAllDynamicShortcuts();
                setShortcuts(shortcutManager, activity);
            }
        }
    }

    /**
     * The annotation only marks the API level; callers must check the SDK level first, as
     * updateShortcuts does.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static void setShortcuts(ShortcutManager shortcutManager, Activity activity) {
        List<ShortcutInfo> shortcuts = buildShortcuts(activity);
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static List<ShortcutInfo> buildShortcuts(Activity activity) {
        List<ShortcutInfo> shortcuts = new ArrayList<>();

        // Both comparisons use string constants, and the second holds, so the line-status shortcut
        // is added first.
        if ("newyork".equals("tubemap") || "newyork".equals("newyork")) {
            ShortcutInfo lineStatus = new ShortcutInfo.Builder(activity, "linestatus")
                    .setShortLabel(activity.getString(R.string.line_status_title))
                    .setLongLabel(activity.getString(R.string.line_status_title))
                    .setIcon(Icon.createWithResource(activity, R.drawable.ic_line_status))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            activity.getString(R.string.primary_scheme) + "://line-status?ads=true/shortcut")
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    .build();
            shortcuts.add(lineStatus);
        }

        // Supported cities get shortcuts that route straight home or to work; other cities get the
        // general route planner and the favourites list instead.
        if (FavouriteManager.isSupportedCity) {
            ShortcutInfo home = new ShortcutInfo.Builder(activity, "favouritesHome")
                    .setShortLabel(activity.getString(R.string.home_get_me))
                    .setLongLabel(activity.getString(R.string.home_get_me))
                    .setIcon(Icon.createWithResource(activity, R.drawable.home_shortcut))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            activity.getString(R.string.primary_scheme) + "://route?ads=true/isHome")
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    .build();
            shortcuts.add(home);

            ShortcutInfo work = new ShortcutInfo.Builder(activity, "favouritesWork")
                    .setShortLabel(activity.getString(R.string.work_get_me))
                    .setLongLabel(activity.getString(R.string.work_get_me))
                    .setIcon(Icon.createWithResource(activity, R.drawable.work_shortcut))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            activity.getString(R.string.primary_scheme) + "://route?ads=true/isWork")
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    .build();
            shortcuts.add(work);
        } else {
            ShortcutInfo routePlan = new ShortcutInfo.Builder(activity, "routeplan")
                    .setShortLabel(activity.getString(R.string.route_planner_title))
                    .setLongLabel(activity.getString(R.string.route_planner_title))
                    .setIcon(Icon.createWithResource(activity, R.drawable.ic_plan_route))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            activity.getString(R.string.primary_scheme) + "://route?ads=true")
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    .build();
            shortcuts.add(routePlan);

            ShortcutInfo favourites = new ShortcutInfo.Builder(activity, "favourites")
                    .setShortLabel(activity.getString(R.string.menu_favourite))
                    .setLongLabel(activity.getString(R.string.menu_favourite))
                    .setIcon(Icon.createWithResource(activity, R.drawable.ic_favourites))
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            activity.getString(R.string.primary_scheme) + "://favourites?ads=true")
                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    .build();
            shortcuts.add(favourites);
        }

        // The list always holds three shortcuts: line status, then either home and work or route
        // plan and favourites.
        return shortcuts;
    }

}
