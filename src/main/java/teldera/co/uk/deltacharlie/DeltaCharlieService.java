package teldera.co.uk.deltacharlie;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ServiceScheduler before API 26: each start uploads the queued SG logs.
 */
public class DeltaCharlieService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SgLog.logDebug(this, "SG service started");
        LogUploadManager.getInstance().start(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
