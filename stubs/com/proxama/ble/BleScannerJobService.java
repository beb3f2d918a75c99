// Stand-in for Proxama TapPoint's job service BleScannerJobService (not served): finishes every job at once.
// Only referenced as a component to switch on or off.
package com.proxama.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class BleScannerJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
