// Stand-in for Ogury/Presage's manifest service ProfigSyncIntentService (not served): handles
// every intent by doing nothing. Only referenced as a component to switch on or off.
package io.presage.common.profig.schedule;

import android.app.IntentService;
import android.content.Intent;

public class ProfigSyncIntentService extends IntentService {
    public ProfigSyncIntentService() {
        super("ProfigSyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
