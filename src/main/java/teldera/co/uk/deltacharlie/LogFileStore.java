/*
 * Stores log text as files under the app's private files directory. A single rolling log file is
 * overwritten by writeLog and read back by readLog. Copies of that log are queued as separate
 * files named with a random UUID in an upload subdirectory. The upload manager drains this queue
 * with uploadCount, firstUploadName, readUploadLog and deleteUploadLog. Every method rebuilds its
 * path from context.getFilesDir() and creates directories lazily before use, so callers need no
 * setup step.
 */
package teldera.co.uk.deltacharlie;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.UUID;

class LogFileStore {

    /**
     * Returns the rolling log's contents, or "" when the file is missing or cannot be read,
     * because every IOException is swallowed. Callers cannot tell an empty log from a failed read.
     */
    static String readLog( Context context ) {

        String log = "";

        //load logs from the cyclic file
        try {
            ensureLogDir(context);
            File cyclicFile = new File( context.getFilesDir() + "SG/sg_log.txt" );
            InputStream inputStream = new FileInputStream( cyclicFile );

            log = readStream(inputStream);

        } catch (IOException e) {
            return log;
        }

        return log;
    }

    /**
     * Reads one queued file by bare name, as returned by firstUploadName. Returns "" on any read
     * failure, which the upload manager treats as a failed load.
     */
    static String readUploadLog( Context context, String pendingFileName ) {

        String log = "";

        //load logs from the pending upload file
        try {
            ensureLogDir(context);
            File uploadFile = new File( context.getFilesDir() + "SG/upload/" + pendingFileName );
            InputStream inputStream = new FileInputStream( uploadFile );

            log = readStream(inputStream);

        } catch (IOException e) {
            return log;
        }

        return log;
    }

    /**
     * Joins every line of the stream and closes the stream in the finally block, even when a read
     * throws. The IOException still propagates to the caller, which turns it into "".
     */
    private static String readStream(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String receiveString = "";
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // readLine strips line terminators, so the lines are joined with nothing between them.
            // A file holding "a", newline, "b" comes back as "ab".
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
        } finally {
            inputStream.close();
        }

        return stringBuilder.toString();
    }

    /**
     * Replaces the rolling log with the given text. The stream is opened without append, so
     * earlier contents are truncated. Returns true on success, or false after logging any
     * IOException.
     */
    static boolean writeLog(Context context, String log) {
        try {
            ensureLogDir(context);
            FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir() + "SG/sg_log.txt"));
            OutputStreamWriter osw = new OutputStreamWriter(outputStream);
            try {
                osw.write(log);
            } finally {
                osw.close();
            }
            return true;
        } catch (IOException e) {
            SgLog.logErrorIfEnabled(context, "File write failed: " + e.toString());
            return false;
        }
    }

    /**
     * Writes a snapshot of the log as a new file in the upload queue. Returns false on any
     * IOException, in which case nothing further is written.
     */
    static boolean queueUpload(Context context, String logCopy) {
        try {
            ensureUploadDir(context);

            // The count is taken before the new file is written, so it reports the queue length
            // without this copy.
            SgLog.logDebug(context, String.format(Locale.getDefault(), "%1$s upload files in queue for upload", LogFileStore.uploadCount(context)));

            // A random UUID gives each queued copy its own file name, so repeated calls add files
            // rather than overwrite one.
            String uuid = UUID.randomUUID().toString();
            String path = String.format(Locale.getDefault(), "SG/upload/sg_upload_log_%1$s.txt", uuid);
            SgLog.logDebug(context, String.format(Locale.getDefault(), "Saving new upload file to: %1$s", path));

            FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir() + path));
            OutputStreamWriter osw = new OutputStreamWriter(outputStream);
            try {
                osw.write(logCopy);
            } finally {
                osw.close();
            }

            // Only in demo mode, a second copy named after the same UUID goes to external storage.
            // Its failures are logged but do not change the return value.
            if (SgConfig.demoMode) {
                writeExternalCopy(context, logCopy, uuid + ".txt");
            }

            return true;

        } catch (IOException e) {
            SgLog.logErrorIfEnabled(context,"File write failed: " + e.toString());
            return false;
        }
    }

    /**
     * Writes the text plus a trailing line separator, which println adds, to a file under the
     * external storage root. Any IOException is logged and printed, never thrown.
     */
    private static void writeExternalCopy(Context context, String logCopy, String filename) {
        String path = Environment.getExternalStorageDirectory() + "/BusLondon";
        File subDir = new File(path);

        if (!subDir.mkdirs()) {
            SgLog.logErrorIfEnabled(context, "Unable to create external log directory: " + path);
        }

        File file = new File(subDir, filename);

        try {
            FileOutputStream outputStream;

            outputStream = new FileOutputStream(file);

            PrintWriter pw = new PrintWriter(outputStream);
            pw.println(logCopy);
            pw.flush();
            pw.close();
            outputStream.close();
        } catch (IOException e) {
            SgLog.logErrorIfEnabled(context,"Unable to write log to external directory: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns File.delete's result, so it is false when the rolling log does not exist or cannot
     * be removed.
     */
    static boolean deleteLog(Context context) {
        ensureLogDir(context);

        File cyclicFile = new File( context.getFilesDir() + "SG/sg_log.txt" );
        return cyclicFile.delete();
    }

    /**
     * logId is a bare file name as returned by firstUploadName, not a path. The result tells the
     * upload manager whether to move on or retry.
     */
    static boolean deleteUploadLog(Context context, String logId) {
        ensureUploadDir(context);

        String relativePath = "SG/upload/" + logId;
        SgLog.logDebug(context, "Attempting to delete log called: " + relativePath);
        File file = new File(context.getFilesDir() + relativePath);
        boolean result = file.delete();

        if (result) {
            SgLog.logDebug(context, "Successfully deleted log");
        } else {
            SgLog.logErrorIfEnabled(context, "Unable to delete upload log");
        }

        return result;
    }

    /**
     * Returns the name of one queued file, or null when the directory lists no entries.
     */
    static String firstUploadName( Context context ) {
        String path = context.getFilesDir() + "SG/upload/";

        File directory = new File(path);
        // File.listFiles guarantees no ordering, so "first" is whichever entry the file system
        // returns first, not necessarily the oldest.
        File[] files = directory.listFiles();

        int count = files.length;

        if (count > 0) {
            File firstFile = files[0];
            return firstFile.getName();
        }

        return null;
    }

    /**
     * Returns 0 when listFiles yields null, which happens when the upload directory does not exist
     * yet. Otherwise it returns the number of entries.
     */
    static int uploadCount( Context context ) {
        String path = context.getFilesDir() + "SG/upload/";
        File directory = new File(path);

        if (directory.listFiles() != null) {
            return directory.listFiles().length;
        }

        return 0;
    }

    /**
     * Uses mkdir, which creates only the last path level. It returns mkdir's result when it
     * creates the directory, and true when the directory already exists.
     */
    private static boolean ensureLogDir(Context context) {

        //create the directory if it does not yet exist
        File sgDir = new File( context.getFilesDir() + "SG/" );
        if( ! sgDir.exists() ) {
            return sgDir.mkdir();
        }

        return true;
    }

    private static boolean ensureUploadDir(Context context) {
        // The parent directory is created first because the mkdir below cannot create missing
        // parents.
        ensureLogDir(context);

        //create the directory if it does not yet exist
        File sgDir = new File( context.getFilesDir() + "SG/upload/" );
        if( ! sgDir.exists() ) {
            return sgDir.mkdir();
        }

        return true;
    }
}
