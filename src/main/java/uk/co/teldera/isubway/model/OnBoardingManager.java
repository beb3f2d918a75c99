/*
 * Decides whether the onboarding flow should run, builds its list of screens and records when it
 * is finished. A single lazily created instance reads the screen keys from a string-array resource
 * when it is built. showOnboarding marks the flow active and starts OnBoardingActivity.
 * completeOnboarding settles advert consent, clears adverts and writes the completion flags that
 * shouldShowOnboarding reads on the next check. A static active flag tracks whether the flow is
 * running.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

import com.melvovio.advertising.ConsentManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.onboarding.OnBoardingActivity;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class OnBoardingManager
{
    /**
     * Created by the first getInstance call, which also loads the screen list from resources.
     */
    private static OnBoardingManager instance = null;

    public static OnBoardingManager getInstance()
    {
        if (instance == null)
        {
            instance = new OnBoardingManager();
        }

        return instance;
    }

    /**
     * Static, so it is kept apart from the instance; set by showOnboarding or setActive and reset
     * by clearActive.
     */
    private static boolean active;
    private ArrayList<OnBoardingScreenType> screens;

    private OnBoardingManager()
    {
        loadScreens();
    }

    /**
     * Rebuilds the list from scratch on each call, so calling it again after location permission
     * is granted drops that screen. Keys keep their resource order, and a key that fromKey does
     * not recognise is skipped.
     */
    public void loadScreens()
    {
        screens = new ArrayList<>();
        String[] screensResource = SubwayApplication.getInstance().getResources().getStringArray(R.array.onboarding);

        for (String key : screensResource)
        {
            OnBoardingScreenType type = OnBoardingScreenType.fromKey(key);
            if (type != OnBoardingScreenType.UNKNOWN)
            {
                // Below Android 6.0 (API 23) permissions are granted at install, so the permission
                // screen is left out there as well as when permission is already held.
                if (type == OnBoardingScreenType.LOCATION_PERMISSION && (LocationHelper.hasLocationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
                {
                    Logger.d("OnboardingManager", "user already has location permission, skip that screen entirely");
                }
                else
                {
                    screens.add(type);
                }

            }
        }
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes show up here and a later
     * loadScreens call replaces it.
     */
    public ArrayList<OnBoardingScreenType> getScreens()
    {
        return screens;
    }

    public enum OnBoardingScreenType
    {
        WELCOME,
        MAP_TUTORIAL,
        LIVE_STATUS_TUTORIAL,
        LOCATION_PERMISSION,
        ANALYTICS_SCREEN,
        REMOVE_ADVERTS,
        SIGNIN_TUTORIAL,
        UNKNOWN;

        /**
         * Maps a resource key to its screen; any other string gives UNKNOWN, and a null key throws
         * because a String switch dereferences it.
         */
        public static OnBoardingScreenType fromKey(String key)
        {
            OnBoardingScreenType type;
            switch (key)
            {
                case "welcome":
                    type = WELCOME;
                    break;
                case "map_tutorial":
                    type = MAP_TUTORIAL;
                    break;
                case "live_status_tutorial":
                    type = LIVE_STATUS_TUTORIAL;
                    break;
                case "location_permission":
                    type = LOCATION_PERMISSION;
                    break;
                case "analytics_screen":
                    type = ANALYTICS_SCREEN;
                    break;
                case "remove_adverts":
                    type = REMOVE_ADVERTS;
                    break;
                case "signin_tutorial":
                    type = SIGNIN_TUTORIAL;
                    break;
                default:
                    type = UNKNOWN;
            }

            return type;
        }
    }

    /**
     * Missing advert consent always brings onboarding back, even after it was completed; with
     * consent, it runs until the completion flag is stored as true.
     */
    public boolean shouldShowOnboarding(Context context)
    {
        boolean consentGiven = ConsentManager.getInstance().hasConsent(context);

        if (!consentGiven)
        {
            return true;
        }
        else
        {
            SharedPreferences prefs = SubwayApplication.getInstance().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
            return !prefs.getBoolean(SubwayApplication.getInstance().getString(R.string.onboarding_prefs_key), false);
        }
    }

    public void showOnboarding(Context context)
    {
        // Set before the activity starts so that isActive already reports true while it launches.
        enterOnboarding();
        Intent onboarding = new Intent(context, OnBoardingActivity.class);
        context.startActivity(onboarding);
    }

    /**
     * The previous-completion flag is read before it is written below. So on a first completion
     * previousUser is false and only the single-argument grantConsent runs; on a repeat completion
     * both grantConsent calls run.
     */
    public void completeOnboarding(Context context)
    {
        // Users who bought the remove_ads unlock have their consent saved instead of granted.
        if (!IabManager.getInstance().isUnlocked("remove_ads"))
        {
            ConsentManager.getInstance().grantConsent(context);

            boolean previousUser = SubwayApplication.getInstance().getSharedPreferences(getPrefsName(), 0).getBoolean("OnboardingWasCompleted", false);
            if (previousUser)
            {
                ConsentManager.getInstance().grantConsent(context,true);
            }

        }
        else
        {
            // adverts removed by purchase
            ConsentManager.getInstance().saveConsent(context);
        }

        AdvertManager.destroyAds();
        SharedPreferences prefs = SubwayApplication.getInstance().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Both flags go through one editor, so the chained apply stores them together; apply
        // updates the in-memory preferences at once and writes to disk in the background.
        prefsEditor.putBoolean("OnboardingWasCompleted", true);
        prefsEditor.putBoolean(SubwayApplication.getInstance().getString(R.string.onboarding_prefs_key), true).apply();
    }

    private String getPrefsName()
    {
        return SubwayApplication.getInstance().getString(R.string.onboarding_prefs_path);
    }

    public static boolean isActive()
    {
        return active;
    }

    public static void setActive()
    {
        active = true;
    }

    public static void clearActive()
    {
        active = false;
    }

    private static void enterOnboarding()
    {
        active = true;
    }
}
