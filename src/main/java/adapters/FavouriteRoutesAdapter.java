/*
 * Lists favourite routes in a RecyclerView, one row per route showing its origin and destination
 * titles and, once loaded, a status line under them. Tapping a row passes that route to the
 * RouteListener. loadRouteStatus fetches the origin station's status over HTTP, writes a readable
 * string into the route and refreshes that route's row. The routes list is public and read on
 * every bind and count, so any change to it must be followed by a matching notify call.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import common.StationStatusCallback;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.favourites.FavouriteRoute;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.viewmodel.FavouritesViewModel;
import uk.co.teldera.newyorksub.R;

/**
 * One row per favourite route. The owner keeps routes in step with the stored favourites.
 */
public class FavouriteRoutesAdapter extends RecyclerView.Adapter<FavouriteRoutesAdapter.RouteViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder, so callers that replace, reorder or edit
     * it must notify the adapter or rows and positions drift apart.
     */
    public ArrayList<FavouriteRoute> routes = new ArrayList<>();
    private final RouteListener listener;
    private final Context context;

    public FavouriteRoutesAdapter(RouteListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The status is the station status of the route's origin, so only routes starting at a station
     * get one.
     */
    public void loadRouteStatus(final Context context, RouteGraph graph, final FavouriteRoute route) {
        if (route.from.getType() != SearchableLocation.Type.STATION) {
            return;
        }
        // The station is looked up in the graph by the origin's id, and its code becomes the
        // "clusterid:" key of the "stationstatus" request.
        String url = BaseUrlHelper.buildUrl("stationstatus", "clusterid:" + graph.findStationById(route.from.getId()).code);
        new HttpRequest(new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, String response) {
                boolean good;
                try {
                    // Only GOOD becomes good service; ISSUE, CLOSED and any other value all become
                    // issues reported. On a parse failure the method returns before writing, so
                    // route.status and the row stay as they were.
                    good = StationStatusCallback.statusOf(response) == FavouritesViewModel.StationStatus.GOOD;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                route.status = context.getString(good ? R.string.good_service : R.string.issues_reported);
                // The position is looked up when the answer arrives, not when the request starts,
                // because the route may have been moved or removed in the meantime; -1 means it
                // has gone and no row is refreshed.
                int index = routes.indexOf(route);
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }

            @Override
            public void onError(HttpRequest request, Exception error) {
                // Only printed, so a route whose request fails keeps a null status and its row
                // shows no status line.
                error.printStackTrace();
            }
        }).execute(url);
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new RouteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        final FavouriteRoute route = routes.get(position);
        // For example, titles "A" and "B" give "A - B", with the status on a second line once it
        // is set.
        String text = route.from.getTitle() + " - " + route.to.getTitle();
        if (route.status != null) {
            text += "\n" + route.status;
        }
        holder.description.setText(text);
        // A new listener is set on every bind, so a recycled row always opens the route it
        // currently shows, not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showRouteResult(route);
            }
        });
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public static class RouteViewHolder extends RecyclerView.ViewHolder {
        TextView description;

        RouteViewHolder(View view) {
            super(view);
            // The TextView is found once per holder, so binding does not search the layout again.
            description = view.findViewById(R.id.favourite_description);
        }
    }
}
