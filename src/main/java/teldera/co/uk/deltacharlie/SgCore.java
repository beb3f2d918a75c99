/*
 * Provides app-wide helpers around one singleton. It fetches and caches the advertising ID in the
 * background and derives a hashed user ID from it. It also offers static helpers for process
 * importance, time formatting, gzip, logcat capture to external storage, number parsing, SHA-1 hex
 * and package lookup. fetchAdvertisingId must finish before buildUserId returns anything other
 * than "NONE".
 */
package teldera.co.uk.deltacharlie;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Singleton class for SG general core package wide utilities
 */
public class SgCore {

    /**
     * Created on first call to the synchronized getInstance. The cached ID lives here, so callers
     * must go through getInstance to see it.
     */
    private static SgCore instance;

    /**
     * Set only when a fetch succeeds, and cleared by resetAdvertisingId. While it is null,
     * buildUserId returns "NONE".
     */
    private String advertisingId;
    /**
     * Written from the background thread in fetchAdvertisingId, and false until a fetch has
     * succeeded.
     */
    private boolean limitAdTracking;

    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public synchronized static SgCore getInstance() {
        if (instance == null) {
            instance = new SgCore();
        }

        return instance;
    }

    //Support interface for a callback that will be fired when the advertising ID has been fetched
    interface AdvertisingIdCallback {
        void onReceived( String advertisingId );
        void onUnavailable();
    }

    //Method to fetch the device advertising id - runs asynchronously - optionally fires a callback when the IDs obtained
    void fetchAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
        // doInBackground. The result is delivered in onPostExecute, which runs on the main thread.
        new AsyncTask <Void, Void, String>() {

            @Override
            protected String doInBackground( Void... voids ) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    // A missing Play Services install and any other failure both leave idInfo
                    // null, which produces a null result below.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    SgLog.logErrorIfEnabled(context, "Failed to get advertising ID: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }

                String advId = null;
                try {
                    if (idInfo != null) {
                        advId = idInfo.getId();
                        // This is set in the background thread before onPostExecute runs, so the
                        // log lines in onAdvertisingIdLoaded see the new value.
                        limitAdTracking = idInfo.isLimitAdTrackingEnabled();
                    } else {
                        SgLog.logErrorIfEnabled(context, "Failed to get advertising ID: idInfo null");
                        advId = null;
                    }
                } catch (NullPointerException e) {
                    SgLog.logErrorIfEnabled(context, "Failed to get advertising ID: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }

                return advId;
            }

            @Override
            protected void onPostExecute( String advId ) {
                // A null ID fires onUnavailable and leaves any previously cached ID unchanged. A
                // non-null ID replaces the cached ID and then fires onReceived.
                onAdvertisingIdLoaded(advId);
            }

            protected void onAdvertisingIdLoaded(String advId) {
                if (advId != null) {
                    advertisingId = advId;

                    SgLog.logDebug(context, "Advertising ID is: " + advertisingId);
                    SgLog.logDebug(context, "Limited tracking enabled is: " + limitAdTracking);
                    SgLog.logErrorIfEnabled(context, "User ID: " + SgCore.getInstance().buildUserId(context));

                    if (callback != null) callback.onReceived(advertisingId);
                } else {
                    if (callback != null) callback.onUnavailable();
                }
            }

        }.execute();
    }

    /**
     * After this call, buildUserId returns "NONE" until another fetch succeeds.
     */
    void resetAdvertisingId() {
        advertisingId = null;
    }

    String getAdvertisingId() {
        return advertisingId;
    }

    //Method to build a user ID (package name and Google Advertising ID)
    public String buildUserId(Context context ) {
        // Returns "NONE" rather than hashing when no ID has been fetched yet.
        if (getAdvertisingId() == null) {
            return "NONE";
        }

        // For example, a package "pkg" with ID "id" hashes the string "pkg_id". sha1Hex turns that
        // into 40 lowercase hex characters.
        String userId = context.getPackageName() + "_" + getAdvertisingId();
        String hashedId = "";

        try {
            // If hashing throws, the exception is printed and the method returns the initial "".
            hashedId = sha1Hex(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SgLog.logDebug(context, "Basic user ID: " + userId + ", hashed server value: " + hashedId);

        return hashedId;
    }

    //Returns true if the user has limited the tracking of their advertising ID
    boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    /**
     * Returns true only when some running process has the same name as the package and
     * IMPORTANCE_FOREGROUND. A null process list counts as background.
     */
    static boolean isAppInForeground( Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            SgLog.logDebug(context, "SG is running in the background");
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                SgLog.logDebug(context,"SG is running in the foreground");
                return true;
            }
        }

        SgLog.logDebug(context,"SG is running in the background");

        return false;
    }

    /**
     * Returns secondDate minus firstDate in milliseconds, so it is negative when secondDate is
     * earlier. For example, 1000 and 3500 give 2500. The TimeUnit call leaves the value unchanged.
     */
    static long elapsedMillis(Date firstDate, Date secondDate ) {
        long differenceInMillis = secondDate.getTime() - firstDate.getTime();
        return TimeUnit.MILLISECONDS.toMillis(differenceInMillis);
    }

