/*
 * Shows the station passed in the "stationSearchResult" extra and wires its home, work and route
 * rows, each of which sets a result and finishes the screen. The "home" and "work" boolean extras
 * tell whether the station already holds that tag, which decides whether a tap on that row removes
 * the tag or adds it.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.model.CloudSync;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.utils.GeofenceAlerts;
import uk.co.teldera.newyorksub.R;

/**
 * Offers a station as a route start or as the home or work place. Tagging answers RESULT_OK with
 * the tag in "ShowAlertDialog"; planning a route answers ACTIVITY_RESULT_ROUTE_PLANNER.
 */
public class TaggedPlacesActivity extends AppCompatActivity {

    private SearchableLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tagged_places_layout);

        // Kept in a field because the click handlers read it when they run, after onCreate has
        // returned.
        location = getIntent().getParcelableExtra("stationSearchResult");
        ((TextView) findViewById(R.id.tagged_place_title)).setText(location.getTitle());

        // The flag is read once here and captured, so a tap acts on the state at launch: true
        // removes the tag, false adds it.
        bindTag(findViewById(R.id.tagged_place_home), "home", getIntent().getBooleanExtra("home", false));
        bindTag(findViewById(R.id.tagged_place_work), "work", getIntent().getBooleanExtra("work", false));

        findViewById(R.id.tagged_place_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code is a resource integer, so the caller has to compare against the
                // same R.integer value.
                setResult(getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER));
                finish();
            }
        });
    }

    private void bindTag(View row, final String tag, final boolean tagged) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagged) {
                    // Removal undoes the local favourite, the cloud copy and the geofence alert
                    // keyed by station id and tag, then answers RESULT_CANCELED with no data.
                    FavouriteLocationManager.removeFavourite(tag);
                    CloudSync.getInstance().removeTaggedPlace(tag);
                    GeofenceAlerts.removeAlert(TaggedPlacesActivity.this, location.getId(), tag);
                    setResult(RESULT_CANCELED);
                } else {
                    // The tag is set on the location before it is stored, so the favourite, cloud
                    // and geofence copies all carry it.
                    location.setLocationTag(tag);
                    FavouriteLocationManager.addFavourite(location);
                    CloudSync.getInstance().saveTaggedPlace(location);
                    GeofenceAlerts.addAlert(TaggedPlacesActivity.this, location, tag);
                    Intent data = new Intent();
                    data.putExtra("ShowAlertDialog", tag);
                    // True when LocationHelper reports location as not enabled.
                    data.putExtra("ShowAlertDialogExtra", !LocationHelper.isLocationEnabled(TaggedPlacesActivity.this, true));
                    setResult(RESULT_OK, data);
                }
                // Both branches finish, so the screen handles a single tap.
                finish();
            }
        });
    }
}
