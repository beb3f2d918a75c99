/*
 * Flattens a map of header texts to arrival lists into one list in which each String is a header
 * and each Arrival is a row. Both kinds are bound into the same inflated layout by switching which
 * part is visible. Line icons come from the graph for StationInfoFragment.activeMap, and eta or
 * etd seconds become whole-minute text.
 */
package uk.co.teldera.isubway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.ui.StationInfoFragment;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class ArrivalBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for resource strings and drawables while binding.
     */
    private Context context;
    /**
     * Holds a mix of String headers and Arrival objects; onBindViewHolder tells them apart with
     * instanceof.
     */
    private ArrayList<Object> items = new ArrayList<>();

    public ArrivalBoardAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is rebuilt in the map's iteration order, and this method sends no change
     * notification. Example: {"Uptown": [a, b], "Downtown": [c]} becomes ["Uptown", a, b,
     * "Downtown", c], five positions.
     */
    public void setArrivals(Map<String, ArrayList<Arrival>> arrivalsMap) {

        items.clear();

        if (arrivalsMap != null && arrivalsMap.size() > 0) {

            // iterate through the map
            for (Map.Entry<String, ArrayList<Arrival>> entry : arrivalsMap.entrySet()) {

                String key = entry.getKey();
                ArrayList<Arrival> arrivalsList = entry.getValue();

                items.add(key);
                items.addAll(arrivalsList);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // There is only one view type, so every holder carries both the header text and the
        // arrival layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.arrival_board_item_layout, parent, false);
        return new ArrivalViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, final int position) {

        // Out-of-range positions are ignored rather than allowed to throw.
        if (position < 0 || position >= items.size()) return;

        ArrivalViewHolder arrivalViewHolder = (ArrivalViewHolder) holder;

        if (items.get(position) instanceof String) {
            String headerText = (String) items.get(position);

            // Both visibilities are set on every bind because the same holder may have shown an
            // arrival before.
            arrivalViewHolder.mainLayout.setVisibility(View.GONE);
            arrivalViewHolder.headerText.setVisibility(View.VISIBLE);
            arrivalViewHolder.headerText.setText(headerText);

        } else if (items.get(position) instanceof Arrival) {

            Arrival arrival = (Arrival) items.get(position);

            if (arrival != null) {

                arrivalViewHolder.headerText.setVisibility(View.GONE);
                arrivalViewHolder.mainLayout.setVisibility(View.VISIBLE);

                // The line is looked up by the arrival's code in the active map's graph, and the
                // icon comes from Utils.getLineIcon.
                Line line = DataManager.getGraph(StationInfoFragment.activeMap).findLineByCode(arrival.getLine());

                arrivalViewHolder.lineIcon.setImageDrawable(Utils.getLineIcon(line));

                arrivalViewHolder.lineStop.setText(arrival.getDepartingToStop());

                arrivalViewHolder.status.setText(arrival.getStatus());

                // -2 means no estimate, and an arrival time is preferred over a departure time.
                // Seconds go to whole minutes by integer division: 119 gives "1 min", and under a
                // minute reads as due.
                if (arrival.getEta() != -2) {

                    int minsAway = arrival.getEta() / 60;
                    String time = minsAway == 1 ? context.getResources().getString(R.string.min) : context.getResources().getString(R.string.mins);
                    String etaText = minsAway == 0 ? context.getResources().getString(R.string.due) : minsAway + " " + time;
                    arrivalViewHolder.time.setText(etaText);

                } else if (arrival.getEtd() != -2) {

                    // Same minute conversion as above, applied to the departure time: 60 to 119
                    // seconds reads as the singular unit.
                    int minsAway = arrival.getEtd() / 60;
                    String time = minsAway == 1 ? context.getResources().getString(R.string.min) : context.getResources().getString(R.string.mins);
                    String etaText = minsAway == 0 ? context.getResources().getString(R.string.due) : minsAway + " " + time;
                    arrivalViewHolder.time.setText(etaText);

                } else {
                    // Cleared so a recycled row does not keep an earlier arrival's time.
                    arrivalViewHolder.time.setText("");
                }

                if (arrival.isScheduled()) {
                    arrivalViewHolder.scheduledIcon.setImageDrawable(context.getDrawable(R.drawable.countdownclock));
                    arrivalViewHolder.scheduledIcon.setVisibility(View.VISIBLE);
                    // For a scheduled arrival this replaces the status text set above.
                    arrivalViewHolder.status.setText(context.getResources().getString(R.string.scheduled));
                } else {
                    arrivalViewHolder.scheduledIcon.setVisibility(View.GONE);
                }

                // The default text is set first and replaced only when the arrival has a non-empty
                // location, so recycled rows never keep an old location.
                arrivalViewHolder.currentLocation.setText("Train location unknown");
                if (!arrival.getCurrentLocation().equals(""))
                    arrivalViewHolder.currentLocation.setText(arrival.getCurrentLocation());
            }
        }
    }

    /**
     * Holds the views of one row; they are looked up once when the holder is created.
     */
    public class ArrivalViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;
        RelativeLayout mainLayout;
        ImageView lineIcon;
        TextView lineStop;
        TextView currentLocation;
        TextView status;
        TextView time;
        ImageView scheduledIcon;

        ArrivalViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.arrival_header_layout);
            mainLayout = view.findViewById(R.id.arrival_main_layout);
            lineIcon = view.findViewById(R.id.arrival_line_icon);
            lineStop = view.findViewById(R.id.arrival_line_stop);
            currentLocation = view.findViewById(R.id.arrival_current_location);
            status = view.findViewById(R.id.arrival_status);
            scheduledIcon = view.findViewById(R.id.arrival_scheduled_icon);
            time = view.findViewById(R.id.arrival_time);
        }
    }
}
