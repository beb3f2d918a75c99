/*
 * Fills one list row per StationAccessibility and expands or collapses a detail panel from the
 * item's available flag, which toggleExpanded flips. getView reuses a ViewHolder stored as the
 * row's tag. It writes the header, one coloured bullet per line code, four status labels with
 * small and large icons, and the detail texts, then picks which detail rows stay visible. Line
 * codes from the item's notes are matched to the current map's active lines by comparing up to
 * their first three trimmed, lower-cased characters. After binding, alignIconList measures the
 * header texts and switches the icon list between vertical centring and a top margin.
 */
package uk.co.teldera.isubway.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.teldera.isubway.model.StationAccessibility;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.stationmaster.StationInfo;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

/**
 * Accessibility Adapter that handles the accessibility data.
 *
 */
public class AccessibilityAdapter extends ArrayAdapter<StationAccessibility>{

    /**
     * The list itself is held by ArrayAdapter, so getItem and getCount in this class read from the
     * list passed here.
     */
    public AccessibilityAdapter(Context context, int _resource, ArrayList<StationAccessibility> _stations) {
        super(context, _resource, _stations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This holds the recycled view
        ViewHolder holder;

        // This holds the convertView
        View v = convertView;

        // If there is no view to recycle
        if(convertView == null){

            // getContext() is cast to Activity to reach its inflater, so the adapter must be built
            // with an Activity context or this throws ClassCastException.
            v = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.accessibility_list_item,parent,false); // Inflate it

            // Creating the view holder
            holder = new ViewHolder();

            // Holding the views for the row
            holder.platformNumber = (TextView) v.findViewById(R.id.platformNumber);
            holder.platformDirection = (TextView) v.findViewById(R.id.platformDirection);
            holder.lineName = (TextView) v.findViewById(R.id.lineName);
            holder.onFootStatus = (TextView) v.findViewById(R.id.on_foot_status);
            holder.luggageStatus = (TextView) v.findViewById(R.id.luggage_status);
            holder.buggieStatus = (TextView) v.findViewById(R.id.buggie_status);
            holder.wheelchairStatus = (TextView) v.findViewById(R.id.wheelchair_status);
            holder.onFootSmallStatus = (ImageView) v.findViewById(R.id.on_foot_small_status);
            holder.luggageSmallStatus = (ImageView) v.findViewById(R.id.luggage_small_status);
            holder.buggySmallStatus = (ImageView) v.findViewById(R.id.buggy_small_status);
            holder.wheelchairSmallStatus = (ImageView) v.findViewById(R.id.wheelchair_small_status);
            holder.onFootStatusIconLarge = (ImageView) v.findViewById(R.id.on_foot_status_icon_large);
            holder.luggageStatusIconLarge = (ImageView) v.findViewById(R.id.luggage_status_icon_large);
            holder.buggyStatusIconLarge = (ImageView) v.findViewById(R.id.buggy_status_icon_large);
            holder.wheelchairStatusIconLarge = (ImageView) v.findViewById(R.id.wheelchair_status_icon_large);
            holder.accRightArrow = (ImageView) v.findViewById(R.id.acc_right_arrow);
            holder.accessException = (TextView)v.findViewById(R.id.access_exception);
            holder.stairsInfoText = (TextView)v.findViewById(R.id.stairs_info_text);
            holder.escalatorResult = (TextView)v.findViewById(R.id.escalator_result);
            holder.stepInfoResult = (TextView)v.findViewById(R.id.step_info_result);
            holder.gapInfoResult = (TextView)v.findViewById(R.id.gap_info_result);
            holder.groundLevelResult = (TextView)v.findViewById(R.id.ground_level_result);
            holder.emergencyResult = (TextView)v.findViewById(R.id.emergency_result);
            holder.timeToPlatformResult = (TextView) v.findViewById(R.id.time_to_platform_result);
            holder.gapBetweenRow = (RelativeLayout)v.findViewById(R.id.gap_between_row);
            holder.stepUpRow = (RelativeLayout)v.findViewById(R.id.step_up_row);
            holder.gapInfoCard = (CardView)v.findViewById(R.id.gap_info_card);
            holder.emergencyRow = (RelativeLayout)v.findViewById(R.id.emergency_row);
            holder.stepsRow = (RelativeLayout)v.findViewById(R.id.steps_row);
            holder.iconList = (LinearLayout)v.findViewById(R.id.icon_list);
            // Storing the holder as the tag lets a recycled row skip all of these findViewById
            // lookups on later calls.
            v.setTag(holder);
        }else {
            holder = (ViewHolder) v.getTag();
        }

        StationAccessibility station = getItem(position);

        if(station != null){

            // Setting title
            holder.platformNumber.setText(getContext().getString(R.string.acc_platform)+" "+station.getName());

            // Setting the direction text
            holder.platformDirection.setText(station.getAddress());
        }

        // The bullets below are added with append, so the text is cleared first; without this a
        // recycled row would keep the previous station's lines in front of the new ones.
        holder.lineName.setText("");

        // Getting the lines for the current map
        ArrayList<Line> mapLines = DataManager.getGraph(DataManager.currentIndex).getActiveLines();

        // Splitting the raw lines into an array
        String[] stationLines = station.getNotes().split(",");
        // Notes hold comma-separated line codes, e.g. "A, C" splits into "A" and " C"; the display
        // trims each piece, and linePrefix trims it again for matching.
        for(String stationLine : stationLines){
            Line thisLine = null;

            // The first active line that matches wins; the break keeps a later line with the same
            // three-character prefix from overriding it.
            for(Line mapLine : mapLines){
                if(matchesLine(mapLine, stationLine)){
                    thisLine = mapLine;
                    break;
                }
            }

            // The string is the bullet, a space, the trimmed code and a trailing space, so several
            // codes appended in a row stay apart.
            SpannableString str = new SpannableString("\u25CF"+" "+stationLine.trim()+" ");

            if(thisLine!=null) {
                // Only the range 0 to 1, the bullet character, gets the line colour; the code text
                // keeps the TextView's own colour.
                str.setSpan(new ForegroundColorSpan(thisLine.colour), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                // With no match the bullet stays uncoloured, and every active line name is logged
                // so the mismatch can be traced.
                Logger.log("Accessibility Adapter", "No line match for "+stationLine+". Possible matches:");
                for(Line mapLine : mapLines){
                    Logger.log("Accessibility Adapter", mapLine.name);
                }
            }

            holder.lineName.append(str);
        }

        holder.onFootStatus.setText(station.getExitLabel());
        holder.luggageStatus.setText(station.getEntranceLabel());
        holder.buggieStatus.setText(station.getLiftLabel());
        holder.wheelchairStatus.setText(station.getToiletLabel());

        // Each level is turned into a drawable by the item's own smallIconFor and largeIconFor, so
        // both icon sizes for a category always come from the same level value.
        holder.onFootSmallStatus.setImageResource(station.smallIconFor(station.getExitLevel()));
        holder.onFootStatusIconLarge.setImageResource(station.largeIconFor(station.getExitLevel()));

        holder.luggageSmallStatus.setImageResource(station.smallIconFor(station.getEntranceLevel()));
        holder.luggageStatusIconLarge.setImageResource(station.largeIconFor(station.getEntranceLevel()));

        holder.buggySmallStatus.setImageResource(station.smallIconFor(station.getLiftLevel()));
        holder.buggyStatusIconLarge.setImageResource(station.largeIconFor(station.getLiftLevel()));

        holder.wheelchairSmallStatus.setImageResource(station.smallIconFor(station.getToiletLevel()));
        holder.wheelchairStatusIconLarge.setImageResource(station.largeIconFor(station.getToiletLevel()));

        // get entrance info
        holder.accessException.setText(station.getEntranceInfo());

        // Setting these text fields
        holder.stairsInfoText.setText(station.getExitInfo());
        holder.escalatorResult.setText(station.getLiftInfo());
        // The unit string is appended with no space between it and the value, unlike the minutes
        // text below, which adds a space.
        holder.stepInfoResult.setText(station.getToiletInfo()+getContext().getString(R.string.millimetres));
        holder.gapInfoResult.setText(station.getTicketInfo()+getContext().getString(R.string.millimetres));
        holder.groundLevelResult.setText(station.getPlatformInfo());
        holder.emergencyResult.setText(station.getAssistanceInfo());
        holder.timeToPlatformResult.setText(station.getHelpPointInfo()+" "+getContext().getResources().getString(R.string.mins));

        // This container is looked up on every call rather than cached in the holder.
        View detailContainer = v.findViewById(R.id.accessibility_detail_container);

        // Tinting the arrow
        holder.accRightArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.line_status_cell_disclosure));

