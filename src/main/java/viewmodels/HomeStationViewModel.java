package viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import uk.co.teldera.isubway.model.datamanager.DataManager;

/**
 * Holds the index of the map whose stations are shown, starting from DataManager's current map.
 */
public class HomeStationViewModel extends ViewModel {

    public final MutableLiveData<Integer> selectedMap = new MutableLiveData<>(DataManager.currentIndex);

    public MutableLiveData<Integer> getSelectedId() {
        return selectedMap;
    }
}
