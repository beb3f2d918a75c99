package teldera.co.uk.deltacharlie;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic job ServiceScheduler schedules on API 26 and newer: each run uploads the queued SG
 * logs. The upload goes on in LogUploadManager, so the job itself is done at once.
 */
public class DeltaCharlieJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        SgLog.logDebug(this, "SG job started");
        LogUploadManager.getInstance().start(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
