package uk.co.teldera.isubway.ui;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.newyorksub.R;

/**
 * Clicks on the favourites screen. Codes: 0 drawer button, 1 and 2 add route, 3 edit, 4 done,
 * 5 and 6 change home or work, 7 and 8 the home or work card.
 */
public class FavouriteClickListener implements View.OnClickListener {

    private final FavouriteRoutesFragment fragment;
    private final int code;

    public FavouriteClickListener(FavouriteRoutesFragment fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
            case 0:
                DrawerLayout drawerLayout = fragment.getActivity().findViewById(R.id.drawer_layout);
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case 1:
            case 2:
                fragment.getHomeActivity().showFragment(RoutePlannerFragment.TAG);
                break;
            case 3:
                fragment.favouritesViewModel.editMode.setValue(true);
                break;
            case 4:
                fragment.favouritesViewModel.editMode.setValue(false);
                break;
            case 5:
                fragment.openSearch(FavouriteRoutesFragment.StationType.HOME);
                break;
            case 6:
                fragment.openSearch(FavouriteRoutesFragment.StationType.WORK);
                break;
            case 7:
                openStation(FavouriteLocationManager.getHomeLocation(), FavouriteRoutesFragment.StationType.HOME);
                break;
            case 8:
                openStation(FavouriteLocationManager.getWorkLocation(), FavouriteRoutesFragment.StationType.WORK);
                break;
        }
    }

    // A card with no place, or in edit mode, picks a new one; otherwise it shows the place on the map.
    private void openStation(SearchableLocation location, FavouriteRoutesFragment.StationType type) {
        if (location == null || Boolean.TRUE.equals(fragment.favouritesViewModel.editMode.getValue())) {
            fragment.openSearch(type);
        } else {
            fragment.showStationCard(location);
        }
    }
}