        // If this is the currently selected one
        if(station.isAvailable()){

            // Expanded state: the details replace the compact icon list and the arrow image
            // changes.
            detailContainer.setVisibility(View.VISIBLE);
            holder.iconList.setVisibility(View.GONE);
            holder.accRightArrow.setImageResource(R.drawable.ic_find_previous_holo_light); // Change the arrow
            // Hide the rows that have no information, and show those that have (a recycled row
            // may have hidden them)
            holder.accessException.setVisibility(StationInfo.isBlank(station.getEntranceInfo()) ? View.GONE : View.VISIBLE);
            // Each row is set both ways, not only hidden, because a recycled view may carry GONE
            // from an earlier station.
            holder.gapBetweenRow.setVisibility(StationInfo.isBlank(station.getTicketInfo()) ? View.GONE : View.VISIBLE);
            holder.stepUpRow.setVisibility(StationInfo.isBlank(station.getToiletInfo()) ? View.GONE : View.VISIBLE);
            // The card is hidden only when both of its rows are GONE, so it depends on the two
            // lines above having already run in this pass.
            holder.gapInfoCard.setVisibility(holder.gapBetweenRow.getVisibility() == View.GONE && holder.stepUpRow.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
            holder.emergencyRow.setVisibility(StationInfo.isBlank(station.getAssistanceInfo()) ? View.GONE : View.VISIBLE);
            holder.stepsRow.setVisibility(StationInfo.isBlank(station.getExitInfo()) ? View.GONE : View.VISIBLE);

        }else { // Hide the details
            // Collapsed state: only the icon list, the header and the entrance info stay visible.
            detailContainer.setVisibility(View.GONE);
            holder.iconList.setVisibility(View.VISIBLE);
            holder.accRightArrow.setImageResource(R.drawable.ic_find_next_holo_light); // Change the arrow
            // The entrance info is shown when collapsed even if it is blank, undoing any GONE set
            // while the row was expanded.
            holder.accessException.setVisibility(View.VISIBLE);
        }

        // Adjusts the icon list position when the line names are wider than the header.
        alignIconList(holder);

        return v;
    }

