package uk.co.teldera.isubway.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.ServiceStatus;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Lists service statuses, each with icons for its lines and a status label. A tap is passed to the
 * listener.
 */
public class ArrivalBoardSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(ServiceStatus serviceStatus);
    }

    private Context context;
    private OnItemSelectedListener listener;
    private ArrayList<ServiceStatus> items = new ArrayList<>();

    public ArrivalBoardSelectAdapter(OnItemSelectedListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The caller's list is kept rather than copied. The old list is cleared before the reference
     * is replaced.
     */
    public void setItems(ArrayList<ServiceStatus> items) {

        this.items.clear();
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.arrival_board_select_item_layout, parent, false);
        return new SelectViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, final int position) {

        if (position < 0 || position >= items.size()) return;

        SelectViewHolder selectViewHolder = (SelectViewHolder) holder;

        final ServiceStatus item = items.get(position);

        if (item != null) {

            // reset container
            if (selectViewHolder.lineIconContainer.getChildCount() > 0) {
                selectViewHolder.lineIconContainer.removeAllViews();
            }

            // Set the lines details.
            // Get long form of lines footprint in a char array
            String longForm = item.getRoute().split("-")[item.getRoute().split("-").length - 1];
            char[] lineChars = longForm.toCharArray();

            // Get long form of services lines
            String lineCodes = item.getLineCodes();

            // Split these via a comma
            String[] splitLines = lineCodes.split(",");

            // Convert to an array list
            ArrayList<String> shortLines = new ArrayList<String>();
            Collections.addAll(shortLines, splitLines);

            // Each code is reduced to its last dash segment, and "H" becomes "S". For example,
            // "x-A,x-H" becomes "A,S".
            String lines = "";
            for (int i=0; i<shortLines.size(); i++) {

                String code = shortLines.get(i);

                // Get the short form of this line code
                String shortForm = code.split("-")[code.split("-").length-1];

                if (shortForm.equals("H")) { // If this is the shuttle service
                    shortForm = "S";
                }

                lines += shortForm;

                // If this isnt the last item, add a comma
                if (i != shortLines.size()-1) lines += ",";
            }

            // Split string by a comma
            String[] newshortLines = lines.split(",");
            // Convert this array into a list that can then be sorted
            ArrayList<String> sortedLines = new ArrayList<String>(Arrays.asList(newshortLines));
            // Perform the sort
            Collections.sort(sortedLines);

            // Services go in sorted order. An icon is added for every route character that a
            // service contains.
            outerloop:
            // For all of these sorted lines
            for (String service : sortedLines) {

                // For all of the characters in this array
                for (char currentchar : lineChars) {

                    // If this character matches a charcater of a line service
                    if (service.contains(String.valueOf(currentchar))) {

                        // Get the line for this service
                        Line currentLine;

                        // "S" is mapped back to "H" for the graph lookup, the reverse of the
                        // rename above.
                        if (service.equals("S")) { // If it's the shuttle line
                            currentLine = DataManager.getCurrentGraph().findLineByCode("H");
                        } else {
                            currentLine = DataManager.getCurrentGraph().findLineByCode(service);
                        }

                        // Creating an imageview that can be added to the lineicons
                        ImageView lineIcon = new ImageView(SubwayApplication.getAppContext());

                        // Set the padding
                        lineIcon.setPadding(0,0, 10, 0);

                        // Setting the line icon in here
                        lineIcon.setImageDrawable(Utils.getLineIcon(currentLine));

                        // Adding the imageview to the icon container.
                        selectViewHolder.lineIconContainer.addView(lineIcon);

                        // Nothing after "SI" is added. Since the order is sorted, any service that
                        // sorts after "SI" (e.g. "W") gets no icon.
                        if (service.equalsIgnoreCase("si")) { // Stop once the SI service has been added
                            break outerloop;
                        }
                    }
                }
            }

            // Matching ignores case. A status not listed here leaves the label text empty.
            if (item.getStatus() != null) {

                String status = item.getStatus();
                String name = "";

                if (status.equalsIgnoreCase("good service")) {
                    name = context.getResources().getString(R.string.good_service);
                }

                if (status.equalsIgnoreCase("planned work")) {
                    name = context.getResources().getString(R.string.planned_work);
                }

                if (status.equalsIgnoreCase("service change")) {
                    name = context.getResources().getString(R.string.service_change);
                }

                if (status.equalsIgnoreCase("delays")) {
                    name = context.getResources().getString(R.string.delays);
                }

                if (status.equalsIgnoreCase("slow speeds")) {
                    name = context.getResources().getString(R.string.slow_speeds);
                }

                if (status.equalsIgnoreCase("express to local")) {
                    name = context.getResources().getString(R.string.express_local);
                }

                if (status.equalsIgnoreCase("local to express")) {
                    name = context.getResources().getString(R.string.local_express);
                }

                selectViewHolder.statusText.setText(name);

                // This test uses the translated label, not the raw status.
                if (!name.equalsIgnoreCase("good service")) {
                    selectViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.issues_text));
                } else {
                    selectViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.text_on_background_colour));
                }

                selectViewHolder.statusIcon.setImageDrawable(getStatusDrawable(item.getStatus()));
            } else {
                selectViewHolder.statusText.setText("");
                selectViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.text_on_background_colour));
                selectViewHolder.statusIcon.setImageDrawable(null);
            }

            // The listener gets the item captured at this bind.
            selectViewHolder.itemView.setOnClickListener(view -> notifyItemSelected(item, view));
        }
    }

    private void notifyItemSelected(ServiceStatus item, View view) {
        listener.onItemSelected(item);
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {

        LinearLayout lineIconContainer;
        ImageView statusIcon;
        TextView statusText;

        SelectViewHolder(View view) {
            super(view);
            lineIconContainer = view.findViewById(R.id.arrival_line_icon);
            statusText = view.findViewById(R.id.arrival_status_text);
            statusIcon = view.findViewById(R.id.arrival_status_icon);
        }
    }

    /**
     * Gets a status drawable based upon the entry of the text. If it's good service,
     * displays a tick. If there are any issues, displays a warning.
     *
     * @param status the service status text
     */
    private Drawable getStatusDrawable(String status) {

        //checking if alright
        if (!status.equalsIgnoreCase("Good Service")) {
            // Only "Good Service", in any letter case, gets the ok icon.
            return context.getDrawable(R.drawable.issues);
        } else {
            return context.getDrawable(R.drawable.ok);
        }
    }
}
