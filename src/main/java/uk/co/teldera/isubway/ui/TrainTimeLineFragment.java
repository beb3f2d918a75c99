/*
 * Lists the lines that serve one station on the active map and opens the train time board for the
 * line the user picks. onCreate reads the station id and, when a Line is passed under
 * "extra-line", opens that line's board straight away. It then loads the station's line ids, which
 * LineAdapter shows as rows and onItemClick maps back by position. openLine logs the choice and
 * hands the station and line id to TrainTimeBoardFragment, and a timed analytics event spans each
 * resume to pause.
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

public class TrainTimeLineFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Line ids from the graph for stationId; row positions index straight into this array.
     */
    private short[] lineIndices;
    private int stationId;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes all items, so this screen shows an empty options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().refreshToolbar();
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // -1 marks a missing id; lines are looked up only for other values.
            stationId = args.getInt("station-id", -1);
            try {
                // When no line is passed, openLine fails on the null line, and the catch lets the
                // fragment go on to show the list.
                Line line = args.getParcelable("extra-line");
                openLine(stationId, line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (stationId != -1) {
            lineIndices = DataManager.getGraph(StationInfoFragment.activeMap).getLineIdsAtStation(stationId, false);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        HashMap<String, String> params = new HashMap<>();
        // The station name is sent with the timed event, which onPause ends.
        params.put("station-name", DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
        AnalyticsManager.logFlurryEventWithParamsFlag(getScreenPath(), params, true);
        super.onResume();
    }

    @Override
    public void onPause() {
        AnalyticsManager.endFlurryTimedEvent(getScreenPath());
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_station_line_select, container, false);
        // Top padding equal to the toolbar height keeps the list below the toolbar.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        if (getActivity() != null) {
            getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
        }
        ListView listView = (ListView) rootView.findViewById(R.id.line_selection_list);
        listView.setAdapter(new LineAdapter(lineIndices));
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes lineIndices, the same array the adapter shows, so the tapped row and
        // the opened line match.
        openLine(stationId, DataManager.getGraph(StationInfoFragment.activeMap).lineAt(lineIndices[i]));
    }

    @Override
    protected String getIndexName() {
        return "TrainTimeLineFragment";
    }

    @Override
    protected String getScreenPath() {
        return "TrainTimeLineFragment";
    }

    public void openLine(int stationId, Line line) {
        HashMap<String, String> params = new HashMap<>();
        params.put("station-name", DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
        params.put("line-name", line.name);
        AnalyticsManager.logFlurryEventWithParams("Train Time Line Selected", params);
        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        // The board receives the line id as a string under "line-id".
        args.putString("line-id", String.valueOf(line.id));
        getHomeActivity().showFragment("TrainTimeBoardFragment", args);
    }


    private class LineAdapter extends BaseAdapter {
        short[] lineIds;

        public LineAdapter(short[] lines) {
            this.lineIds = lines;
        }

        @Override
        public int getCount() {
            return lineIds.length;
        }

        @Override
        public Object getItem(int i) {
            return getLine(i);
        }

        public Line getLine(int i) {
            return DataManager.getGraph(StationInfoFragment.activeMap).lineAt(this.lineIds[i]);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the graph's line id.
            return this.lineIds[i];
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled; the holder keeps the child views, so a reused row skips the
            // lookups.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.first_last_line_row, parent, false);
                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.row_name);
                vh.colourView = convertView.findViewById(R.id.line_colour);
                vh.iconView = (ImageView) convertView.findViewById(R.id.line_icon);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Line line = DataManager.getGraph(StationInfoFragment.activeMap).lineAt(lineIds[i]);
            vh.nameView.setText(line.name);
            vh.iconView.setImageDrawable(Utils.getLineIcon(line));
            vh.iconView.setVisibility(View.VISIBLE);
            // The line icon is shown in place of the colour swatch.
            vh.colourView.setVisibility(View.GONE);
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            View colourView;
            ImageView iconView;
        }
    }

    @Override
    public void selectMapScreen() {
        getHomeActivity().showFragment("StationInfoHoldFragment");
    }

    @Override
    public boolean isIndexable() {
        // Asking whether the screen is indexable also switches to the station info screen before
        // returning true.
        selectMapScreen();

        return true;
    }
}