    /**
     * Used for matching the accessibility data of a station to a corresponding line.
     * @param line full line object
     * @param stationLine short line code
     * @return true if matches.
     */
    private boolean matchesLine(Line line, String stationLine){

        // The result starts false, so a thrown exception, such as a null code or name, prints its
        // trace and reports no match. Example: code "7" against " 7 " gives "7" equals "7"; name
        // "Lexington" against "Lex Av" gives "lex" equals "lex", so any two strings sharing their
        // first three characters match.
        boolean match = false;

        // A string shorter than three characters is compared whole.
        try {

            // If the line code matches
            if(linePrefix(line.code).equals(linePrefix(stationLine))){
                match = true;
            } else if(linePrefix(line.name).equals(linePrefix(stationLine))){ // If the station line name matches
                match = true;
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return match;
    }

    /**
     * Returns up to the first three trimmed characters, in lower case.
     */
    private static String linePrefix(String s){
        // Trimming comes first, so surrounding spaces never count toward the three characters; an
        // empty or blank string yields "".
        String t = s.trim();
        // Lower-casing with Locale.UK keeps the comparison the same whatever the device locale is.
        return t.substring(0, Math.min(3, t.length())).toLowerCase(Locale.UK);
    }

    private void alignIconList(ViewHolder holder){
        // measure(0,0) passes an UNSPECIFIED measure spec, so each view reports its natural,
        // unconstrained text width.
        holder.lineName.measure(0,0);
        holder.platformDirection.measure(0,0);
        holder.platformNumber.measure(0,0);

        int lineNameWidth = holder.lineName.getMeasuredWidth();
        int stationDirectionPlatformNumberWidth = holder.platformDirection.getMeasuredWidth() + holder.platformNumber.getMeasuredWidth();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconList.getLayoutParams();

        // When the bullets are wider than the direction and platform texts together, the centring
        // rule is cleared (a verb of 0 removes it) and a 10 pixel top margin is used instead.
        if(lineNameWidth > stationDirectionPlatformNumberWidth){
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.topMargin = 10;
        } else {
            // Turns centring back on.
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }

        // The params are set back so the changed rule and margin reach the layout.
        holder.iconList.setLayoutParams(params);

    }

    /**
     * Toggles a view to be expanded or collapsed (visibly)
     * @param position the item position
     */
    public void toggleExpanded(int position){
        // Only the flag changes here; the row shows its new state the next time getView binds it.
        StationAccessibility station = getItem(position);
        station.setAvailable(!station.isAvailable());
    }

    /**
     * Center of the view, holding together the information about the accessibility.
     */
    private class ViewHolder {

        /**
         * Each field is found once when a row is inflated and reused for every station bound to
         * that row.
         */
        TextView platformNumber;
        TextView platformDirection;
        TextView lineName;
        TextView onFootStatus;
        TextView luggageStatus;
        TextView buggieStatus;
        TextView wheelchairStatus;
        ImageView onFootSmallStatus;
        ImageView luggageSmallStatus;
        ImageView buggySmallStatus;
        ImageView wheelchairSmallStatus;
        ImageView onFootStatusIconLarge;
        ImageView luggageStatusIconLarge;
        ImageView buggyStatusIconLarge;
        ImageView wheelchairStatusIconLarge;
        ImageView accRightArrow;
        TextView accessException;
        TextView stairsInfoText;
        TextView escalatorResult;
        TextView stepInfoResult;
        TextView gapInfoResult;
        TextView groundLevelResult;
        TextView emergencyResult;
        TextView timeToPlatformResult;
        RelativeLayout gapBetweenRow;
        RelativeLayout stepUpRow;
        CardView gapInfoCard;
        RelativeLayout emergencyRow;
        RelativeLayout stepsRow;
        LinearLayout iconList;
    }
}
