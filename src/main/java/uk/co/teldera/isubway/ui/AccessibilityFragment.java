/*
 * Shows a station's accessibility pane: platform entries in a list framed by an "Accessibility"
 * header, a station-information sub header and a "Maps" footer with plan and exit-map rows.
 * onCreateView builds the list, adds the headers and footers, and reads the station id. onResume
 * and onStationMasterChanged call loadStations, which refills the stations list from
 * StationInfoFragment2's station master, stores the two map URLs and hides blank sections.
 * refreshList then notifies the adapter, and checkEmpty swaps the list for a message when nothing
 * was found; restoreList reverses that on the next non-empty load. Taps on the map rows open the
 * stored URLs, and taps on entries expand them.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.adapter.AccessibilityAdapter;
import uk.co.teldera.isubway.model.StationAccessibility;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.stationmaster.StationInfo;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/*
	AccessibilityFragment represents the Accessibility pane for stations.
 */
public class AccessibilityFragment extends AppIndexingFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener,
		StationInfoFragment2.StationMasterObserver {

	private TextView infoText;

	/**
	 * Entries shown by the list. loadStations clears and refills it, and it is handed to the
	 * adapter when the view is built, so each refill is followed by a notify rather than a new
	 * adapter.
	 */
	private ArrayList<StationAccessibility> stations;

	private AccessibilityAdapter adapter;

	private ListView listView;

	/**
	 * Read from the "station-id" argument in onCreateView and used for the screen title, the
	 * analytics parameter and the PDF screen's argument. It stays 0 when no arguments are given.
	 */
	private int stationId;

	/**
	 * Set by loadStations from the station master and opened by onClick. They are assigned inside
	 * the platform loop, so they stay null until a load with at least one platform has run.
	 */
	private String planUrl;

	private String exitMapUrl;

	/**
	 * Views added around the list in onCreateView; loadStations, showEmptyMessage and restoreList
	 * show, hide and retitle their rows.
	 */
	private View subHeader;

	private View accessibilityHeader;

	private View footerHeader;
	private View mapsFooter;

	/**
	 * True when the fragment is recreated from saved state. onResume then skips one load and
	 * clears the flag, so every later resume loads again.
	 */
	private boolean restoring;

	/** Set while showEmptyMessage has replaced the list with a message. */
	private boolean showingEmpty;

	@Override
	protected String getIndexName() {
		return "Accessibility Screen";
	}

	@Override
	protected String getScreenPath() {
		return "AccessibilityFragment";
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsManager.setFragmentScreen(this, "Station - Accessibility");
		if (!restoring) {
			setProgressVisible(true);
			loadStations();
		}

		restoring = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getHomeActivity().setDrawerIndicatorEnabled(false);
		getHomeActivity().lockDrawer();
		setHasOptionsMenu(true);

		if (savedInstanceState != null) restoring = true;

		// Created before the view exists so that onCreateView can hand this list to the adapter.
		stations = new ArrayList<>();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_accessibility, container, false);

	/*
		Offset the content below the toolbar.
	 */
		contentView.setPadding(contentView.getPaddingStart(),
				getHomeActivity().getToolbar().getHeight(),
				contentView.getPaddingEnd(),
				contentView.getPaddingBottom());

	/*
		Disable the swipe-to-refresh mechanism.
	 */
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.acc_swipe_container_only);
		swipeRefreshLayout.setEnabled(false);

	/*
		Obtain the list reference for populating.
	 */
		listView = (ListView) contentView.findViewById(R.id.accessibility_list);
		listView.setOnItemClickListener(this);
		// The adapter is built on stations here, but it is attached to the list only at the end of
		// this method, after the headers and footers.
		adapter = new AccessibilityAdapter(getActivity(), R.layout.accessibility_list_item, stations);

	/*
		Generate the accessibility header.
	 */
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		accessibilityHeader = inflate.inflate(R.layout.accessibility_header, null, false);
		// This header and the sub header added below come before the data rows, which is why
		// onItemClick subtracts 2 from the list position. Both are added as non-selectable.
		listView.addHeaderView(accessibilityHeader, "", false);
		TextView title = (TextView) accessibilityHeader.findViewById(R.id.accessibility_name);
		title.setText(R.string.accessibility);

	/*
		Station information sub header, followed by the maps footer with the plan view and exit map rows.
	 */
		LayoutInflater infl = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subHeader = infl.inflate(R.layout.accessibility_sub_header, null, false);
		listView.addHeaderView(subHeader, "", false);

		LayoutInflater infl2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer title reuses the header layout, retitled "maps"; showEmptyMessage later uses
		// this same title to carry the empty message.
		footerHeader = infl2.inflate(R.layout.accessibility_header, null, false);
		listView.addFooterView(footerHeader, "", false);
		title = (TextView) footerHeader.findViewById(R.id.accessibility_name);
		title.setText(R.string.maps);

		LayoutInflater infl3 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mapsFooter = infl3.inflate(R.layout.accessibility_maps_items, null, false);
		listView.addFooterView(mapsFooter, "", false);

		LinearLayout planRow = (LinearLayout) mapsFooter.findViewById(R.id.station_plan_row);
		LinearLayout exitMapRow = (LinearLayout) mapsFooter.findViewById(R.id.exit_map_row);
		// Both rows share onClick, which tells them apart by view id.
		planRow.setOnClickListener(this);
		exitMapRow.setOnClickListener(this);

	/*
		Extract the station-id if provided.
	 */
		Bundle arguments = getArguments();
		if (arguments != null) {
			stationId = arguments.getInt("station-id");
		}

		if (getActivity() != null) {
			getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
		}

		infoText = (TextView) subHeader.findViewById(R.id.station_information_text);

		listView.setAdapter(adapter);

		return contentView;
	}

	@Override
	public void onClick(View view) {

	/*
		Analytics parameters identify the station being viewed.
	 */
		Map<String, String> map = new HashMap<>();
		// The station name for analytics is taken from the graph at DataManager.currentIndex, and
		// is logged with either row's event.
		map.put("station-name", DataManager.getGraph(DataManager.currentIndex).getStationName(stationId));

	/*
		Plan view row selected, open the plan PDF.
	 */
		if (view.getId() == R.id.station_plan_row) {

			AnalyticsManager.logFlurryEventWithParams("3D map selected", map);

	/*
		Android 5.0 and later: show the PDF inside the app.
	 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

		/*
			Pass the url so that the PDF view knows what needs to be loaded.
		*/
				Bundle bundle = new Bundle();
				bundle.putString("pdfUrl", planUrl);

				bundle.putInt("station-id", stationId);
				// On Lollipop and later the PDF screen is opened by name through the home
				// activity, with the URL and the station id.
				getHomeActivity().showFragment("StationPdfFragment", bundle);
			}

	/*
		Earlier versions: hand the URL to an external viewer.
     */
			else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(planUrl));
				startActivity(i);
			}
		}

	/*
		Exit map row selected, open the exit map PDF.
	 */
		if (view.getId() == R.id.exit_map_row) {

			// This is a separate check rather than an else, but a view has one id, so only one of
			// the two branches runs for a click.
			AnalyticsManager.logFlurryEventWithParams("Exit map selected", map);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

		/*
			Pass the url so that the PDF view knows what needs to be loaded.
		*/
				Bundle bundle = new Bundle();
				bundle.putString("pdfUrl", exitMapUrl);

				bundle.putInt("station-id", stationId);
				getHomeActivity().showFragment("StationPdfFragment", bundle);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(exitMapUrl));
				startActivity(intent);
			}
		}
	}

	/**
	 * Replaces the list with a message. It detaches the adapter, retitles the top header
	 * "accessibility maps", and puts the given text into the footer title in a 14sp regular style,
	 * e.g. R.string.no_data or R.string.no_connection from checkEmpty. It then hides the sections,
	 * and showingEmpty lets loadStations call restoreList later.
	 */
	private void showEmptyMessage(int resource) {
		listView.setAdapter(null);
		showingEmpty = true;

		TextView headerTitle;
		headerTitle = (TextView) accessibilityHeader.findViewById(R.id.accessibility_name);
		headerTitle.setText(R.string.accessibility_maps);

		TextView name;
		name = (TextView) footerHeader.findViewById(R.id.accessibility_name);
		name.setText(resource);
		name.setTextSize(14);
		name.setTypeface(null, Typeface.NORMAL);

		setSectionsVisibility(View.GONE);
	}

	/**
	 * Shows or hides the information section, both map rows and their dividers together.
	 */
	private void setSectionsVisibility(int visibility) {
		// Covers the same six views that loadStations hides one at a time; the footer title is
		// handled separately.
		subHeader.findViewById(R.id.accessibility_information_title).setVisibility(visibility);
		subHeader.findViewById(R.id.station_information_text).setVisibility(visibility);
		mapsFooter.findViewById(R.id.station_plan_row).setVisibility(visibility);
		mapsFooter.findViewById(R.id.exit_map_row).setVisibility(visibility);
		mapsFooter.findViewById(R.id.maps_divider_row1).setVisibility(visibility);
		mapsFooter.findViewById(R.id.maps_divider_row2).setVisibility(visibility);
	}

	/**
	 * Undoes showEmptyMessage: reattaches the adapter, restores the titles and their style, and
	 * shows the sections again so that loadStations can hide the blank ones.
	 */
	private void restoreList() {
		showingEmpty = false;
		listView.setAdapter(adapter);

		TextView headerTitle = (TextView) accessibilityHeader.findViewById(R.id.accessibility_name);
		headerTitle.setText(R.string.accessibility);

		TextView name = (TextView) footerHeader.findViewById(R.id.accessibility_name);
		name.setText(R.string.maps);
		// The footer title takes back the header title's pixel size and typeface, undoing the 14sp
		// regular style. COMPLEX_UNIT_PX is used because getTextSize already returns pixels, so
		// the size is not scaled a second time.
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTitle.getTextSize());
		name.setTypeface(headerTitle.getTypeface());
		// Made visible again because loadStations hides it when both URLs are blank.
		name.setVisibility(View.VISIBLE);

		setSectionsVisibility(View.VISIBLE);
	}

