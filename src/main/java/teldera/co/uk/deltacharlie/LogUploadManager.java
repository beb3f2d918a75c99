/*
 * Uploads queued log files one at a time through a process-wide singleton. start sets a busy flag
 * and walks uploadNextLog, then loadLog, then uploadLog. On a successful upload, the listener
 * deletes the file and loops back to uploadNextLog until the queue is empty. Failed uploads and
 * failed deletes go to scheduleRetry, which re-enters start after a growing delay until the
 * configured retry limit is reached. The busy flag, the stored context and the retry counter are
 * shared across these asynchronous steps.
 */
package teldera.co.uk.deltacharlie;

import android.content.Context;
import android.os.Handler;

import teldera.co.uk.deltacharlie.geohawk.BaseRequest;
import teldera.co.uk.deltacharlie.geohawk.LogUploader;
import teldera.co.uk.deltacharlie.geohawk.Response;

import org.json.JSONException;
import org.json.JSONObject;

class LogUploadManager {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares the same busy flag
     * and retry counter.
     */
    private static LogUploadManager instance;

    /**
     * Set by start and used by every later step and by the retry runnable, so no other method
     * works correctly before start has run once.
     */
    private Context context;
    /**
     * Counts consecutive failed attempts. It is reset to 0 after a successful upload or when the
     * retry limit is reached.
     */
    private int retryCount = 0;
    /**
     * Stays true from start until the queue is empty, a load fails or a retry is scheduled. While
     * it is true, further calls to start return immediately, which prevents two uploads from
     * running at once.
     */
    private boolean uploadInProgress = false;

    static synchronized LogUploadManager getInstance() {
        if(instance == null) {
            instance = new LogUploadManager();
        }

        return instance;
    }

    /**
     * This is the only entry point. It is ignored while a run is in progress. Otherwise it marks
     * the manager busy, stores the context and begins draining the queue.
     */
    void start(final Context context) {
        if (uploadInProgress) return;

        uploadInProgress = true;

        SgLog.logDebug(context,"SG upload manager triggered");
        this.context = context;
        uploadNextLog();
    }

    /**
     * When the queue is empty, clears the busy flag and stops. Otherwise it hands the first listed
     * file to loadLog.
     */
    private void uploadNextLog() {
        //Check logs to see if there are any logs in the queue
        int logCount = LogFileStore.uploadCount(context);
        if (logCount > 0) {
            SgLog.logDebug(context, logCount + " logs waiting to be uploaded");

            //Select the first log in the folder
            String logName = LogFileStore.firstUploadName(context);
            SgLog.logDebug(context,"First log waiting in queue is: " + logName);

            //Load the log and attempt to upload it
            loadLog(logName);

        } else {
            SgLog.logDebug(context,"No logs waiting to be uploaded");
            uploadInProgress = false;
        }
    }

    /**
     * An empty read result, whether from an I/O failure or an empty file, counts as a failed load.
     */
    private void loadLog(String logName) {
        //Read the log from disk and upload it
        SgLog.logDebug(context,"Loading log named " + logName + " from disk");
        String log = LogFileStore.readUploadLog(context, logName);
        if (log.length() > 0) {
            SgLog.logDebug(context, "Successfully read upload log from disk");
            uploadLog(log, logName);
        } else {
            SgLog.logErrorIfEnabled(context, "Unable to load upload log from disk");
            // No retry is scheduled on this path. The busy flag is cleared and the file stays in
            // the queue until the next start.
            uploadInProgress = false;
        }
    }

    /**
     * Sends the text asynchronously. The run continues only inside the listener callbacks, and the
     * file is deleted only after the server replies with status OK.
     */
    private void uploadLog(String log, final String logName) {
        SgLog.logErrorIfEnabled(context,"Attempting to upload SG log...");

        LogUploader.UploadListener uploadListener = new LogUploader.UploadListener() {

            @Override
            public void onSuccess(BaseRequest request, Response response) {
                SgLog.logDebug(context, "SG Log upload response:\n\n" + response.getText() + "\n\n");

                try {
                    // The reply must be JSON holding an msptl_response object with an
                    // msptl_response_status string. A missing key or a non-JSON body throws
                    // JSONException and leads to a retry.
                    JSONObject json = new JSONObject(response.getText());
                    JSONObject msptlResponse = json.getJSONObject("msptl_response");
                    String msptlResponseStatus = msptlResponse.getString("msptl_response_status");

                    if (msptlResponseStatus.equals("OK")) {
                        //Log uploaded so delete the log from the disk
                        SgLog.logDebug(context, "Successfully uploaded log");
                        if (LogFileStore.deleteUploadLog(context, logName)) {
                            SgLog.logDebug(context, "Log deleted from upload queue");
                            // A full success resets the backoff, so a later failure starts again
                            // from a 10-second delay.
                            retryCount = 0;

                            //Check to see if there are any more logs in the queue
                            int logCount = LogFileStore.uploadCount(context);
                            if (logCount > 0) {
                                //There are logs waiting to be uploaded
                                SgLog.logDebug(context, logCount + " upload logs still waiting in queue, attempt to upload the next one");
                                // Re-enters the pipeline while uploadInProgress is still true, so
                                // the queue keeps draining without going through start's guard.
                                uploadNextLog();
                            } else {
                                SgLog.logDebug(context, "No more SG upload logs waiting in the queue");
                                uploadInProgress = false;
                            }
                        } else {
                            SgLog.logErrorIfEnabled(context, "Could not delete log from upload queue");
                            scheduleRetry();
                        }
                    } else {
                        SgLog.logErrorIfEnabled(context, "Unable to upload log");
                        scheduleRetry();
                    }
                } catch (JSONException e) {
                    SgLog.logErrorIfEnabled(context, "Unable to upload log (logs will be left in the queue), exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    scheduleRetry();
                }
            }

            @Override
            public void onError(BaseRequest request, Exception e) {
                //Log could not be uploaded so retry upload later, the log stays in the queue
                SgLog.logErrorIfEnabled(context,"Attempted to upload SG log but there was an error. " + e.getLocalizedMessage());
                scheduleRetry();
            }
        };

        new LogUploader(uploadListener).upload(context, log);
    }

    /**
     * Schedules another attempt with a linear backoff, or gives up once retryCount reaches the
     * configured maximum.
     */
    private void scheduleRetry() {
        //Log failed to upload so try again in a bit
        uploadInProgress = false;
        if (retryCount < SgConfig.getInstance(context).getMaxRetryCount()) {
            retryCount += 1;
            SgLog.logDebug(context, "Retry count: " + retryCount);
            // The delay is retryCount times 10 seconds. The first retry waits 10 s, the second 20
            // s and the third 30 s.
            SgLog.logDebug(context, "Attempting retry in " + (retryCount * 10) + " seconds");
            // new Handler() binds to the Looper of the thread running this method, so the retry
            // runs on that thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (context != null) start(context);
                }
            }, retryCount * 10 * 1000);
        } else {
            // Resetting the counter means the next external start gets a full set of retries
            // again.
            retryCount = 0;
            SgLog.logErrorIfEnabled(context,"Not trying upload anymore... The log will be left untouched in the queue for a future retry");
        }
    }
}
