package uk.co.teldera.isubway.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FavouritesViewModel : ViewModel() {

    @JvmField val editMode = MutableLiveData(false)
    @JvmField val homeStatus = MutableLiveData(StationStatus.NONE)
    @JvmField val workStatus = MutableLiveData(StationStatus.NONE)

    /**
     * Times in milliseconds of the last status answer; 0 until the first one.
     */
    @JvmField val homeLastUpdate = MutableLiveData(0L)
    @JvmField val workLastUpdate = MutableLiveData(0L)

    /**
     * FAILED is kept separate from the service states GOOD, ISSUE and CLOSED.
     */
    enum class StationStatus {
        NONE, LOADING, FAILED, GOOD, ISSUE, CLOSED
    }

}
