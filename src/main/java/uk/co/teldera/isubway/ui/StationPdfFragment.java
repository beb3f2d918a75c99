/*
 * Shows a station PDF one page at a time. The file is downloaded into the app cache dir unless a
 * file with the URL's last path segment is already there. onCreateView either opens the cached
 * file or starts PdfDownloadTask. On success the task records the URL in a five-slot
 * SharedPreferences list and opens the file; on failure it deletes the partial file and shows a
 * retry button. Opening builds a PdfRenderer over a read-only descriptor, showPage renders one
 * page into an ARGB bitmap on the zoomable image, and previous, next and retry clicks drive
 * showPage or a new download. The page, renderer and descriptor are shared fields, closed together
 * by closePdf before reopening and on detach.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

/**
 * PdfRenderer exists only from API 21, the level this annotation targets.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StationPdfFragment extends BaseFragment
        implements View.OnClickListener {

    private String pdfUrl;
    private int stationId;

    private TouchImageView pageImage;
    private Button previousButton;
    private Button nextButton;
    private Button retryButton;
    private TextView errorMessage;
    /**
     * A PdfRenderer allows only one open page at a time, so this single page must be closed before
     * another is opened or before the renderer is closed.
     */
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor pdfDescriptor;
    private PdfRenderer pdfRenderer;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The URL sets both the download source and, through its last path segment, the cache
            // file name.
            pdfUrl = arguments.getString("pdfUrl");
            stationId = arguments.getInt("station-id");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        view.setPadding(view.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), view.getPaddingEnd(),
                view.getPaddingBottom());
        setHasOptionsMenu(true);

        pageImage = view.findViewById(R.id.image);
        previousButton = view.findViewById(R.id.previous);
        nextButton = view.findViewById(R.id.next);
        retryButton = view.findViewById(R.id.pdf_retry);
        errorMessage = view.findViewById(R.id.pdf_error_message);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        progressBar = view.findViewById(R.id.pdf_progress_bar);

        // Runs before any PDF is open, so both navigation buttons start hidden, along with the
        // error text and the retry button.
        updatePageControls();

        // Checks only that the file exists on disk, not the preferences list.
        if (isCached(pdfUrl)) {
            Logger.d("StationPdfFragment", "Pdf already cached, download unnecessary");
            openPdf(getCacheFileName(pdfUrl));
        } else {
            startDownload();
        }

        return view;
    }

    /**
     * Looks in the cache dir for a file named by the URL's last path segment, so URLs that end in
     * the same segment share one file.
     */
    private boolean isCached(String pdfLink) {
        File cachedFile = new File(getActivity().getCacheDir(), getCacheFileName(pdfLink));
        return cachedFile.exists();
    }

    private void removeFromCache(String cacheFileName) {
        Logger.d("StationPdfFragment","remove File from cache: " + cacheFileName);
        File file = new File(getActivity().getCacheDir(), cacheFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Records a new URL in slot 1 after shifting the others down. A URL already in any of the five
     * slots stays where it is, so reusing it doesn't move it forward.
     */
    private void addToCache(String pdfLink) {
        Logger.d("StationPdfFragment","add cache entry for: " + pdfLink);
        if (!isInCache(pdfLink) && getActivity() != null) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("pdfCache", Context.MODE_PRIVATE);
            // Shifting first frees slot 1 and drops the oldest file before the new entry is
            // written; both editors apply to the same preferences in call order.
            shiftCacheEntries(sharedPreferences);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("cacheFile1", pdfLink);
            editor.apply();
        } else {
            Logger.d("StationPdfFragment","already cached, won't add again");
        }
    }

    /**
     * Compares the argument against all five slots; unset slots read back as the default value.
     */
    private boolean isInCache(String filename) {
        boolean alreadyCached = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("pdfCache", Context.MODE_PRIVATE);
            String cacheFile1 = sharedPreferences.getString("cacheFile1","");
            String cacheFile2 = sharedPreferences.getString("cacheFile2","");
            String cacheFile3 = sharedPreferences.getString("cacheFile3","");
            String cacheFile4 = sharedPreferences.getString("cacheFile4","");
            String cacheFile5 = sharedPreferences.getString("cacheFile5","");
            alreadyCached = cacheFile1.equals(filename) || cacheFile2.equals(filename)||
                    cacheFile3.equals(filename) || cacheFile4.equals(filename) ||
                    cacheFile5.equals(filename);
        }
        return alreadyCached;
    }

    /**
     * Moves each entry one slot down and deletes the file of the entry in slot 5, so at most five
     * files are tracked. For example, slots A,B,C,D,E become A,A,B,C,D here with E's file deleted,
     * and addToCache then writes F into slot 1, giving F,A,B,C,D.
     */
    private void shiftCacheEntries(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String cacheFile5 = sharedPreferences.getString("cacheFile5", "");

        if (!cacheFile5.equals("")) {
            removeFromCache(getCacheFileName(cacheFile5));
        }

        editor.putString("cacheFile5", sharedPreferences.getString("cacheFile4",""));
        editor.putString("cacheFile4", sharedPreferences.getString("cacheFile3",""));
        editor.putString("cacheFile3", sharedPreferences.getString("cacheFile2",""));
        editor.putString("cacheFile2", sharedPreferences.getString("cacheFile1",""));
        editor.apply();
    }

    /**
     * Keeps only the last path segment, so directories and query strings are dropped: a link
     * ending in /maps/station.pdf is cached as station.pdf.
     */
    private String getCacheFileName(String pdfLink) {
        String filename = Uri.parse(pdfLink).getLastPathSegment();
        return filename;
    }

    @Override
    public void selectMapScreen() {
        Bundle bundle = new Bundle();
        bundle.putInt("station-id", stationId);
        getHomeActivity().showFragment("AccessibilityFragment",bundle);
    }

    /**
     * Navigates to the accessibility screen for this station as a side effect before reporting
     * true.
     */
    @Override
    public boolean isIndexable() {
        selectMapScreen();
        return true;
    }

    @Override
    public void onDetach() {
        try {
            closePdf();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    private void startDownload() {
        Logger.d("StationPdfFragment","Begin download task");
        // Shown before the task starts; onPreExecute shows it again and onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);
        // The thread-pool executor lets this download run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor.
        new PdfDownloadTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.setFragmentScreen(this,"Station - 3D Map Screen");
    }

    // Opens a cached pdf file and shows its first page.
    private void openPdf(String cacheFilename) {
        openPdfFile(cacheFilename);
        // If the renderer failed to open, showPage's own catch shows the error views again.
        showPage(0);
    }

    private void openPdfFile(String cacheFile) {
        Logger.d("StationPdfFragment","Open PDF: " + cacheFile);
        try {
            openRenderer(getActivity(), cacheFile);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(Context context, String cacheFile) throws Exception {
        // Closes any previously opened document first so reopening doesn't leave its page and
        // descriptor open.
        closePdf();
        pdfDescriptor = openFileDescriptor(Uri.fromFile(new File(context.getCacheDir(), cacheFile)));
        pdfRenderer = new PdfRenderer(pdfDescriptor);
        // currentPage is opened in showPage, so the first page is shown the same way
        // whether the pdf was cached or just downloaded
    }

    /**
     * Rebuilds the file path from the URI's last segment under the cache dir; if the file is
     * missing it shows the error views and returns null.
     */
    private ParcelFileDescriptor openFileDescriptor(Uri uri) {
        String pdfFilename = uri.getLastPathSegment();
        File pdfFile = new File(getContext().getCacheDir(), pdfFilename);
        try {
            return ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showError();
        }
        return null;
    }

    /**
     * updatePageControls hides these two views, so this must run after it for the error to stay
     * visible.
     */
    private void showError() {
        errorMessage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closePdf() throws IOException {
        // The page is closed before the renderer and the renderer before the descriptor, the
        // reverse of the order they were opened; each field is set to null, so a second call does
        // nothing.
        if (null != currentPage) {
            currentPage.close();
            currentPage = null;
        }
        if (null != pdfRenderer) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (null != pdfDescriptor) {
            pdfDescriptor.close();
            pdfDescriptor = null;
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     */
    private void showPage(int index) {

        Logger.d("StationPdfFragment","Show PDF page "+index);
        try {
            // An index at or past the page count is ignored and the current page stays shown; with
            // 3 pages, index 3 returns here.
            if (pdfRenderer.getPageCount() <= index) {
                return;
            }
            // The old page must be closed before openPage, which allows only one open page.
            if (null != currentPage) {
                currentPage.close();
            }
            // Use `openPage` to open a specific page in PDF.
            currentPage = pdfRenderer.openPage(index);
            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap canvasBitmap = Bitmap.createBitmap(
                    currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);

            // Here, we render the page onto the Bitmap.
            // To render a portion of the page, use the second and third parameter. Pass nulls to get the
            // default result.
            // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.

            currentPage.render(canvasBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Display the page
            pageImage.setImageBitmap(canvasBitmap);
            // Zoom is reset to 1 on every page change so a new page isn't shown at the previous
            // page's zoom; up to tenfold zoom is allowed.
            pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageImage.setZoom(1);
            pageImage.setMaxZoom(10);

            updatePageControls();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * The buttons appear only for documents with more than one page. On page index 2 of 3,
     * previous is enabled and next is disabled because 2 + 1 is not below 3. The error text and
     * the retry button are always hidden here.
     */
    private void updatePageControls() {
        if (null == currentPage || null == pdfRenderer) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else if (getPageCount() > 1) {
            int index = currentPage.getIndex();
            int pageCount = pdfRenderer.getPageCount();
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            previousButton.setEnabled(index != 0);
            nextButton.setEnabled(index + 1 < pageCount);
        } else {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        errorMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Gets the number of pages in the PDF.
     *
     * @return The number of pages, or 0 if it cannot be read.
     */
    private int getPageCount() {
        try {
            // A null renderer throws here; the exception is caught and the method returns 0.
            return pdfRenderer.getPageCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onClick(View view) {
        // updatePageControls disables previous on page 0 and next on the last page, which keeps
        // the index within the page range.
        switch (view.getId()) {
            case R.id.previous: {
                // Move to the previous page
                showPage(currentPage.getIndex() - 1);
                break;
            }
            case R.id.next: {
                // Move to the next page
                showPage(currentPage.getIndex() + 1);
                break;
            }
            case R.id.pdf_retry : {
                // Retry hides itself and runs the whole download again; the error text stays until
                // the next rendered page hides it.
                retryButton.setVisibility(View.GONE);
                startDownload();
                break;
            }
        }
    }

    @Override
    protected String getIndexName() {
        return "StationPdfFragment";
    }

    @Override
    protected String getScreenPath() {
        return "StationPdfFragment";
    }

    /**
     * Downloads the URL into the cache file. It returns null on success or a message string on
     * failure, and onPostExecute uses that to choose between opening the file and cleaning up.
     */
    private class PdfDownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public PdfDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection urlConnection = url.openConnection();
                // Wraps the connection for Firebase Performance network monitoring; the returned
                // object is used as the HttpURLConnection from here on.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
                connection.connect();

                // expect HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status returns before any file is created.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writes straight into the final cache file, so an interrupted download leaves a
                // partial file, which onPostExecute deletes on failure.
                output = new FileOutputStream(new File(context.getCacheDir(), getCacheFileName(sUrl[0])));

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        // Cancelling stops the read and returns null; AsyncTask then calls
                        // onCancelled instead of onPostExecute, and the finally block still closes
                        // the streams and disconnects.
                        input.close();
                        return null;
                    }
                    // The percentage is total * 100 / length in long arithmetic: 2048 of 8192
                    // bytes gives 25. A length of -1 means unknown, and then no progress is
                    // published.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes its text, which onPostExecute treats as a failure.
                return e.toString();
            } finally {
                // Close failures are ignored so that disconnect still runs.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.d("StationPdfFragment","Pdf download preExecute");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Logger.d("StationPdfFragment","Pdf download progress " + progress[0]);
            // The first progress update switches the bar from indeterminate to a 0 to 100 scale.
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.d("StationPdfFragment","Pdf download postExecute");
            // The fragment may have been detached during the download; in that case nothing is
            // touched.
            if (getActivity() != null) {

                progressBar.setVisibility(View.GONE);

                if (result != null) {
                    showError();
                    // Deletes the partly written or missing file so isCached won't later open it
                    // as complete.
                    removeFromCache(getCacheFileName(pdfUrl));
                } else {
                    try {
                        // record the url in the cache list, then show the pdf
                        addToCache(pdfUrl);
                        // Exceptions from recording or opening are only printed; openPdf shows its
                        // own error views.
                        openPdf(getCacheFileName(pdfUrl));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