    /**
     * Formats in UTC with the Z pattern, so results always end in +0000 after the seconds.
     */
    static String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = sdf.format(new Date(timestamp));
        return result;
    }

    /**
     * Encodes the string with the platform default charset and returns the complete gzip stream as
     * bytes. The string length is only the buffer's starting capacity.
     */
    public static byte[] gzipCompress(String uncompressedStr) throws IOException {
        ByteArrayOutputStream rstBao = new ByteArrayOutputStream(uncompressedStr.length());
        GZIPOutputStream zos = new GZIPOutputStream(rstBao);
        zos.write(uncompressedStr.getBytes());
        // Closing the gzip stream writes its trailer. Reading the bytes before this close would
        // return a truncated stream.
        zos.close();
        byte[] bytes = rstBao.toByteArray();
        rstBao.close();
        return bytes;
    }

    /**
     * Starts a logcat process that keeps writing SG_LOG entries at every level to a timestamped
     * file and silences all other tags. The process is not waited on or stopped here.
     */
    public static void writeLogcatLog(Context context) {
        try {
            SgLog.logDebug(context,"Test logging enabled");
            File appDir = new File(Environment.getExternalStorageDirectory() + "/BusLondonSG");
            File dir = new File(appDir + "/logcat");
            File file = new File(dir, "log-" + timestampForFileName() + ".txt");

            if (!appDir.exists()) {
                if (!appDir.mkdir()) {
                    SgLog.logErrorIfEnabled(context, "Unable to create external app logging directory");
                }
            }
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    SgLog.logErrorIfEnabled(context, "Unable to create external app directory");
                }
            }

            try {
                // The directories are created one level at a time above, because mkdir cannot
                // create missing parents. A failed mkdir is only logged, so exec still runs.
                Runtime.getRuntime().exec("logcat -f " + file + " SG_LOG:V *:S");
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            SgLog.logErrorIfEnabled(context,"Unable to log logcat to external directory: " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs logcat -d, which writes the current log buffer to a timestamped file and exits, unlike
     * the continuous capture in writeLogcatLog.
     */
    static void dumpLogcat(Context context) {
        try {
            SgLog.logDebug(context,"Dumping locgat");
            File appDir = new File(Environment.getExternalStorageDirectory() + "/BusLondonSG");
            File dir = new File(appDir + "/dump");
            File file = new File(dir, "dump-" + timestampForFileName() + ".txt");

            if (!appDir.exists()) {
                if (!appDir.mkdir()) {
                    SgLog.logErrorIfEnabled(context, "Unable to create external app logging directory");
                }
            }
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    SgLog.logErrorIfEnabled(context, "Unable to create external app directory");
                }
            }

            try {
                Runtime.getRuntime().exec("logcat -d -f " + file);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            SgLog.logErrorIfEnabled(context,"Unable to log logcat to external directory: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the file-name part used by both logcat helpers, in the default time zone with minute
     * precision, such as 2-digit fields separated by hyphens.
     */
    private static String timestampForFileName() {
        Calendar now  = Calendar.getInstance();
        if (now == null) { return "null"; }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());

        int diff = 0;
        if (TimeZone.getDefault().inDaylightTime(now.getTime())) {
            diff = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
        }
        String result = sdf.format(now.getTimeInMillis() + diff);
        return result;
    }


    /**
     * Returns defaultValue for any text Long.parseLong rejects, including null. For example, "42"
     * gives 42, and "4x" gives defaultValue.
     */
    static long parseLongOr( String value, long defaultValue ) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. For example, 0x3f gives
     * "3f", and the byte -1 gives "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        int msb, lsb;
        for (byte b : bytes) {
            // Masking before the unsigned shift keeps a negative byte's high nibble in the range 0
            // to 15.
            msb = (b & 0xF0) >>> 4;
            lsb = (b & 0x0F);
            int i = 0;
            // The loop body runs exactly twice: once for msb, then once for lsb after msb takes
            // its value. i stops it after the second pass.
            while (true) {
                if (msb >= 0 && msb <= 9) {
                    buffer.append("" + (char) ('0' + msb));
                } else {
                    buffer.append("" + (char) ('a' + (msb - 10)));
                }
                msb = lsb;
                if (i++ > 0)
                    break;
            }
        }
        return buffer.toString();
    }

    //Generate SHA1 hash string - hex encoded
    static String sha1Hex(String plainString) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashes the UTF-8 bytes of the input. The 20-byte digest becomes a 40-character hex
        // string.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] inputBytes = plainString.getBytes("UTF-8");
        md.update(inputBytes, 0, inputBytes.length);
        byte[] sha1hash =  md.digest();
        return toHex(sha1hash);
    }

    /**
     * Returns false for a null context or when the package manager reports the name as not found.
     * Otherwise it returns true.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null) return false;

        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



}
