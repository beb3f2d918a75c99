/*
 * Drives a RecyclerView that shows a user's places and saved routes as one flat list of mixed
 * objects. rebuildItems lays out headers, home and work rows and route pairs from the favourites
 * list and the FavouriteLocationManager, then refreshes the view. getItemViewType picks a row type
 * from each object's class, and onCreateViewHolder and onBindViewHolder turn that type into a
 * holder and fill it. Taps go to the FavouritesListener. A long press on a route opens a dialog
 * whose confirm button deletes the route through FavouriteManager and rebuilds the list.
 */
package uk.co.teldera.isubway.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.common.IconLabel;
import uk.co.teldera.isubway.model.common.LocationPair;
import uk.co.teldera.newyorksub.R;

public class FavouritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row taps. onLocationSelected gets a saved home or work location plus the flag
     * worked out in onBindViewHolder. onPlaceSelected gets an add-home or add-work placeholder.
     * onItemRemoved fires after a confirmed route removal.
     */
    public interface FavouritesListener {
        void onLocationSelected(SearchableLocation location, boolean tapAndHold);
        void onPlaceSelected(IconLabel location);
        void onFavouriteSelected(LocationPair locationPair);
        void onItemRemoved();
    }

    private FavouritesListener listener;
    private final Context context;

    public FavouritesAdapter(Context context, FavouritesListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * favourites holds only the saved routes, in display order. items is the flattened list the
     * view actually shows, rebuilt from favourites and the place managers, and it mixes
     * HeaderItem, IconLabel, location and LocationPair objects.
     */
    private ArrayList<LocationPair> favourites = new ArrayList<>();
    private ArrayList<Object> items = new ArrayList<>();

    /**
     * Only copies the routes into favourites; nothing on screen changes until rebuildItems is
     * called.
     */
    public void replaceFavourites(ArrayList<LocationPair> items) {
        favourites.clear();
        favourites.addAll(items);
    }

    /**
     * In a supported city the order is: places header, home row, work row, routes header, then the
     * routes. The home and work rows are an "add" IconLabel when that location is unset. For
     * example, with no home, a saved work location and two routes, items becomes header,
     * IconLabel, work location, header, route, route, which is six rows.
     */
    public void rebuildItems() {
        items.clear();

        if (FavouriteManager.isSupportedCity) {
            items.add(new HeaderItem(context.getString(R.string.my_places)));
                
            if (FavouriteLocationManager.getHomeLocation() == null) {
                items.add(new IconLabel(context.getDrawable(R.drawable.home), context.getString(R.string.home_add)));
            } else {
                items.add(FavouriteLocationManager.getHomeLocation());
            }

            if (FavouriteLocationManager.getWorkLocation() == null) {
                items.add(new IconLabel(context.getDrawable(R.drawable.work), context.getString(R.string.work_add)));
            } else {
                items.add(FavouriteLocationManager.getWorkLocation());
            }
        }
            
        if (FavouriteManager.isSupportedCity) {
            items.add(new HeaderItem(context.getString(R.string.favourite_routes)));
        }
        // An empty route list in a supported city gets one LocationPair with both ends null as a
        // "no favourites" row. In an unsupported city no headers or placeholders are added, so an
        // empty favourites list leaves items empty.
        if (favourites.isEmpty() && FavouriteManager.isSupportedCity) {
            items.add(new LocationPair(null, null));
        } else {
            items.addAll(favourites);
        }

        // Redraws every row, because the whole list was replaced.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ignores positions outside items, so a bind against a stale position cannot throw.
        if (position < 0 || position >= items.size()) {
            return;
        }

        if(holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                HeaderItem headerItem = (HeaderItem) items.get(position);
                headerViewHolder.titleView.setText(headerItem.label);
                // Replaces the black text colour set in the HeaderViewHolder constructor.
                headerViewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_on_background_colour));
        } else if (holder instanceof FavouriteViewHolder) {
            FavouriteViewHolder favouriteHolder = (FavouriteViewHolder) holder;
            LocationPair locationPair = (LocationPair) items.get(position);

            if (locationPair != null) {
                // For the placeholder row, the listeners are cleared because a recycled holder may
                // still carry those of a real route, and the icon is hidden.
                if (locationPair.from == null && locationPair.to == null) {
                    favouriteHolder.description.setText(context.getString(R.string.no_favourites));

                    favouriteHolder.itemView.setOnLongClickListener(null);
                    favouriteHolder.itemView.setOnClickListener(null);

                    favouriteHolder.icon.setVisibility(View.GONE);

                    return;
                }

                String from = locationPair.getFrom().getTitle();
                String to = locationPair.getTo().getTitle();

                favouriteHolder.description.setText(String.format(Locale.getDefault(), "%s %s %s", from, context.getString(R.string.favourite_route_text), to));
                favouriteHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.favourite_filled));
                // Makes the icon visible again, since a recycled holder may come from a
                // placeholder row that hid it.
                favouriteHolder.icon.setVisibility(View.VISIBLE);

                favouriteHolder.itemView.setOnClickListener((view) -> onFavouriteClick(locationPair, view));
                // The adapter position captured at bind time is what the removal dialog later
                // passes to removeFavourite.
                favouriteHolder.itemView.setOnLongClickListener((view) -> onFavouriteLongClick(position, view));
            }
        } else if (holder instanceof LocationViewHolder) {
            LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
            SearchableLocation location = (SearchableLocation) items.get(position);

            if (location != null) {
                locationViewHolder.description.setText(location.getTitle());

                // A location whose tag is neither home nor work keeps whatever icon the row
                // already shows.
                if (location.getLocationTag().equalsIgnoreCase("home")) {
                    locationViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.home));
                } else if (location.getLocationTag().equalsIgnoreCase("work")) {
                    locationViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.work));
                }
        
                // True when the row currently shows the home icon
                boolean shouldAllowRemove = locationViewHolder.icon.getDrawable().getConstantState().equals(context.getDrawable(R.drawable.home).getConstantState());

                // The home-icon check above is passed as the listener's second argument.
                locationViewHolder.itemView.setOnClickListener((view) -> onLocationClick(location, shouldAllowRemove, view));
            }
        } else if (holder instanceof PlaceViewHolder) {
            PlaceViewHolder placeViewHolder = (PlaceViewHolder) holder;
            IconLabel iconLabel = (IconLabel) items.get(position);

            if (iconLabel != null) {
                placeViewHolder.description.setText(iconLabel.label);
                placeViewHolder.icon.setImageDrawable(iconLabel.icon);

                placeViewHolder.itemView.setOnClickListener((view) -> onPlaceClick(iconLabel, view));
            }
        }
    }

    private void onFavouriteClick(LocationPair pair, View view) {
        listener.onFavouriteSelected(pair);
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private boolean onFavouriteLongClick(int position, View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.menu_remove_favourite))
            .setPositiveButton(context.getString(R.string.remove), (d, which) -> onRemoveConfirmed(position, d, which))
            .setNegativeButton(context.getString(R.string.cancel), (d, which) -> onCancelClicked(d, which));

        dialog.create().show();

        return true;
    }

    private static void onCancelClicked(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Removes the route and rebuilds the list first, then notifies the listener, then closes the
     * dialog.
     */
    private void onRemoveConfirmed(int position, DialogInterface d, int which) {
        removeFavourite(position);

        listener.onItemRemoved();

        d.dismiss();
    }

    private void onLocationClick(SearchableLocation location, boolean requiresHold, View view) {
        listener.onLocationSelected(location, requiresHold);
    }

    private void onPlaceClick(IconLabel place, View view) {
        listener.onPlaceSelected(place);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The route, location and place rows share one layout and differ only in holder class. Any
        // other type, including the header's 10000, gets the header layout.
        if (viewType == 10111) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_row_layout, parent, false);
            return new FavouriteViewHolder(view);
        } else if (viewType == 10222) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_row_layout, parent, false);
            return new LocationViewHolder(view);
        } else if (viewType == 10333) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_row_layout, parent, false);
            return new PlaceViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_results_header, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a header, route pair or icon label gets 10222, and onBindViewHolder
        // casts it to SearchableLocation.
        if (items.get(position) instanceof HeaderItem) {
            return 10000; // Header
        } else if (items.get(position) instanceof LocationPair) {
            return 10111;
        } else if (items.get(position) instanceof IconLabel) {
            return 10333;
        } else {
            return 10222;
        }
    }

    /**
     * In a supported city, adapter positions 0 to 3 are the headers and place rows, so position 4
     * maps to favourites index 0 and position 5 to index 1. In an unsupported city, positions map
     * directly.
     */
    public void removeFavourite(int uiIndex) {
        if (FavouriteManager.isSupportedCity) uiIndex -= 4; // Skip the two headers and the home and work rows

        if (uiIndex < 0 || uiIndex > favourites.size() || favourites.size() == 0) return;

        LocationPair pair = favourites.get(uiIndex);

        // Deletes the route from the persistent FavouriteManager store as well as the local copy;
        // rebuildItems then re-lays out every row, placeholders included.
        FavouriteManager.removeFavourite(pair.getFrom(), pair.getTo());
        favourites.remove(uiIndex);

        notifyItemRemoved(uiIndex);
        rebuildItems();
    }

    public class FavouriteViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView description;

        FavouriteViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.favourite_row_image);
            description = view.findViewById(R.id.favourite_description);
        }
    }

    class LocationViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView description;

        LocationViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.favourite_row_image);
            description = view.findViewById(R.id.favourite_description);
        }
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView description;

        PlaceViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.favourite_row_image);
            description = view.findViewById(R.id.favourite_description);
        }
    }

    /**
     * The row background is made transparent and the title starts black, though binding then sets
     * the themed text colour.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            this.titleView = itemView.findViewById(R.id.title);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    /**
     * Marks a section title in items so getItemViewType can tell it apart from data rows.
     */
    public class HeaderItem {
        String label;
        HeaderItem(String label) {
            this.label = label;
        }
    }
}
