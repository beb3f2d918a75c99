/*
 * Loads the Google Tag Manager container once per process and serves configuration strings and
 * ints from it through static helpers. init, or the first getInstance call, starts loadContainer.
 * Its callback on the main looper stores the ContainerHolder, registers the canOpenPackage macro,
 * chooses the state passed to initProxama, and then runs the tasks queued by runWhenReady. Until
 * that callback runs, getContainer returns null and every config read gives null or its default.
 * refreshContainer goes through runWhenReady, so it only touches a holder that the first load
 * produced.
 */
package uk.co.teldera.isubway.tagmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * GTM integration
 */
public class TagContainerManager {
    private static final String logTag = "a";
	private static TagContainerManager instance = null;
	
	/**
	 * Set only by a successful load; it stays null after a failed load, so every config read then
	 * falls back to null or its default.
	 */
	private ContainerHolder containerHolder = null;
	private TagManager tagManager = null;
	/**
	 * Non-null only between the start of loadContainer and its callback, which takes the list and
	 * sets this field back to null.
	 */
	private List<Runnable> pendingTasks = null;
	
	public static class CanOpenPackageMacro implements Container.FunctionCallMacroCallback {
        private static final String logTag = "a$a";
		@Override
		public Object getValue(String name, Map<String, Object> parameters) {
            Logger.debug(logTag, "canOpenPackageMacro");

			Object value = parameters.get("packageName");
			// Returns Utils.canOpenPackage for a String packageName parameter; a missing or
			// non-String parameter gives false.
			if (value != null && value instanceof String){
                String packageName = (String)value;
                return Utils.canOpenPackage(packageName);
            }
			return false;
		}
	}
	
	/**
	 * Only the first call loads anything; later calls return at once, even when given another
	 * context.
	 */
	public static void init(Context context) {
		if (instance != null) {
			return;
		}
		
		instance = new TagContainerManager();
		instance.loadContainer(context);
	}
	
	/**
	 * Falls back to the application context when init was never called, so the first config read
	 * can start the load.
	 */
	private static TagContainerManager getInstance() {
		if (instance == null) {
			init(SubwayApplication.getAppContext());
		}
		return instance;
	}
	
	private static TagManager getTagManager() {
        return getInstance().tagManager;
    }
	
	private static ContainerHolder getContainerHolder() {
        return getInstance().containerHolder;
    }
	
	public static Container getContainer() {
		ContainerHolder holder = getContainerHolder();
		if (holder != null) {
			return holder.getContainer();
		}
		else {
			return null;
		}
	}
	
	public static DataLayer getDataLayer() {
        TagManager tagManager = getTagManager();
        if (tagManager != null) {
        	return tagManager.getDataLayer();
        }
        else {
        	return null;
        }
    }

    private static String getProxamaKey() {
        return getConfigValue("proxamaKey");
    }
	
	/**
	 * There are three outcomes. After a successful load, the task runs now on the caller's thread;
	 * while loading, it is queued for the callback. After a failed load, both fields are null and
	 * the task is dropped.
	 */
	public static void runWhenReady(Runnable task) {
		TagContainerManager instance = getInstance();
		if (instance.containerHolder != null) {
			// Already complete. Run now.
			task.run();
		}
		else {
			// Add to the list of pending tasks.
			if (instance.pendingTasks != null) {
				instance.pendingTasks.add(task);
			}
		}
	}

    private void loadContainer(final Context context) {
		Handler handler = new Handler(Looper.getMainLooper());
		pendingTasks = new ArrayList<Runnable>();
		tagManager = TagManager.getInstance(context);

        // Prefers a non-default container, with the bundled gtm_default_container raw resource as
        // fallback. The result is delivered through the main-looper handler after waiting up to
        // two seconds.
        PendingResult<ContainerHolder> pendingResult = tagManager.loadContainerPreferNonDefault(
				context.getString(R.string.gtm_tag_id),
				R.raw.gtm_default_container, handler);
		pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                handleContainerHolder(containerHolder);
            }

