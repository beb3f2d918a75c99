// Stand-in for Proxama TapPoint's job service AnalyticsFlusher (not served): finishes every job at once.
// Only referenced as a component to switch on or off.
package com.proxama.reporting;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AnalyticsFlusher extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
