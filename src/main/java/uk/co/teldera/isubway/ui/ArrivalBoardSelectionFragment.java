/*
 * Lists the services at a station so the user can pick one arrival board. onCreateView starts an
 * HttpRequest for the station's arrivals. onSuccess parses that one response twice: into Arrival
 * objects kept for later, and into ServiceStatus entries for the adapter. The entries are merged
 * by group code and take status types from the status response passed in the arguments.
 * onItemSelected hands the chosen entry's codes, the arrivals and that status response to
 * ArrivalBoardFragment, and onDestroy cancels a pending request.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.adapter.ArrivalBoardSelectAdapter;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.isubway.model.ServiceStatus;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class ArrivalBoardSelectionFragment extends AppIndexingFragment implements ArrivalBoardSelectAdapter.OnItemSelectedListener,
		HttpRequest.ResponseListener {

	private int stationId;

	private ArrivalBoardSelectAdapter arrivalAdapter;

	/**
	 * Null from the start of each request until onSuccess parses a response; onItemSelected passes
	 * on whatever it holds at that moment.
	 */
	private ArrayList<Arrival> arrivals;

	private HttpRequest request;

	/**
	 * Status JSON received as an argument, used only to attach status types and to pass on.
	 */
	private String statusResponse;

	private TextView infoText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getHomeActivity().setDrawerIndicatorEnabled(false);
		getHomeActivity().lockDrawer();
		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		if (bundle != null) {
			stationId = bundle.getInt("station-id");
			statusResponse = bundle.getString("station-status-response");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.arrival_boards_selection_layout, container, false);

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

		infoText = contentView.findViewById(R.id.arrival_info_text);
		infoText.setText(R.string.please_wait);

		RecyclerView list = (RecyclerView) contentView.findViewById(R.id.arrival_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));

		arrivalAdapter = new ArrivalBoardSelectAdapter(this, getContext());
		list.setAdapter(arrivalAdapter);

		requestArrivals();

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsManager.logFlurryEventWithFlag("Arrival Boards Screen", true);
		AnalyticsManager.setFragmentScreen(this, "Station - Countdown Clocks");
	}

	private void requestArrivals() {
		arrivals = null;
		request = new HttpRequest(this);
		// The arrivals endpoint is queried with "clusterid:" followed by the code of the station
		// found by id in the active map's graph.
		String url = BaseUrlHelper.buildUrl("arrivals", "clusterid:" + DataManager.getGraph(StationInfoFragment.activeMap).findStationById(stationId).code);
		request.execute(url);
		// The prompt is set at once, before any response, and is replaced by the unavailable text
		// when no network is available. onSuccess and onError can overwrite it later.
		infoText.setText(R.string.select_train_times);
		if (!Utils.isNetworkAvailable(SubwayApplication.getAppContext())) {
			infoText.setText(R.string.unavailable);
		}
	}

	@Override
	public void onSuccess(HttpRequest request, String response) {
		// A null response changes nothing, so the prompt stays on screen.
		if (response != null && getActivity() != null) {
			arrivals = parseArrivals(response);
			ArrayList<ServiceStatus> services = parseServices(response);
			arrivalAdapter.setItems(services);
			if (services.size() == 0) {
				infoText.setText(R.string.search_no_results);
			}
		}
	}

	@Override
	public void onError(HttpRequest request, Exception ex) {
		ex.printStackTrace();
		if (getActivity() != null) {
			infoText.setText(R.string.unavailable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a request still pending when the fragment is destroyed.
		if (request != null) request.cancel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected String getIndexName() {
		return "ArrivalBoardSelectionFragment";
	}

	@Override
	protected String getScreenPath() {
		return "ArrivalBoardSelectionFragment";
	}

	private ArrayList<Arrival> parseArrivals(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONObject fboard = json.optJSONObject("msptl_response")
					.optJSONObject("server_response")
					.optJSONObject("fboard_result");

			// Without fboard_result the method falls through to an empty list; any parse exception
			// does the same.
			if (fboard != null) {
				JSONArray events = fboard.optJSONArray("fboard_events");

				ArrayList<Arrival> arrivals = new ArrayList<>();

				for (int i = 0; i < events.length(); i++) {
					JSONObject event = events.optJSONObject(i);

					Arrival arrival = new Arrival();

					// Real-time times win over scheduled ones: eta over sta and etd over std, each
					// read against fboard_request_time. An event with either real-time value is
					// marked unscheduled, and one with neither is marked scheduled. For example,
					// eta present and etd absent gives eta, then std, and scheduled false.
					if (event.has("eta")) {
						arrival.setEta(event.optString("eta"), fboard.optString("fboard_request_time"));
						arrival.setScheduled(false);
					} else {
						arrival.setEta(event.optString("sta"), fboard.optString("fboard_request_time"));
					}

					if (event.has("etd")) {
						arrival.setEtd(event.optString("etd"), fboard.optString("fboard_request_time"));
						arrival.setScheduled(false);
					} else {
						arrival.setEtd(event.optString("std"), fboard.optString("fboard_request_time"));
					}

					if (!event.has("eta") && !event.has("etd")) {
						arrival.setScheduled(true);
					}

					arrival.setDepartingToStop(event.optString("departing_to"));
					arrival.setNextStop(event.optString("next_stop"));
					arrival.setLine(event.optString("service"));
					arrival.setPlatform(event.optString("platform"));
					arrival.setStatus(event.optString("status_message"));
					arrival.setCurrentLocation(event.optString("vehicle_location"));

					arrivals.add(arrival);
				}

				return arrivals;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new ArrayList<>();
	}

	private ArrayList<ServiceStatus> parseServices(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONObject fboard = json.optJSONObject("msptl_response")
					.optJSONObject("server_response")
					.optJSONObject("fboard_result");

			if (fboard != null) {
				JSONArray services = fboard.optJSONArray("services");

				// Statuses come from the earlier status response passed in the arguments, not from
				// this response. Without one (none has arrived yet), the services have no status.
				JSONArray statuses = new JSONArray();
				if (statusResponse != null) {
					statuses = new JSONObject(statusResponse).optJSONObject("msptl_response")
							.optJSONObject("server_response")
							.optJSONArray("resource_array");
				}

				ArrayList<ServiceStatus> codes = new ArrayList<>();

				for (int i = 0; i < services.length(); i++) {

					JSONObject service = services.optJSONObject(i);

					String code = service.optString("code");
					String group = service.optString("group_code");

					ServiceStatus element = new ServiceStatus();
					element.setCode(code);
					element.setGroupCode(group);

					// Exact code match, as on the board screen. Each matching resource takes only
					// its first status, and a later match overwrites an earlier one.
					for (int k = 0; k < statuses.length(); k++) {

						JSONObject resource = statuses.optJSONObject(k);
						JSONArray serviceCodes = resource.optJSONArray("service_code_array");

					/*
						Skip resources without service codes
				 	*/
						if (serviceCodes != null) {
							if (serviceCodes.length() > 0) {
								for (int l = 0; l < serviceCodes.length(); l++) {
									String serviceCode = serviceCodes.optString(l);
									if (serviceCode.equals(code)) {

										JSONArray statusArray = resource.optJSONArray("status_array");
										JSONObject status = statusArray.optJSONObject(0);
										String statusName = status.optString("type");
										element.setStatusType(statusName);
									}
								}
							}
						}
					}

					codes.add(element);
				}

				/*
					Services sharing a group code are merged into one entry with comma separated codes.
				 */
				ArrayList<ServiceStatus> merged = new ArrayList<>();
				// Each service joins the first merged entry with its group code, and that entry
				// keeps its own status type. For example, A and C in group g1 and 1 in g2 become
				// the entries "A,C" and "1"; ArrivalBoardFragment later splits "A,C" on its
				// commas.
				for (int i = 0; i < codes.size(); i++) {
					boolean groupAdded = false;
					for (int k = 0; k < merged.size(); k++) {
						if (merged.get(k).getGroupCode().equals(codes.get(i).getGroupCode())) {
							merged.get(k).setCode(merged.get(k).getCode() + "," + codes.get(i).getCode());
							groupAdded = true;
						}
					}

					if (!groupAdded) {
						merged.add(codes.get(i));
					}
				}

				return merged;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new ArrayList<>();
	}

	@Override
	public void selectMapScreen() {
		getHomeActivity().showFragment("StationInfoHoldFragment");
	}

	@Override
	public boolean isIndexable() {
		selectMapScreen();
		return true;
	}

	@Override
	public void onItemSelected(ServiceStatus selectedService) {
		Bundle arguments = new Bundle();
		arguments.putInt("station-id", stationId);
		// The merged, comma-joined code becomes the board's mxd_station-id. The arrivals from the
		// last response go along unfiltered, and the board does the filtering.
		arguments.putString("mxd_station-id", selectedService.getCode());
		arguments.putSerializable("arrival_array", arrivals);
		arguments.putSerializable("station-status-response", statusResponse);
		getHomeActivity().showFragment("ArrivalBoardFragment", arguments);
	}

}
