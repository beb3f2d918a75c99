/*
 * Listens to a station status request and parses the answer's msptl_response, server_response,
 * resource_array and status_array objects into one status. statusOf is static so other code can
 * parse an answer without LiveData. On success lastUpdate and then stationStatus are set; a parse
 * failure is handled as a request error.
 */
package common;

import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.viewmodel.FavouritesViewModel;

/**
 * Turns a "stationstatus" answer into a station status. Any status type other than "good service"
 * is an issue, and one that mentions closed or suspended closes the station. The time of a good
 * answer goes to lastUpdate; a failed request leaves it as it was.
 */
public class StationStatusCallback implements HttpRequest.ResponseListener {

    private final MutableLiveData<FavouritesViewModel.StationStatus> stationStatus;
    private final MutableLiveData<Long> lastUpdate;

    public StationStatusCallback(MutableLiveData<FavouritesViewModel.StationStatus> stationStatus, MutableLiveData<Long> lastUpdate) {
        this.stationStatus = stationStatus;
        this.lastUpdate = lastUpdate;
    }

    public static FavouritesViewModel.StationStatus statusOf(String response) throws Exception {
        // Starts at GOOD, so an empty resource or status array yields GOOD.
        FavouritesViewModel.StationStatus status = FavouritesViewModel.StationStatus.GOOD;
        JSONArray resources = new JSONObject(response).getJSONObject("msptl_response")
                .getJSONObject("server_response").getJSONArray("resource_array");
        for (int i = 0; i < resources.length(); i++) {
            JSONArray statuses = resources.getJSONObject(i).getJSONArray("status_array");
            for (int j = 0; j < statuses.length(); j++) {
                // Lower-cased so "Good Service" also counts as good; a missing "type" key throws
                // and the whole answer fails.
                String type = statuses.getJSONObject(j).getString("type").toLowerCase();
                // CLOSED is never downgraded, because ISSUE is set only while the status is still
                // GOOD. Example: types "delays", "suspended", "good service" give ISSUE, then
                // CLOSED, and the result stays CLOSED.
                if (type.contains("closed") || type.contains("suspended")) {
                    status = FavouritesViewModel.StationStatus.CLOSED;
                } else if (!type.equals("good service") && status == FavouritesViewModel.StationStatus.GOOD) {
                    status = FavouritesViewModel.StationStatus.ISSUE;
                }
            }
        }
        return status;
    }

    @Override
    public void onSuccess(HttpRequest request, String response) {
        FavouritesViewModel.StationStatus status;
        try {
            status = statusOf(response);
        } catch (Exception e) {
            // A parse failure goes through onError, so observers see FAILED.
            onError(request, e);
            return;
        }
        // The time is set before the status so an observer of the status already reads the new
        // time. LiveData.setValue must run on the main thread.
        lastUpdate.setValue(System.currentTimeMillis());
        stationStatus.setValue(status);
    }

    @Override
    public void onError(HttpRequest request, Exception error) {
        error.printStackTrace();
        stationStatus.setValue(FavouritesViewModel.StationStatus.FAILED);
    }
}
