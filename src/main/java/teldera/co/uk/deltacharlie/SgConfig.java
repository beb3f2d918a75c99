package teldera.co.uk.deltacharlie;

import android.content.Context;

import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.newyorksub.R;

/**
 * SG settings. The upload retry limit is the setting R.integer.sg_max_retry_count; staging follows
 * the app's server switch (BaseUrlHelper). demoMode also keeps a copy of each queued log on
 * external storage.
 */
public class SgConfig {
    public static boolean demoMode = false;

    private static SgConfig instance;

    private int maxRetryCount;

    private SgConfig(Context context) {
        maxRetryCount = context.getResources().getInteger(R.integer.sg_max_retry_count);
    }

    public static synchronized SgConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SgConfig(context);
        }

        return instance;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public static boolean isStaging(Context context) {
        return !BaseUrlHelper.isProduction();
    }
}
