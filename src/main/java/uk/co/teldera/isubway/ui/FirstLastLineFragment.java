/*
 * Shows the lines that call at one station and lets the user pick one to see its first and last
 * trains. onCreate reads the station id from the arguments and loads that station's line ids from
 * the active map's graph. LineSelectAdapter turns each id into a row, and tapping a row logs the
 * choice and opens the first and last trains screen with the station id and the chosen Line.
 * onResume starts a timed analytics event named by getIndexName, and onPause ends it.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * First and last trains line selection screen
 *
 * @module Fragments
 */
public class FirstLastLineFragment extends AppIndexingFragment implements AdapterView.OnItemClickListener {
    // Data objects
    private short[] lineIds;
    /**
     * Set to -1 when the "station-id" argument is absent, and in that case lineIds is never
     * loaded.
     */
    private int stationId;



    // ------------------------------ Overriding methods --------------------------------------------------------

    /**
     * Create all data objects and variables
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().showNavigationBar();
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // -1 is the default when the bundle has no "station-id" entry, and the check below relies
        // on that value.
        stationId = arguments.getInt("station-id", -1);

        if(stationId != -1)
            lineIds = DataManager.getGraph(StationInfoFragment.activeMap).getLineIdsAtStation(stationId, false);

        // The fields are filled before the superclass onCreate runs, so they are ready for
        // anything it triggers.
        super.onCreate(savedInstanceState);
    }


    /**
     * Initialise activity elements, add click listeners and data adapters
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_station_line_select, container, false);

        // Add toolbar padding
        rootView.setPadding(
                rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(),
                rootView.getPaddingEnd(), rootView.getPaddingBottom());

        // getActivity can be null while the fragment is detached, so the title is set only when an
        // activity is present.
        if(getActivity() != null)
            getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));

        ListView lineList = (ListView) rootView.findViewById(R.id.line_selection_list);
        // The adapter keeps this same array, so its row order and count are those of lineIds.
        lineList.setAdapter(new LineSelectAdapter(lineIds));
        lineList.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        HashMap<String,String> params = new HashMap<>();
        params.put("station-name", DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));

        // The true flag makes this a timed event, which onPause closes under the same getIndexName
        // key.
        AnalyticsManager.logFlurryEventWithParamsFlag(getIndexName(), params, true);

        AnalyticsManager.setFragmentScreen(this, "Station - First & Last - Selection");

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items added by the activity or by earlier screens, so this
        // screen shows no option items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        // Ends the timed event started in onResume; both calls must use the same name.
        AnalyticsManager.endFlurryTimedEvent(getIndexName());

        super.onPause();
    }

    // ------------------------------- Line Selection -------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The list position is the index into lineIds, because the adapter builds rows in array
        // order.
        selectLine(position);
    }

    /**
     * Selects the line for the clicked on item
     *
     * @param position position of item in list
     */
    private void selectLine(int position) {
        Line line = DataManager.getGraph(StationInfoFragment.activeMap).lineAt(lineIds[position]);

        // Log
        HashMap<String, String> params = new HashMap<>();

        params.put("station-name", DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
        // line.name is dereferenced, so lineAt must return a line for every id in lineIds.
        params.put("line-name", line.name);

        AnalyticsManager.logFlurryEventWithParams("First Last Line Selected", params);

        // The selected Line object is handed on whole, so the next screen does not have to look it
        // up again.
        openFirstLast(stationId, line);
    }

    @Override
    public void selectMapScreen() {
        // Returns to the station info holder screen, which is selected by its registered name.
        getHomeActivity().showFragment("StationInfoHoldFragment");
    }

    @Override
    public boolean isIndexable() {
        // Calling this also switches the screen as a side effect before reporting the fragment as
        // indexable.
        selectMapScreen();

        return true;
    }

    /**
     * Open the first and last trains line
     * @param sId ID of station
     * @param line Line object that was selected
     */
    private void openFirstLast(int sId, Line line)
    {
        // Create bundle
        Bundle args = new Bundle();
        args.putInt("station-id", sId);
        // The receiving screen reads the station id and line back under these same two keys.
        args.putParcelable("extra-line", line);

        getHomeActivity().showFragment("FirstLastFragment", args);
    }

    @Override
    protected String getIndexName() {
        // This name keys both the timed analytics event and the app indexing entry.
        return "FirstLastLineFragment";
    }

    @Override
    protected String getScreenPath() {
        return "FirstLastFragment";
    }



    // -------------------------------- Line selector adapter -----------------------------------------
    private class LineSelectAdapter extends BaseAdapter
    {
        /**
         * Shares the fragment's array, so row i always shows line lineIds[i].
         */
        short[] lineIds;

        public LineSelectAdapter(short[] ids)
        {
            lineIds = ids;
        }

        @Override
        public int getCount() {
            return lineIds.length;
        }

        public Line getLine(int index)
        {
            return DataManager.getGraph(StationInfoFragment.activeMap).lineAt(lineIds[index]);
        }

        @Override
        public Object getItem(int i) {
            return getLine(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the line id itself, so the id passed to onItemClick equals
            // lineIds[position].
            return lineIds[i];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder view;

            // If we need to create a view
            if(convertView == null)
            {
                // Inflate a new view
                convertView = getActivity().getLayoutInflater().inflate(R.layout.first_last_line_row, parent, false);

                // Create view holder
                view = new ViewHolder();

                // Get UI
                view.nameView = (TextView) convertView.findViewById(R.id.row_name);
                // The colour view is kept as a plain View because only its background colour and
                // visibility are used.
                view.colourView = convertView.findViewById(R.id.line_colour);
                view.iconView = (ImageView) convertView.findViewById(R.id.line_icon);

                // Save to view
                convertView.setTag(view);
            }

            // If we have a view already, fetch it
            else view = (ViewHolder) convertView.getTag();

            // Get line
            Line line = DataManager.getGraph(StationInfoFragment.activeMap).lineAt(lineIds[position]);

            // Apply line data
            view.nameView.setText(line.name);
            if("newyork".equals("newyork")) {
                // Set the icon from the line
                view.iconView.setImageDrawable(Utils.getLineIcon(line));
                // Both visibilities are set on every bind, because a recycled row may still carry
                // the state of another line.
                view.iconView.setVisibility(View.VISIBLE);
                view.colourView.setVisibility(View.GONE);

            } else
            {
                view.colourView.setBackgroundColor(line.colour);
                view.iconView.setVisibility(View.GONE);
                view.colourView.setVisibility(View.VISIBLE);
            }

            // Returns the recycled view when one is given, so only new rows pay for inflation and
            // findViewById.
            return convertView;
        }




        /**
         * Stored as the row view's tag on first inflation, so recycled rows reuse these child
         * lookups.
         */
        private class ViewHolder
        {
            View colourView;
            TextView nameView;
            ImageView iconView;
        }
    }
}
