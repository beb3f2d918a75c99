/*
 * Starts and stops the app's background work, choosing the mechanism by API level. On API 26 and
 * newer, start schedules a periodic JobScheduler job and stop cancels it. On older versions, start
 * and stop use a started service. Scheduling and cancelling both use job id 0.
 */
package teldera.co.uk.deltacharlie;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceScheduler {

    /**
     * Builds a periodic job for DeltaCharlieJobService and schedules it at the shortest period and
     * flex the platform allows.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    public static void schedulePeriodicJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, DeltaCharlieJobService.class);

        // Id 0 must match the id passed to cancel in cancelPeriodicJob, or stop will not remove
        // this job.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setPeriodic(JobInfo.getMinPeriodMillis(),JobInfo.getMinFlexMillis());

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Scheduling with an id that is already pending replaces that job, so repeated calls to
        // start do not pile up duplicate jobs.
        jobScheduler.schedule(builder.build());

        SgLog.logDebug(context,"Job scheduled");
    }

    public static void start(Context context) {
        startServiceWith(context, null);
    }

    /**
     * On API 26 and newer, the intent argument is ignored and only the job is scheduled. On older
     * versions, a null intent is replaced by an explicit intent for DeltaCharlieService.
     */
    public static void startServiceWith(Context context, Intent intent) {
        if (isApi26OrNewer()) {
            schedulePeriodicJob(context);
        } else {
            if (intent == null) {
                intent = new Intent(context, DeltaCharlieService.class);
                context.startService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Mirrors startServiceWith's API split, so start and stop must run on the same device API
     * level to undo each other.
     */
    public static void stop(Context context) {
        if (isApi26OrNewer()) {
            cancelPeriodicJob(context);
        } else {
            Intent intent = new Intent(context, DeltaCharlieService.class);
            context.stopService(intent);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private static void cancelPeriodicJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(0);
    }

    /**
     * This is the only runtime guard for the JobScheduler paths. The TargetApi annotations
     * suppress lint warnings but check nothing at runtime.
     */
    public static boolean isApi26OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
