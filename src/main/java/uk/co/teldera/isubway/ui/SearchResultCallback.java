package uk.co.teldera.isubway.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import uk.co.teldera.isubway.model.CloudSync;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.newyorksub.R;

/**
 * Saves the place chosen in the search as home or work, by the fragment's request code.
 */
public class SearchResultCallback implements ActivityResultCallback<ActivityResult> {

    private final FavouriteRoutesFragment fragment;

    public SearchResultCallback(FavouriteRoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        SearchableLocation location = result.getData().getParcelableExtra("SEARCH_RESULT_PARCELABLE");
        // The status of the new place is fetched on resume without waiting for the rate limit.
        if (fragment.stationRequestCode == fragment.getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP)) {
            location.setLocationTag("home");
            fragment.favouritesViewModel.homeLastUpdate.setValue(0L);
        } else if (fragment.stationRequestCode == fragment.getResources().getInteger(R.integer.ACTIVITY_RESULT_WORK_STOP)) {
            location.setLocationTag("work");
            fragment.favouritesViewModel.workLastUpdate.setValue(0L);
        } else {
            return;
        }
        FavouriteLocationManager.addFavourite(location);
        CloudSync.getInstance().saveTaggedPlace(location);
        fragment.stationRequestCode = FavouriteRoutesFragment.SOURCE_NONE;
    }
}
