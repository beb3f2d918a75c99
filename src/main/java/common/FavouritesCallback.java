package common;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;

import uk.co.teldera.isubway.ui.FavouriteRoutesFragment;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Observer of the favourites view model: code 0 for the edit mode, 1 and 2 for the home and work
 * statuses. Code 3 listens to the scroll view and raises the toolbar while content is under it.
 */
public class FavouritesCallback implements Observer<Object>, NestedScrollView.OnScrollChangeListener {

    private final FavouriteRoutesFragment fragment;
    private final int code;

    public FavouritesCallback(FavouriteRoutesFragment fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onChanged(Object value) {
        if (code == 0) {
            fragment.updateEditMode();
            fragment.setDragEnabled(Boolean.TRUE.equals(value));
        }
        fragment.updateStationCards();
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        fragment.getView().findViewById(R.id.toolbar_favourites).setElevation(scrollY > 0 ? Utils.dpToPx(4f) : 0);
    }
}