            public void handleContainerHolder(ContainerHolder holder) {
                if (!holder.getStatus().isSuccess()) {
                    Logger.error(logTag, "container load failed");
                } else {
                    // Stored before the checks below, so the queued tasks and getContainer already
                    // see the loaded container.
                    containerHolder = holder;
                    if (containerHolder != null && containerHolder.getContainer() != null) {
                        Container c = containerHolder.getContainer();

                        // register specific handling of canOpenPackage function call tags
                        c.registerFunctionCallMacroCallback("canOpenPackage", new CanOpenPackageMacro());

                        // check city and If onboarding is being shown, then normal app launch is delayed and might not be completed.
                        if(OnBoardingManager.getInstance().shouldShowOnboarding(context) == true || isCityEnabled() == false) {
                            // onboarding or unsupported city so do not enable
                            initProxama(context, 2);
                            Logger.debug(logTag, "Proxama disabled - unsupported city/onboarding not complete");
                        } else if(IabManager.getInstance().isUnlocked("remove_ads")) {
                            // do not start proxama if user bought remove ads
                            initProxama(context, 2);
                            Logger.debug(logTag, "Proxama disabled - remove ads/bulk iap purchased");
                        } else {
                            initProxama(context, 1);
                            Logger.debug(logTag, "Proxama SDK - enabled");

                            Logger.info(logTag, "Container loaded [" + containerHolder.getContainer().getContainerId() + "]");

                            // Get refreshes while app is running. Update whenever a refresh occurs.
                            getContainerHolder().setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                                @Override
                                public void onContainerAvailable(ContainerHolder cHolder, String version) {
                                    Logger.info(logTag, "Container refreshed. Version = " + version);

                                    // pass the refreshed container on, as its urls might have changed
                                    SubwayApplication.getInstance().createDataManager().onContainerAvailable(cHolder);
                                }
                            });

                            // load ad config
                            AdvertManager.configureAds(context);
                        }
                    }
                }

                // Run the queued tasks whatever the outcome of the load.
                List<Runnable> pendingTasks = TagContainerManager.this.pendingTasks;
                // Nulling the field before iterating means a runWhenReady call made inside a task
                // never modifies this list: the task either runs at once or, after a failed load,
                // is dropped.
                TagContainerManager.this.pendingTasks = null;
                for (Runnable task : pendingTasks) {
                    task.run();
                }
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * return true if this version should check city config for proxama
     */
    private static boolean isCityEnabled() {
        final String cityConfigValue = "newyork";
        final String cityLocalTestValue = "tubemap";
        if (cityConfigValue.equalsIgnoreCase(cityLocalTestValue)) {
            return true;
        }
        return cityConfigValue.equalsIgnoreCase("newyork");
    }

    /**
     * init proxama
     */
    public static void initProxama(Context context, int componentState) {
        // Does nothing unless the is_marshmallow boolean resource is true and the container holds
        // a proxamaKey; componentState goes through unchanged to trackEvent.
        if (context.getResources().getBoolean(R.bool.is_marshmallow)) {
            String proxamaKey = getProxamaKey();
            if (proxamaKey != null) {
                Logger.info(logTag, "Proxama SDK initialising, pending manifest enabling, using key for proxamaKey");
                SubwayApplication.getInstance().createDataManager().trackEvent(context, getProxamaKey(), componentState);
            } else {
                Logger.error(logTag, "Proxama SDK not initialised, no keyproxamaKey");
            }
        }
    }


    /**
     * Refresh Container
     */
    public static void refreshContainer(final ContainerHolder.ContainerAvailableListener containerAvailableListener) {
        // Get refreshes while app is running. Update whenever a refresh occurs.
        Logger.info(logTag, "GTM refresh triggered");
        // Queued until the first load finishes, and does nothing if that load failed.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (getContainerHolder() == null) {
                    return;
                }
                // listen for result to re-init proxama
                getContainerHolder().setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                    @Override
                    public void onContainerAvailable(ContainerHolder cHolder, String version) {
                        Logger.info(logTag, "Container refreshed. Version = " + version);
                        // turn Proxama on for Marshmallow
                        if (SubwayApplication.getAppContext().getResources().getBoolean(R.bool.is_marshmallow)) {
                            SubwayApplication.getInstance().createDataManager().onContainerAvailable(cHolder);
                        }
                        if (containerAvailableListener != null) {
                            containerAvailableListener.onContainerAvailable(cHolder, version);
                        }
                    }
                });

                // refresh asks for a newer container, and the listener above reports it when one
                // arrives.
                getContainerHolder().refresh();
            }
        });
    }

    /**
     * Gets a value from the default config container
     */
	public static String getConfigValue(String key) {
        return readContainerValue(getContainer(), key);
    }

    /**
     * Example: with savedSplitTestPrefix "B_", the key "banner" is read as "B_banner", with no
     * fallback to "banner" if that key is missing. An empty or absent prefix reads the plain key.
     */
    public static String getSplitTestValue(String key) {
        // default to unsplit version
        SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences("SplitTestingGeneratedNumber", Context.MODE_PRIVATE);
        String splitTestPrefix = prefs.getString("savedSplitTestPrefix", "");

        if (!splitTestPrefix.equalsIgnoreCase("")) {
            String keyPlusPrefix = prefs.getString("savedSplitTestPrefix", "") + key;
            return TagContainerManager.getConfigValue(keyPlusPrefix);
        }

        // return the unsplit value
        return TagContainerManager.getConfigValue(key);
    }


	public static int getConfigInt(String key, int defaultValue) {
		String valueString = readContainerValue(getContainer(), key);
		if (valueString != null && valueString.length() > 0) {
			// Only plain digit strings are parsed, so "-5" or " 7" return defaultValue. A digit
			// string beyond the int range, such as "3000000000", makes Integer.valueOf throw
			// NumberFormatException.
			if (valueString.matches("\\d+")) {
				return Integer.valueOf(valueString);
			}
		}
		return defaultValue;
	}

    /**
     * Gets a value from the given container, or null if there is no container
     */
	public static String readContainerValue(Container container, String key) {
		// A null container here is the case of a load still in progress or a failed load.
		if (container != null) {
			return container.getString(key);
		}
		else {
			return null;
		}
	}
	
	/**
	 * The match ignores case, so "TRUE" counts while "1" or "yes" do not; a missing container or
	 * key gives false.
	 */
	public static boolean isConfigTrue(String key) {
		return getContainer() != null &&
                getContainer().getString(key) != null &&
                getContainer().getString(key).equalsIgnoreCase("true");
	}
}
