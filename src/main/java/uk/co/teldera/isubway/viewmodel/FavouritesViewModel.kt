package uk.co.teldera.isubway.viewmodel

class FavouritesViewModel {

    /**
     * FAILED is kept separate from the service states GOOD, ISSUE and CLOSED.
     */
    enum class StationStatus {
        NONE, LOADING, FAILED, GOOD, ISSUE, CLOSED
    }

}
