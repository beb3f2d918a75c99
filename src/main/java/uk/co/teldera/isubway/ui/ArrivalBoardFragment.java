/*
 * Shows arrivals for one chosen service at a station, grouped by platform, with a collapsible
 * service-status panel above them. onCreate reads the comma-joined service codes, station id, the
 * earlier status response and the arrival list from the arguments. onCreateView filters the
 * arrivals to those codes, groups them by platform for the adapter, and then calls
 * loadServiceStatus. That method scans the status response for resources naming any of the codes
 * and fills the panel. selectMapScreen returns to the selection screen, handing back the station
 * id and the status response.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.adapter.ArrivalBoardAdapter;
import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class ArrivalBoardFragment extends AppIndexingFragment {

	/**
	 * Replaced by the serialized "arrival_array" argument when arguments exist; matchingArrivals
	 * is the subset whose line is one of the selected codes.
	 */
	private ArrayList<Arrival> arrivals = new ArrayList<>();
	private ArrayList<Arrival> matchingArrivals = new ArrayList<>();

	/**
	 * Comma-joined service codes from "mxd_station-id", as the selection screen builds them when
	 * it merges a group, e.g. "A,C,E".
	 */
	private String stationCodes;
	private int stationId;

	TextView issueHeader;
	TextView issueDescription;
	RelativeLayout issueLayout;
	TextView showMoreButton;
	/**
	 * Raw status JSON from the selection screen. loadServiceStatus parses it, and selectMapScreen
	 * passes it back.
	 */
	private String statusResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getHomeActivity().setDrawerIndicatorEnabled(false);
		getHomeActivity().lockDrawer();
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			stationCodes = getArguments().getString("mxd_station-id");
			stationId = getArguments().getInt("station-id");
			statusResponse = getArguments().getString("station-status-response");
			arrivals = (ArrayList<Arrival>) getArguments().getSerializable("arrival_array");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.arrival_boards_layout, container, false);


	/*
		Offset the content below the toolbar.
	 */
		contentView.setPadding(contentView.getPaddingStart(),
				getHomeActivity().getToolbar().getHeight(),
				contentView.getPaddingEnd(),
				contentView.getPaddingBottom());

		if (getActivity() != null) {
			getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
		}

		issueLayout = contentView.findViewById(R.id.arrival_board_issue_layout);
		issueHeader = contentView.findViewById(R.id.arrival_board_issue_header);
		issueDescription = contentView.findViewById(R.id.arrival_board_issue_description);

		showMoreButton = contentView.findViewById(R.id.arrival_board_issue_show_more);
		final TextView empty = contentView.findViewById(R.id.arrival_board_empty);

		matchingArrivals.clear();
		for (int i = 0; i < arrivals.size(); i++) {
			// Exact match against each code in the selected codes string, which can hold several
			// comma-joined codes such as "A,C,E".
			if (Arrays.asList(stationCodes.split(",")).contains(arrivals.get(i).getLine())) {
				matchingArrivals.add(arrivals.get(i));
			}
		}

		// Distinct platforms, in the order they first appear among the matching arrivals.
		ArrayList<String> platforms = new ArrayList<>();
		for (int i = 0; i < matchingArrivals.size(); i++) {
			String platform = matchingArrivals.get(i).getPlatform();
			if (!platforms.contains(platform)) {
				platforms.add(platform);
			}
		}

		// The HashMap is copied into a TreeMap for the adapter, so platforms are ordered by their
		// string value. For example, a platform "2" seen first still comes after "1".
		Map<String, ArrayList<Arrival>> sortedArrivals = new HashMap<>();
		for (String platform : platforms) {
			ArrayList<Arrival> platformArrivals = new ArrayList<>();

			for (int i = 0; i < matchingArrivals.size(); i++) {
				if (matchingArrivals.get(i).getPlatform().equals(platform)) {
					platformArrivals.add(matchingArrivals.get(i));
				}
			}

			sortedArrivals.put(platform, platformArrivals);
		}

		RecyclerView list = (RecyclerView) contentView.findViewById(R.id.arrival_board_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));

		ArrivalBoardAdapter adapter = new ArrivalBoardAdapter(getActivity());
		list.setAdapter(adapter);
		adapter.setArrivals(new TreeMap<>(sortedArrivals));
		adapter.notifyDataSetChanged();

		if (matchingArrivals.size() == 0) {
			empty.setVisibility(View.VISIBLE);
			empty.setText(R.string.search_no_results);
		} else {
			empty.setVisibility(View.GONE);
		}

		final ViewGroup.LayoutParams layoutParams = issueLayout.getLayoutParams();

		// The panel starts hidden; loadServiceStatus shows it only when it finds a status other
		// than "Good Service".
		issueLayout.setVisibility(View.GONE);

		// The tag holds the panel state, 0 for collapsed and 1 for expanded; toggleDescription
		// reads it and flips it.
		showMoreButton.setTag(0);
		showMoreButton.setText(getString(R.string.show_more));
		// Scrolling lets the full text be read within the panel's fixed height.
		issueDescription.setMovementMethod(new ScrollingMovementMethod());
		showMoreButton.setOnClickListener(v -> toggleDescription(layoutParams, v));

		loadServiceStatus();

		return contentView;
	}

	/**
	 * Switches between an expanded panel, 220dp high with unlimited lines, and a collapsed one,
	 * 110dp high with two lines. It reuses the layout params captured in onCreateView and
	 * reapplies them so that the new height takes effect.
	 */
	private void toggleDescription(ViewGroup.LayoutParams layoutParams, View v) {
		if (showMoreButton.getTag().equals(0)) {
			showMoreButton.setTag(1);
			showMoreButton.setText(getString(R.string.show_less));
			issueDescription.setLines(Integer.MAX_VALUE);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = Utils.dpToPx(220);
			issueLayout.setLayoutParams(layoutParams);
		} else {
			showMoreButton.setTag(0);
			showMoreButton.setText(getString(R.string.show_more));
			issueDescription.setLines(2);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = Utils.dpToPx(110);
			issueLayout.setLayoutParams(layoutParams);
		}
	}

	private void loadServiceStatus() {
		// Cleared first because each status description is appended rather than set.
		issueDescription.setText("");

		try {
			String[] codes = stationCodes.split(",");

			// Any exception, such as a missing object along the msptl_response path, is printed
			// and ends the scan; text already appended stays.
			JSONObject json = new JSONObject(statusResponse);
			JSONArray array = json.optJSONObject("msptl_response")
					.optJSONObject("server_response")
					.optJSONArray("resource_array");

			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject resource = array.optJSONObject(i);
					JSONArray serviceCodeArray = resource.optJSONArray("service_code_array");

			/*
				Skip resources without service codes
		 	*/
					if (serviceCodeArray != null && serviceCodeArray.length() > 0) {
						for (String code : codes) {
							// Matches each entry of the array exactly. The break stops after the first
							// matching code, so one resource's statuses are not appended once for
							// each code.
							if (hasServiceCode(serviceCodeArray, code)) {
								// For codes "A,C" and a resource listing "C" with the statuses
								// Delays then Good Service, both descriptions are appended, each
								// after a newline. The header then reads Delays and the panel is
								// shown.
								JSONArray statusArray = resource.optJSONArray("status_array");

								if (statusArray.length() > 0) {
									for (int l = 0; l < statusArray.length(); l++) {
										JSONObject status = statusArray.optJSONObject(l);

										// The header ends up with the last non-good status type, while
										// every description is appended on its own line.
										issueDescription.append("\n");
										issueDescription.append(Utils.formatDescription(status.optString("description")));

										if (!status.optString("type").equals("Good Service")) {
											issueHeader.setText(status.optString("type"));
											issueLayout.setVisibility(View.VISIBLE);
										}
									}
								}
								break;
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares each entry as a whole string, so a code that only appears inside a longer entry
	 * does not match.
	 */
	private static boolean hasServiceCode(JSONArray serviceCodeArray, String code) {
		for (int j = 0; j < serviceCodeArray.length(); j++) {
			if (code.equals(serviceCodeArray.optString(j))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getIndexName() {
		return "Arrival Boards Screen";
	}

	@Override
	protected String getScreenPath() {
		return "ArrivalBoardFragment";
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsManager.logFlurryEventWithFlag("Arrival Boards Screen", true);
		AnalyticsManager.setFragmentScreen(this, "Station - Countdown Clocks");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void selectMapScreen() {
		// The status response goes back so the selection screen can attach statuses to its
		// services again.
		Bundle arguments = new Bundle();
		arguments.putInt("station-id", stationId);
		arguments.putString("station-status-response", statusResponse);
		getHomeActivity().showFragment("ArrivalBoardSelectionFragment", arguments);
	}

	@Override
	public boolean isIndexable() {
		selectMapScreen();
		return true;
	}
}
