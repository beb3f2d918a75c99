/*
 * Gives activities a shared shell made of a toolbar, a left navigation drawer loaded from an XML
 * menu, and a content area filled from a stub. A subclass must call setContentLayout before the
 * toolbar, drawer and toggle exist. The selected menu id and the tag of the attached fragment
 * survive recreation through the saved-state bundle, and the selection is handed to the drawer
 * when it loads its menu. Opening and closing the drawer push events to the tag manager data layer
 * and bracket an analytics timed event, while onStart logs the screen name and orientation.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.drawer.DrawerListener;
import uk.co.teldera.isubway.drawer.JsonDrawerItem;
import uk.co.teldera.isubway.drawer.MXDrawerLayout;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.newyorksub.R;

/**
 * Base drawer activity. Ensures fancy custom layout is in place.
 */
public abstract class BaseDrawerActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MXDrawerLayout leftDrawer;
    /**
     * Defaults to the map entry, is restored from the bundle in onCreate and is passed to the
     * drawer when setupDrawer loads the menu, so a recreated activity highlights the same entry.
     */
    private int selectedItem = R.id.drawer_map;
    Toolbar toolbar;
    /**
     * Tag of the fragment currently shown, set by fragments as they resume and used by
     * getAttachedFragment to find it in the fragment manager.
     */
    private String attachedTag;
    /**
     * Set once setContentLayout runs; isDrawerOpen and closeDrawer check it so they do nothing
     * before the drawer frame has been inflated.
     */
    boolean contentReady;
    private JSONObject jsonData;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle != null) {
            // Keys must match those written in onSaveInstanceState; a missing key yields 0 for the
            // id and null for the tag.
            selectedItem = icicle.getInt("selected-item");
            attachedTag = icicle.getString("attached-tag");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected-item", selectedItem);
        outState.putString("attached-tag", attachedTag);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Runs after onCreate so the toggle icon matches whether the drawer was restored open;
            // skipped when setContentLayout was never called.
            drawerToggle.syncState();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (toolbar != null) {
            // Mirrors the title onto the custom toolbar, which is only assigned in
            // setContentLayout.
            toolbar.setTitle(title);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items fall
        // through to the default handling.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        jsonData = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsManager.initialize(this);
        Map<String, String> params = new HashMap<>();
        // Each start adds one event carrying the subclass screen name and the current orientation,
        // including starts after the activity is recreated.
        params.put("Screen", getScreenName());
        String orientation = (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) ? "PORTRAIT" : "LANDSCAPE";
        params.put("Orientation Change", orientation);
        AnalyticsManager.logFlurryEventWithParams("Orientation Change", params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every drawer activity reports the same fixed screen name here, while onStart uses the
        // subclass's getScreenName.
        AnalyticsManager.setActivityScreen(this, "Menu");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract String getScreenName();

    /**
     * Used instead of setContentView: the drawer frame becomes the content view, then the given
     * layout fills its stub. The order matters, because the stub only exists after the frame is
     * set, and the toolbar must be the support action bar before setupDrawer enables the home
     * button.
     */
    void setContentLayout(int resource) {
        contentReady = true;
        super.setContentView(R.layout.activity_drawer_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Keeps the toolbar drawn above the content inflated into the stub.
        toolbar.bringToFront();
        updateRedDotBadge();
        setSupportActionBar(toolbar);

        ViewStub stub = (ViewStub) findViewById(R.id.layout_content_holder);
        stub.setLayoutResource(resource);
        stub.inflate();

        setupDrawer();
    }

    /**
     * The badge shows only for demo accounts whose account screen has not yet been viewed; other
     * accounts hide it, and a layout without the badge view is left untouched.
     */
    public void updateRedDotBadge() {
        View badgeView = findViewById(R.id.red_dot_badge);
        if (badgeView != null) {
            badgeView.bringToFront();
            if (AccountManager.isDemo) {
                if (AccountManager.hasViewedAccountScreen()) {
                    badgeView.setVisibility(View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                }
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    public void hideRedDotBadge() {
        View badgeView = findViewById(R.id.red_dot_badge);
        badgeView.setVisibility(View.GONE);
    }

    @SuppressLint("AppCompatMethod")
    private void setupDrawer() {
        // Passing selectedItem here highlights the entry restored from saved state or set earlier
        // through setSelectedItem.
        leftDrawer = (MXDrawerLayout) findViewById(R.id.left_drawer);
        leftDrawer.loadMenu(R.xml.drawer_items, selectedItem);

        // Show fancy drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // The toggle is subclassed so that drawer events are also reported; the super calls
            // keep the toggle icon in step with the drawer.
            drawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {

                    final DataLayer dataLayer = TagManager
                            .getInstance(getApplicationContext())
                            .getDataLayer();

                    dataLayer.pushEvent("DrawerOpen", DataLayer.mapOf());

                    // Apply changes to "drawer" timed event
                    AnalyticsManager.endFlurryTimedEvent("Drawer");

                    // Together with onDrawerClosed, this brackets the time the drawer stays shut:
                    // closing starts the timed event and opening ends it. The badge is refreshed
                    // so it reflects the account screen state whenever the drawer becomes visible.
                    super.onDrawerOpened(drawerView);
                    updateRedDotBadge();
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                    final DataLayer dataLayer = TagManager.getInstance(getApplicationContext())
                            .getDataLayer();

                    dataLayer.pushEvent("DrawerClosed", DataLayer.mapOf());

                    // Start the "drawer" timed event
                    AnalyticsManager.logFlurryEventWithFlag("Drawer", true);

                    super.onDrawerClosed(drawerView);
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    public void setDrawerIndicatorEnabled(boolean flag) {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(flag);
        }
    }

    void setDrawerItemListener(DrawerListener listener) {
        leftDrawer.setOnDrawerItemClickListener(listener);
    }

    public MXDrawerLayout getLeftDrawer() {
        return leftDrawer;
    }

    boolean isDrawerOpen() {
        // False before setContentLayout or when the layout has no drawer_layout view; otherwise it
        // reports only the start-side drawer.
        return contentReady && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void setSelectedItem(int id) {
        if (leftDrawer != null) {
            leftDrawer.setSelectedMenuItem(id);
        }
        // Stored even when the drawer is not built yet, so setupDrawer applies it later.
        selectedItem = id;
    }

    public void clearSelectedItem() {
        // Uses -1 as the id that stands for no selection.
        setSelectedItem(-1);
    }

    public void closeDrawer() {
        if (contentReady && drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    public void setAttachedTag(String tag) {
        attachedTag = tag;
    }

    public Fragment getAttachedFragment() {
        // Returns null when no fragment with the stored tag is in the fragment manager.
        return getSupportFragmentManager().findFragmentByTag(attachedTag);
    }

    public String getAttachedTag() {
        return attachedTag;
    }

    public void onItemClick(JsonDrawerItem item, int position) {
        // Only records the id; an override that skips super leaves selectedItem unchanged, so the
        // saved selection goes stale.
        selectedItem = item.getId();
    }

}
