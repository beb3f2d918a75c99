package uk.co.teldera.isubway.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.FacilityRows;

/**
 * Adapter for rows that each pick their own layout, view type, holder and binding, so one list can
 * mix several row kinds.
 */
public class ListItemAdapter extends ArrayAdapter<FacilityRows.FacilityRow> {

    // View Type
    public static final int VIEW_TYPE_COUNT = 5;

    public ListItemAdapter(Context context, ArrayList<FacilityRows.FacilityRow> rows) {
        super(context, 0, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FacilityRows.FacilityRow currentItem = getItem(position);

        // A null item is not bound; convertView is returned unchanged and may still be null.
        if(currentItem != null) {
            FacilityRows.FacilityHolder holder;
            if (convertView == null) {
                // getContext() must be an Activity, or this cast throws.
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(currentItem.getLayoutId(), parent, false);
                holder = currentItem.createHolder(convertView);
            } else {
                // The view's tag must be the holder that createHolder made for it, or this cast
                // fails.
                holder = (FacilityRows.FacilityHolder) convertView.getTag();
            }

            currentItem.bindHolder(holder);
        }

        return convertView;
    }

    //Return the type of the view that will be created by getView(int, View, ViewGroup)
    @Override
    public int getItemViewType(int position) {
        return this.getItem(position).getViewType();
    }

    //Return the number of types of Views that will be created by getView(int, View, ViewGroup
    @Override
    public int getViewTypeCount() {
        // Every getViewType() value must lie in 0..VIEW_TYPE_COUNT-1, as ListView requires.
        return VIEW_TYPE_COUNT;
    }
}