/*
	Builds the accessibility list from the station master platforms, merging
	the notes of entries that share an address and name.
 */
	private void loadStations() {
		// count stays 0 without a station master, which leaves stations empty and leads checkEmpty
		// to show a message.
		int count = 0;

		StationInfo stationMaster = StationInfoFragment2.getStationMaster();

		if (stationMaster != null) {
			count = stationMaster.getPlatformCount();
		}

		// Only a non-empty load undoes the empty message; an empty load leaves it in place.
		if (count > 0 && showingEmpty) restoreList();

		stations.clear();

		for (int i = 0; i < count; i++) {
			// Each platform yields one entry, whose notes start as that platform's line.
			StationAccessibility station = StationAccessibility.fromData(stationMaster.getPlatform(i));
			String notes = stationMaster.getPlatform(i).getLine();
			station.setNotes(notes);

			boolean addStation = true;

			// If an entry already listed has this platform's direction as its address and its
			// platform name as its name, that entry takes this line into its notes and the new one
			// is dropped. For example, two platforms with the same direction and name and lines A
			// then C give one entry noted "A, C".
			for (StationAccessibility s : stations) {
				if (s.getAddress().equals(stationMaster.getPlatform(i).getDirection()) && s.getName().equals(stationMaster
						.getPlatform(i).getPlatformName())) {
					s.setNotes(s.getNotes() + ", " + notes);
					addStation = false;
				}
			}

			// Station-level values are read without a platform index on every pass. This loop only
			// hides sections; showing them again is left to restoreList.
			String info = stationMaster.getAccessIntoStation();
			String url = stationMaster.getThreeDimensionalMapUrl();
			String exitMap = stationMaster.getExitMapUrl();

			infoText.setText(info);

			/*
				Hide the sections whose data is blank.
			 */
			if (StationInfo.isBlank(info)) {
				subHeader.findViewById(R.id.accessibility_information_title).setVisibility(View.GONE);
				subHeader.findViewById(R.id.station_information_text).setVisibility(View.GONE);
			}

			if (StationInfo.isBlank(url)) {
				mapsFooter.findViewById(R.id.station_plan_row).setVisibility(View.GONE);
			}

			if (StationInfo.isBlank(exitMap)) {
				mapsFooter.findViewById(R.id.exit_map_row).setVisibility(View.GONE);
			}

			// The "Maps" title is hidden only when neither map row remains.
			if (StationInfo.isBlank(url) && StationInfo.isBlank(exitMap)) {
				footerHeader.findViewById(R.id.accessibility_name).setVisibility(View.GONE);
			}

			planUrl = url;
			exitMapUrl = exitMap;

			if (addStation) stations.add(station);
		}

		// -1 means no scrolling after a reload.
		refreshList(-1);
	}

	private void refreshList(int position) {
		adapter.notifyDataSetChanged();
		if (position > -1) listView.smoothScrollToPosition(position);
		setProgressVisible(false);

		checkEmpty();
	}

/*
	For stations with no accessibility information found.
 */
	private void checkEmpty() {

		// Only an empty list shows a message; a non-empty one leaves the current view as it is.
		// The no-data text needs both a context and a network, otherwise the connection message is
		// used.
		if (stations.size() == 0) {
			if (getContext() != null && Utils.isNetworkAvailable(getContext())) {
				showEmptyMessage(R.string.no_data);
			} else {
				showEmptyMessage(R.string.no_connection);
			}
		}
	}

	private void setProgressVisible(boolean isVisible) {
		// Looked up in the activity rather than in this fragment's view; when it is absent, the
		// call does nothing.
		ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.accessibility_request_indicator);

		if (progressBar != null)
			progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts the two header views, so tapping the first entry (position 2) toggles
		// adapter index 0. The list then scrolls to that same list position.
		adapter.toggleExpanded(position - 2);
		refreshList(position);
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
	public void onStationMasterChanged() {
		// Reloads whenever StationInfoFragment2 reports a new station master, apart from the
		// onResume path.
		loadStations();
	}
}
