/*
 * Shows service alerts in a list, one row per LocationEntry whose general-purpose fields carry the
 * alert text. The label feeds the numbered title, location the affects row, tag the affected
 * lines, id the start, name the finish, subtitle the type, and the enabled flag the planned yes or
 * no. Each row is inflated once, and its text views are cached in a holder stored as the view's
 * tag so recycled rows skip the lookups.
 */
package uk.co.teldera.isubway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.LocationEntry;
import uk.co.teldera.newyorksub.R;

public class AlertsAdapter extends ArrayAdapter<LocationEntry> {

    /**
     * Fetched once from the context's system service and reused for every row that needs a fresh
     * inflation.
     */
    private LayoutInflater inflater;

    /**
     * Holds the seven text views of one row so a recycled row is refilled without calling
     * findViewById again.
     */
    static class AlertViewHolder {
        TextView title;
        TextView affects;
        TextView affectedLines;
        TextView starts;
        TextView finish;
        TextView type;
        TextView planned;
    }

    public AlertsAdapter(Context context, int textViewResourceId, ArrayList<LocationEntry> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        AlertViewHolder holder;

        // A recycled view is reused only if it carries a holder tag; otherwise a new row is
        // inflated. The null parent means the item layout's root layout parameters are not
        // applied.
        if (v != null && v.getTag() != null) {
            holder = (AlertViewHolder)v.getTag();
        } else {
            v = inflater.inflate(R.layout.ee_alerts_item_layout, null);
            holder = new AlertViewHolder();
            holder.title = v.findViewById(R.id.ee_alert_title);
            holder.affects = v.findViewById(R.id.ee_alert_affects);
            holder.affectedLines = v.findViewById(R.id.ee_alert_affected_lines);
            holder.starts = v.findViewById(R.id.ee_alert_starts);
            holder.finish = v.findViewById(R.id.ee_alert_finish);
            holder.type = v.findViewById(R.id.ee_alert_type);
            holder.planned = v.findViewById(R.id.ee_alert_planned);
            v.setTag(holder);
        }

        LocationEntry item = this.getItem(position);

        if (item != null) {
            String title = item.getLabel();

            if (title != null) {

                // The title is the issue string, the one-based position, a colon and the label
                // with its first letter upper-cased. For example, label "signal problems" at
                // position 2 gives "<issue> 3: Signal problems". A one-character label is
                // upper-cased whole, and an empty label leaves just the prefix.
                if (title.length() > 1) {
                    title = SubwayApplication.getInstance().getResources().getString(R.string.ee_alert_issue) + " " + (position + 1) + ": " + title.substring(0, 1).toUpperCase(Locale.US) + title.substring(1);
                    holder.title.setText(title);
                } else {
                    title = SubwayApplication.getInstance().getResources().getString(R.string.ee_alert_issue) + " " + (position + 1) + ": " + title.toUpperCase(Locale.US);
                    holder.title.setText(title);
                }
            } else {
                holder.title.setText("");
            }

            holder.affects.setText(item.getLocation());
            holder.affectedLines.setText(item.getTag());
            holder.starts.setText(item.getId());
            holder.finish.setText(item.getName());
            holder.type.setText(item.getSubtitle());
            // Shows the localized yes string when the entry is enabled and the no string
            // otherwise.
            holder.planned.setText(item.isEnabled() ? SubwayApplication.getInstance().getResources().getString(R.string.yes) : SubwayApplication.getInstance().getResources().getString(R.string.no));
        }

        return v;
    }
}
