// Stand-in for Ogury/Presage's manifest job service ProfigJobService (not served): finishes every job at
// once. Only referenced as a component to switch on or off.
package io.presage.common.profig.schedule;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class ProfigJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
