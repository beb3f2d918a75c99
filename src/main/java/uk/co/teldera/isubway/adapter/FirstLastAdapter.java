/*
 * Lists a station's first and last departures, one row per Timetable day, building the departure
 * lines as TextViews added at bind time. Forward times fill the first column and reverse times the
 * last column. What each row shows depends on one request state shared by all rows.
 * setRequestState must be given a non-null state before any row is drawn, because getView switches
 * on it and a switch on a null enum throws NullPointerException.
 */
package uk.co.teldera.isubway.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.Timetable;
import uk.co.teldera.isubway.model.TimetableEntry;
import uk.co.teldera.newyorksub.R;

public class FirstLastAdapter extends ArrayAdapter<Timetable> {

    /**
     * Caches the views of one day row: the day name, the two columns that departure lines are
     * added into, and the note.
     */
    private class FirstLastViewHolder {
        TextView dayOfWeek;
        LinearLayout firstDepartures;
        LinearLayout lastDepartures;
        TextView note;
    }

    /**
     * One state for the whole list, so every row shows the same loading, failure or loaded
     * content.
     */
    private HttpRequest.RequestState requestState;

    public FirstLastAdapter(Context context, int textViewResourceId, ArrayList<Timetable> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        FirstLastViewHolder holder;

        if (v == null) {
            // Inflates through the context cast to Activity, so the adapter must be built with an
            // Activity context or this throws ClassCastException.
            v = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.first_last_list_item, parent, false);
            holder = new FirstLastViewHolder();
            holder.dayOfWeek = v.findViewById(R.id.first_last_day_of_week);
            holder.firstDepartures = v.findViewById(R.id.first_departure_layout);
            holder.lastDepartures = v.findViewById(R.id.last_departure_layout);
            holder.note = v.findViewById(R.id.first_last_note);
            v.setTag(holder);
        } else {
            holder = (FirstLastViewHolder)v.getTag();
        }

        Timetable item = getItem(position);

        if (item != null) {
            holder.dayOfWeek.setText(item.getDayName());

            // Today's row is bolded. The else branch resets recycled rows that were bold for
            // another day.
            if (item.isToday()) {
                holder.dayOfWeek.setTypeface(null, Typeface.BOLD);
            } else {
                holder.dayOfWeek.setTypeface(null, Typeface.NORMAL);
            }

            String note = item.getNotes();

            // Recycled rows keep the lines added on their last bind, so both columns are emptied
            // before refilling.
            holder.firstDepartures.removeAllViews();
            holder.lastDepartures.removeAllViews();

            String statusText = "";

            switch (requestState) {
                case REQUEST_SUCCESS:
                    // A highlighted entry shows the all-day-service string where the time would
                    // go, formatted with its destination through the same time_to_place pattern.
                    for (TimetableEntry timetableEntry : item.getForwardTimes()) {
                        TextView view = new TextView(getContext());
                        view.setTextColor(ContextCompat.getColor(getContext(), R.color.text_on_background_colour));

                        if (timetableEntry.isHighlighted()) {
                            view.setText(String.format(getContext().getString(R.string.time_to_place), getContext().getString(R.string.all_day_service), timetableEntry.getDestination()));
                            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                        } else {
                            view.setText(String.format(getContext().getString(R.string.time_to_place), timetableEntry.getTime(), timetableEntry.getDestination()));
                            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                        }

                        holder.firstDepartures.addView(view);
                    }

                    for (TimetableEntry timetableEntry : item.getReverseTimes()) {
                        TextView view = new TextView(getContext());
                        view.setTextColor(ContextCompat.getColor(getContext(), R.color.text_on_background_colour));

                        if (timetableEntry.isHighlighted()) {
                            view.setText(String.format(getContext().getString(R.string.time_to_place), getContext().getString(R.string.all_day_service), timetableEntry.getDestination()));
                            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                        } else {
                            view.setText(String.format(getContext().getString(R.string.time_to_place), timetableEntry.getTime(), timetableEntry.getDestination()));
                            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                        }

                        holder.lastDepartures.addView(view);
                    }

                    // A successful request with no times in either direction shows the
                    // no-information text. A failure or an in-progress request replaces the times
                    // entirely, and any other state leaves both columns empty.
                    if (item.getForwardTimes().size() == 0 && item.getReverseTimes().size() == 0) {
                        statusText = getContext().getString(R.string.no_information_available);
                    }

                    break;
                case REQUEST_FAIL:
                    statusText = getContext().getString(R.string.unavailable);
                    break;
                case REQUESTING:
                    statusText = getContext().getString(R.string.request_updating);
                    break;
                default:
                    break;
            }

            // The status goes into both columns as two separate TextViews, because one view can
            // only have one parent and adding it twice would throw.
            if (statusText.length() > 0) {
                TextView view = new TextView(getContext());
                view.setText(statusText);
                view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                view.setTextColor(getContext().getResources().getColor(R.color.text_on_background_colour));
                holder.firstDepartures.addView(view);


                TextView view2 = new TextView(getContext());
                view2.setText(statusText);
                view2.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                view2.setTextColor(getContext().getResources().getColor(R.color.text_on_background_colour));

                holder.lastDepartures.addView(view2);
            }

            // The note line is shown only when there is a non-empty note, and is hidden otherwise
            // so it takes no space.
            if (note != null && note.length() > 0) {
                holder.note.setVisibility(View.VISIBLE);
                holder.note.setText(note);
            } else {
                holder.note.setVisibility(View.GONE);
            }

            // The detail container is made visible on every bind, so rows always show it whatever
            // state the layout starts in.
            View detailsContainer = v.findViewById(R.id.first_last_detail_container);
            detailsContainer.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Only stores the state; rows already drawn keep their old content until the list draws them
     * again, for example after notifyDataSetChanged.
     */
    public void setRequestState(HttpRequest.RequestState state) {
        requestState = state;
    }
}
