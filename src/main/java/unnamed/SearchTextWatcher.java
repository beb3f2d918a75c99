/*
 * Runs a station search on every edit by matching the trimmed, lower-cased text as a substring
 * against each station name in the finder's database, in station order. Matches fill the
 * activity's names and ids arrays slot by slot, along with its shared results list. A new
 * ArrayAdapter over the results is then stored on the activity and attached to its list, together
 * with its empty view.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.teldera.isubway.ui.StationFinderActivity;
import uk.co.teldera.newyorksub.R;

/**
 * Lists the stations whose name holds the typed text, up to the finder's 40 slots; the slots keep
 * each row's station id for the click.
 */
public class SearchTextWatcher implements TextWatcher {
	private final StationFinderActivity activity;

	public SearchTextWatcher(final StationFinderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		final String text = s.toString().trim().toLowerCase(Locale.US);
		final String[] names = StationFinderActivity.getStationNames(activity);
		final short[] ids = StationFinderActivity.getStationIds(activity);
		final ArrayList<String> results = StationFinderActivity.getSearchResults(activity);
		final SubwayDatabase database = StationFinderActivity.getStationData(activity);
		// The results list is cleared first, so empty or blank text leaves no rows and shows the
		// empty view.
		results.clear();
		if (text.length() > 0) {
			// The scan stops once the ids array is full, so with a 40-slot array the 41st match is
			// dropped. The loop index is the station id, which is stored as a short.
			for (int i = 0; i < database.getStationCount() && results.size() < ids.length; i++) {
				final String name = database.getStationName(i);
				if (name.toLowerCase(Locale.US).contains(text)) {
					// Writing at results.size() before the add keeps names, ids and results
					// aligned, so list row n corresponds to ids[n] when clicked.
					names[results.size()] = name;
					ids[results.size()] = (short) i;
					results.add(name);
				}
			}
		}
		final ListView list = StationFinderActivity.getStationList(activity);
		final ArrayAdapter<String> adapter = StationFinderActivity.setSearchAdapter(activity, new ArrayAdapter<String>(activity, R.layout.mx_station_search_list_item, results));
		list.setAdapter(adapter);
		list.setEmptyView(StationFinderActivity.getEmptyView(activity));
	}
}
