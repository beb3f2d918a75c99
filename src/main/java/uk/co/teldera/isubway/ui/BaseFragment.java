/*
 * Common base for screens hosted in HomeActivity. On resume, each fragment refreshes the
 * activity's badge, records its own tag as the attached fragment and sets the action bar
 * elevation. createIndexTracker chooses between a tracker that reports a view action to the App
 * Indexing API and one that only logs, based on Play Services, region support and any pending deep
 * link URI on the activity. A tracker expects startIndexing before endIndexing, once each.
 */
package uk.co.teldera.isubway.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;

import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.playservices.PlayServicesChecker;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public abstract class BaseFragment extends Fragment {
    protected Map<String, String> analyticsParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract String getIndexName();

    protected abstract String getScreenPath();

    public boolean isIndexable() {
        return false; // Override if the subclass supports indexing.
    }

    protected HomeActivity getHomeActivity() {
        // Casts without checking, so these helpers expect the host to be HomeActivity; while the
        // fragment is detached, getActivity gives null.
        return (HomeActivity) getActivity();
    }

    /**
     * Switches the host to the map fragment by its tag, highlights the map drawer entry, and
     * resets the map state when that fragment exists.
     */
    public void selectMapScreen() {
        getHomeActivity().showFragment("MXMapFragment");
        getHomeActivity().getLeftDrawer().setSelectedMenuItem(R.id.drawer_map);
        if (getHomeActivity().getMapFragment() != null) {
            getHomeActivity().getMapFragment().resetMapState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getHomeActivity().updateRedDotBadge();
        getHomeActivity().setAttachedTag(getTag());
        // Each resume resets the elevation to 4 dp, so a fragment wanting another value must set
        // it after calling super.onResume.
        setToolbarElevation(4);
    }

    protected void setToolbarElevation(int elevationDp) {
        HomeActivity activity = getHomeActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(Utils.dpToPx(elevationDp));
            }
        }
    }

    /**
     * Calls Fragment.onResume directly, skipping this class's onResume, so the badge and elevation
     * are not updated; the tag is recorded only when isResumeSkipping is false.
     * ResumeSkippingFragment passes true and so leaves the attached tag as it was.
     */
    protected void refreshTagIfNeeded(boolean isResumeSkipping) {

        super.onResume();

        if (!isResumeSkipping) {
            getHomeActivity().setAttachedTag(getTag());
        }
    }

    protected IndexTracker createIndexTracker(Uri localUri) {
        // Real indexing needs both Play Services on the device and a region that the config marks
        // as supported.
        boolean hasPlayServices = PlayServicesChecker.checkPlayServices(getActivity())
                && ConfigManager.getInstance().isSupportedRegion();
        IndexTracker result = null;

        if (hasPlayServices) {

            Uri indexedUri = getHomeActivity().deepLinkUri;
            // With no pending deep link, every fragment gets a real tracker. With one, only the
            // fragment whose URI matches it gets one, and that fragment clears the link so no
            // later fragment can match it again.
            if (indexedUri == null || matchesIndexedUri(localUri, indexedUri)) {
                if (indexedUri != null) {
                    getHomeActivity().deepLinkUri = null; // consume
                }

                // Only use App Indexing if Play Services are on the device.
                GoogleApiClient client = new GoogleApiClient.Builder(getActivity())
                        .addApi(AppIndex.API).build();
                result = new AppIndexTracker(client, localUri);
            }
        }

        if (result == null) {
            // Used when Play Services or region support is missing or the deep link belongs to
            // another screen, so callers never receive null.
            result = new NoOpIndexTracker(localUri);
        }
        return result;
    }

    private boolean matchesIndexedUri(Uri uri, Uri indexedUri) {
        String path = uri.getPath();
        // Rebuilds the deep link as a path: scheme app, host line and path /7 give /app/line/7,
        // which must equal the local URI's path, ignoring case.
        String indexedPath = String.format("/%s/%s%s", indexedUri.getScheme(), indexedUri.getHost(), indexedUri.getPath());
        boolean result = path.compareToIgnoreCase(indexedPath) == 0;

        Logger.info("Indexing", result + "=" + path + "(" + uri + ")" + " vs " + indexedPath + "(" + indexedUri + ")");
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.warn("MXBaseFragment", "Unhandled permission response received " + requestCode);
    }

    private static final class AppIndexTracker implements IndexTracker {
        private GoogleApiClient client;
        private Uri uri;
        private Action action;

        public AppIndexTracker(GoogleApiClient client, Uri uri) {
            this.client = client;
            this.uri = uri;
        }

        @Override
        public void startIndexing(String title, String description) {
            // A second start on the same tracker throws, because action is never reset; each
            // indexing session needs a new tracker.
            if (action != null) {
                throw new IllegalStateException();
            }

            Logger.info("Indexing", "start()=" + uri + " with " + title + " [" + description + "]");
            Thing object = new Thing.Builder()
                    .setName(title)
                    .setDescription(description)
                    .setUrl(uri)
                    .build();
            action = new Action.Builder(Action.TYPE_VIEW)
                    .setObject(object)
                    .build();

            // Connects before start so the API call has a client; endIndexing disconnects it
            // again.
            client.connect();
            AppIndex.AppIndexApi.start(client, action);
        }

        @Override
        public void endIndexing() {
            if (action == null) {
                // Ending before starting throws.
                throw new IllegalStateException();
            }

            Logger.info("Indexing", "end()=" + uri);
            AppIndex.AppIndexApi.end(client, action);
            client.disconnect();
        }
    }

    private static final class NoOpIndexTracker implements IndexTracker {
        private Uri uri;

        public NoOpIndexTracker(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void startIndexing(String title, String description) {
            Logger.info("Not Indexing", "start()=" + uri);
        }

        @Override
        public void endIndexing() {
            Logger.info("Not Indexing", "end()=" + uri);
        }
    }

    public interface IndexTracker {
        void startIndexing(String title, String description);

        void endIndexing();
    }
}
