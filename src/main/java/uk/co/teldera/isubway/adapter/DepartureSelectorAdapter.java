/*
 * Lists the lines picked by index from the active map's graph. Each row shows an asset icon or a
 * colour bar, the line name, and a status text whose source depends on the current request state.
 * Callers swap the indexes, the status JSON and the request state through setters. A line's status
 * is found by matching its id against each JSON object's "id" field.
 */
package uk.co.teldera.isubway.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.ui.StationInfoFragment;
import uk.co.teldera.newyorksub.R;

public class DepartureSelectorAdapter extends BaseAdapter {

    /**
     * Each adapter position maps through this array to a line of the active map's graph.
     */
    private short[] lineIndexes;
    private Activity activity;
    private JSONArray statuses;
    /**
     * Starts as a success, so the status JSON is read until another state is set.
     */
    private HttpRequest.RequestState requestState = HttpRequest.RequestState.REQUEST_SUCCESS;

    @Override
    public Object getItem(int i) {
        return getLine(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    public DepartureSelectorAdapter(Activity activity, short[] lineIndexes, JSONArray statusData) {
        this.activity = activity;
        this.lineIndexes = lineIndexes;
        statuses = statusData;
    }

    /**
     * Sets the line indexes for the adapter to work off.
     */
    public void setLineIndexes(short[] newIndexes) {
        // None of the setters notify the list; new values show on the next getView.
        lineIndexes = newIndexes;
    }

    public void setStatuses(JSONArray newStatuses) {
        statuses = newStatuses;
    }

    @Override
    public int getCount() {
        return lineIndexes.length;
    }

    public Line getLine(int position) {
        return DataManager.getGraph(StationInfoFragment.activeMap).lineAt(lineIndexes[position]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater;

        View view = convertView;

        if (view == null) {

            mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflation happens only when there is no view to reuse.
            view = mInflater.inflate(R.layout.departure_selector_line_row, null);
        }

        // fetch line at position
        Line line = getLine(position);

        // line icons
        String rootIconsDir = activity.getString(R.string.line_icons);
        String iconFile = rootIconsDir + "Line-Icon_" + line.code + "@2x.png";

        ImageView lineIcon = view.findViewById(R.id.line_icon);

        // try-with-resources closes the asset stream; a missing asset throws IOException and hides
        // the icon.
        try (InputStream iconStream = activity.getAssets().open(iconFile)) {
            // Loading the image
            Bitmap bitmap = BitmapFactory.decodeStream(iconStream);

            if (bitmap != null) {
                lineIcon.setImageBitmap(bitmap);
                lineIcon.setVisibility(View.VISIBLE);
            }

        } catch (IOException e) {
            lineIcon.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // if the lineIcon is not visible, show the line colour instead.
        if (lineIcon.getVisibility() == View.GONE) {
            // The colour bar is set only when the icon is GONE.
            LinearLayout lineColour = view.findViewById(R.id.lineColour);
            lineColour.setBackgroundColor(line.colour);
        }

        TextView lineTitle = view.findViewById(R.id.lineStatusTitle);
        lineTitle.setText(line.name);

        TextView lineStatus = view.findViewById(R.id.lineStatusContent);

        // check if line has issues
        String status = "";
        // Success shows the line's status from the JSON; fail and requesting show one shared
        // message for every line.
        switch (requestState) {
            case REQUEST_SUCCESS: {

                // get status
                status = findStatus(String.valueOf(line.id));
                // findStatus returns null when no entry matches, which hides the alert; otherwise
                // the alert is tinted and shown unless the status equals "GOOD SERVICE" ignoring
                // case.
                ImageView alertImage = view.findViewById(R.id.alert_image);
                if (status != null) {
                    alertImage.setColorFilter(Color.argb(255, 220, 53, 34));
                    alertImage.setVisibility(status.toUpperCase(Locale.UK).equals("GOOD SERVICE") ? View.INVISIBLE : View.VISIBLE);
                } else {
                    alertImage.setVisibility(View.INVISIBLE);
                }
            }
                break;
            case REQUEST_FAIL: {
                // The alert image is left as it was in the fail and requesting states.
                status = SubwayApplication.getAppContext().getString(R.string.unavailable);
            }
                break;
            case REQUESTING: {
                status = SubwayApplication.getAppContext().getString(R.string.request_updating);
            }
                break;
            default:
                break;
        }

        // Only the success branch can leave status null, hiding the text when the line has no
        // entry.
        if (status != null) {
            lineStatus.setText(status);
            lineStatus.setVisibility(View.VISIBLE);
        } else {
            // hide if not used
            lineStatus.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Scans the array in order and returns the first "status" whose "id" equals the given id
     * ignoring case; entries that fail to parse are skipped, and a null array gives null.
     */
    private String findStatus(String statusId) {

        String message = null;

        if (statuses == null) return message;

        for (int i = 0; i < statuses.length(); i++) {
            try {
                JSONObject object = statuses.getJSONObject(i);
                if (object.getString("id").equalsIgnoreCase(statusId)) {
                    message = object.getString("status");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Chooses which branch getView uses for every row's status text.
     */
    public void setRequestState(HttpRequest.RequestState requestState) {
        this.requestState = requestState;
    }
}
