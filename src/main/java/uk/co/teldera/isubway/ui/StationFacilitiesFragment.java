/*
 * Lists a station's information and facilities, built from the station master data held by
 * StationInfoFragment2, and rebuilds the list whenever that fragment reports a change through the
 * StationMasterObserver callback. onCreate reads the station id and creates the row list, and
 * onCreateView hands that list to a ListItemAdapter and fills it once. loadFacilities refills the
 * list on each later notification. Rows follow a fixed order: an information header with the
 * non-blank text sections, then a facilities header with the general facilities, then one
 * sub-header and entrance row per ticketing entry. When no station data is available, a
 * placeholder header and message fill the list instead, chosen by network availability.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.teldera.isubway.adapter.ListItemAdapter;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.FacilityRows.EntranceRow;
import uk.co.teldera.isubway.model.FacilityRows.FacilityRow;
import uk.co.teldera.isubway.model.FacilityRows.GeneralRow;
import uk.co.teldera.isubway.model.FacilityRows.HeaderRow;
import uk.co.teldera.isubway.model.FacilityRows.ListItemRow;
import uk.co.teldera.isubway.model.FacilityRows.SubHeaderRow;
import uk.co.teldera.isubway.model.stationmaster.StationInfo;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.newyorksub.R;

public class StationFacilitiesFragment extends uk.co.teldera.isubway.ui.AppIndexingFragment implements uk.co.teldera.isubway.ui.StationInfoFragment2.StationMasterObserver {

    /**
     * Read from the "station-id" argument and left at 0 when there are no arguments; used here
     * only to look up the title.
     */
    private int stationId;
    private ListItemAdapter adapter;
    /**
     * The list handed to the adapter; loadFacilities clears and refills it in place rather than
     * replacing it, then notifies the adapter.
     */
    private ArrayList<FacilityRow> items;
    private ListView listView;

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.setFragmentScreen(this, "Station - Information Screen");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().showNavigationBar();

        Bundle bundle = getArguments();
        if(bundle != null) {
            stationId = bundle.getInt("station-id");
        }
        items = new ArrayList<>();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_station_facilities, container, false);
        rootView.setPadding(rootView.getPaddingStart(),getHomeActivity().getToolbar().getHeight(),rootView.getPaddingEnd(),rootView.getPaddingBottom());

        //noinspection ConstantConditions
        getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));

        listView = rootView.findViewById(R.id.station_facilities_list);
        adapter = new ListItemAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        loadFacilities();

        return rootView;
    }

    @Override
    public void selectMapScreen() {
        //noinspection ConstantConditions
        getHomeActivity().showFragment("StationInfoHoldFragment");
    }

    /**
     * Calling this also shows the hold fragment through selectMapScreen before it reports true.
     */
    @Override
    public boolean isIndexable() {
        selectMapScreen();
        return true;
    }

    private void loadFacilities(){

        // Clearing first means a repeated change notification replaces the rows instead of
        // appending a second copy.
        items.clear();

        StationInfo info = StationInfoFragment2.getStationMaster();

        // Needs both the master info and its building array; otherwise no rows are added here and
        // the empty state below fills the list.
        if(info != null && info.getBuildingArray() != null){

            HeaderRow masterHeader = new HeaderRow();
            masterHeader.name = getString(R.string.station_information_title);
            items.add(masterHeader);

            // Each of the five text sections is added only when StationInfo.isBlank rejects it, so
            // missing sections leave no empty rows.
            if(!StationInfo.isBlank(info.getDescription())) {
                ListItemRow textRow = new ListItemRow();
                textRow.name = getString(R.string.facilities_description);
                textRow.body = info.getDescription();
                items.add(textRow);
            }

            if(!StationInfo.isBlank(info.getHistory())) {
                ListItemRow textRow = new ListItemRow();
                textRow.name = getString(R.string.facilities_history);
                textRow.body = info.getHistory();
                items.add(textRow);
            }

            if(!StationInfo.isBlank(info.getTravelTip())) {
                ListItemRow textRow = new ListItemRow();
                textRow.name = getString(R.string.facilities_travel_tip);
                textRow.body = info.getTravelTip();
                items.add(textRow);
            }

            if(!StationInfo.isBlank(info.getLookoutFor())) {
                ListItemRow textRow = new ListItemRow();
                textRow.name = getString(R.string.facilities_lookout_for);
                textRow.body = info.getLookoutFor();
                items.add(textRow);
            }

            if(!StationInfo.isBlank(info.getFunFact())) {
                ListItemRow textRow = new ListItemRow();
                textRow.name = getString(R.string.facilities_fun_fact);
                textRow.body = info.getFunFact();
                items.add(textRow);
            }

            // The facilities header and the general row are added whenever the data check passed,
            // so on that path the list is never empty and showEmptyState adds nothing.
            HeaderRow facilitiesHeader = new HeaderRow();
            facilitiesHeader.name = getString(R.string.station_facility_title);
            items.add(facilitiesHeader);

            SubHeaderRow generalTitle = new SubHeaderRow();
            generalTitle.name = getString(R.string.facilities_general);
            items.add(generalTitle);

            GeneralRow generalRow = new GeneralRow();
            generalRow.load(getActivity(), info);
            items.add(generalRow);

            int ticketingCount = info.getTicketingCount();
            // Each ticketing entry adds two rows: a sub-header named after its ticket office and
            // an EntranceRow loaded from the same entry. For example, two entries add four rows
            // after the general row.
            for(int i = 0; i < ticketingCount; i++) {

                SubHeaderRow subHeader = new SubHeaderRow();
                subHeader.name = info.getTicketing(i).getTicketOfficeName();
                items.add(subHeader);

                EntranceRow row = new EntranceRow();
                row.loadFrom(info.getTicketing(i));
                items.add(row);
            }
        }

        // The placeholder rows are added before the notify call, so they appear in the same
        // refresh.
        showEmptyState();
        adapter.notifyDataSetChanged();

    }

    private void showEmptyState(){
        // For example, with no station master yet the list is empty, so two rows are added: a
        // header and a highlighted message with an empty body.
        if(items.size() == 0){
            Context context = getContext();
            // An available network selects the no-data message. No network, or no context, selects
            // the no-connection message.
            if(context != null && Utils.isNetworkAvailable(getContext())) {
                HeaderRow headerRow = new HeaderRow();
                headerRow.name = getString(R.string.station_facilities);
                items.add(headerRow);
                listView.setDividerHeight(0);
                ListItemRow row = new ListItemRow();
                row.name = getString(R.string.no_facility_data);
                row.body = "";
                row.highlighted = true;
                items.add(row);
            }else{
                HeaderRow headerRow = new HeaderRow();
                headerRow.name = getString(R.string.station_facilities);
                items.add(headerRow);
                listView.setDividerHeight(0);
                ListItemRow row = new ListItemRow();
                row.name = getString(R.string.no_facility_connection);
                row.body = "";
                row.highlighted = true;
                items.add(row);
            }
        }
    }

    @Override
    public void onStationMasterChanged() {
        // Called by StationInfoFragment2 when its master data changes; rebuilds every row from the
        // new data.
        loadFacilities();
    }

    @Override
    protected String getIndexName() {
        return "StationFacility Screen";
    }

    @Override
    protected String getScreenPath() {
        return "StationFacilityFragment";
    }
}
