/*
 * Merges five groups of locations (my places, nearby, recent, points of interest and live search
 * results) into one flat list, and binds each entry to a row with a title, an optional subtitle
 * and up to four icons. Each setter replaces one group, rebuilds the flat list in a fixed order,
 * and then reports the group sizes to the section count listener. No RecyclerView notification is
 * sent from here, so the list on screen refreshes only through that listener; the sectioned
 * wrapper's listener calls notifyDataSetChanged. Rows are created and bound either directly or
 * through public methods that the wrapper calls with its own translated positions. A click hands
 * the location at that position to the click listener.
 */
package uk.co.teldera.isubway.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.model.LiveLocation;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.newyorksub.R;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.SearchViewHolder> {
    /**
     * Receives the location for a tapped row; when it is null, clicks do nothing.
     */
    private LocationClickListener clickListener;
    /**
     * Set by the sectioned wrapper, which is told the group sizes after every rebuild so it can
     * place headers.
     */
    private SectionCountListener countListener;

    /**
     * Flattened rows in the order my places, nearby, recent, points of interest, live results.
     * Bound positions index into this list, and notifyListChanged rebuilds it wholesale.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Chooses which network graph DataManager returns when a station row looks up its lift,
     * step-free, night and tram flags.
     */
    private int networkId = 0;

    private final Context context;

    /**
     * The adapter owns these lists: setters copy entries into them rather than keeping the
     * caller's list.
     */
    private List<SearchableLocation> nearbyLocations = new ArrayList<>();
    private List<SearchableLocation> recentLocations = new ArrayList<>();
    private List<LiveLocation> liveLocations = new ArrayList<>();
    private List<SearchableLocation> myPlaces = new ArrayList<>();
    private List<SearchableLocation> poiLocations = new ArrayList<>();

    public LocationListAdapter(Context ctx, int networkId, LocationClickListener clickListener) {
        this.context = ctx;
        this.networkId = networkId;
        this.clickListener = clickListener;
    }

    /**
     * A null argument throws from addAll after the old entries have already been cleared; the same
     * holds for the other setters.
     */
    public void setNearbyLocations(ArrayList<SearchableLocation> locations) {
        this.nearbyLocations.clear();
        this.nearbyLocations.addAll(locations);

        notifyListChanged();
    }

    public void setRecentLocations(ArrayList<SearchableLocation> locations) {
        this.recentLocations.clear();
        this.recentLocations.addAll(locations);

        notifyListChanged();
    }

    public void setLiveLocations(ArrayList<LiveLocation> locations) {
        this.liveLocations.clear();
        this.liveLocations.addAll(locations);

        notifyListChanged();
    }

    public void setMyPlaces(ArrayList<SearchableLocation> locations) {
        this.myPlaces.clear();
        this.myPlaces.addAll(locations);

        notifyListChanged();
    }

    public void setPoiLocations(ArrayList<SearchableLocation> locations) {
        this.poiLocations.clear();
        this.poiLocations.addAll(locations);

        notifyListChanged();
    }

    /**
     * Rebuilds items from scratch, so the row order depends only on the current contents of the
     * five groups. Points of interest and live results are summed into the fourth count, which the
     * sectioned wrapper treats as one trailing group.
     */
    private void notifyListChanged() {
        items.clear();

        items.addAll(myPlaces);
        items.addAll(nearbyLocations);
        items.addAll(recentLocations);
        items.addAll(poiLocations);
        items.addAll(liveLocations);

        if (countListener != null) {
            countListener.onSectionCountsChanged(myPlaces.size(), nearbyLocations.size(), recentLocations.size(), poiLocations.size() + liveLocations.size());
        }
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    void setCountListener(SectionCountListener listener) {
        this.countListener = listener;
    }

    public interface LocationClickListener {
        void onLocationClicked(SearchableLocation location);
    }

    public interface SectionCountListener {
        void onSectionCountsChanged(int mine, int nearby, int recent, int search);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Public so the sectioned wrapper can build rows itself. viewType is not used, because every
     * row inflates the same layout.
     */
    public SearchViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.station_search_list_item, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        this.bindSearchViewHolder(holder, position);
    }

    /**
     * Public for the same reason. The position must be an index into items, not a list position
     * that counts header rows.
     */
    public void bindSearchViewHolder(SearchViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // An out-of-range position leaves the recycled holder showing whatever it last displayed.
        if (items.size() <= position) {
            return;
        }

        // Each filter multiplies and adds the same colour, which tints an icon solid black or
        // solid white.
        LightingColorFilter colorFilterDark = new LightingColorFilter(ContextCompat.getColor(context, R.color.black), ContextCompat.getColor(context, R.color.black));
        LightingColorFilter colorFilterLight = new LightingColorFilter(ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.white));

        // The cast assumes that every entry in items, including live results, is a
        // SearchableLocation.
        SearchableLocation location = (SearchableLocation) items.get(position);
        holder.titleView.setText(location.getTitle());

        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_on_background_colour));
        holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.text_on_background_colour));

        // Holders are recycled, so the subtitle and the second to fourth icons are hidden first
        // and shown again only by the branches that need them. The first icon is not reset here,
        // so each branch sets it itself.
        holder.subtitleView.setVisibility(View.GONE);
        holder.secondIcon.setVisibility(View.GONE);
        holder.thirdIcon.setVisibility(View.GONE);
        holder.fourthIcon.setVisibility(View.GONE);

        // A non-null tag takes precedence over the type, so a tagged location never reaches the
        // type branches below; for example, a tagged station gets no accessibility icons. Tag
        // comparisons are case-sensitive, and a tag other than the three checked strings leaves
        // the first icon untouched.
        if (location.getLocationTag() != null) {
            if (location.getLocationTag().equals("home")) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.home);
                icon.setColorFilter(colorFilterDark);

                if ("newyork".equalsIgnoreCase("newyork")) {
                    icon.setColorFilter(colorFilterLight);
                }

                holder.firstIcon.setImageDrawable(icon);
                holder.firstIcon.setVisibility(View.VISIBLE);
            }

            if (location.getLocationTag().equals("work")) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.work);
                icon.setColorFilter(colorFilterDark);

                if ("newyork".equalsIgnoreCase("newyork")) {
                    icon.setColorFilter(colorFilterLight);
                }

                holder.firstIcon.setImageDrawable(icon);
                holder.firstIcon.setVisibility(View.VISIBLE);
            }

            if (location.getLocationTag().equals("CurrentLocation")) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_geolocate);
                icon.setColorFilter(colorFilterDark);

                if ("newyork".equalsIgnoreCase("newyork")) {
                    icon.setColorFilter(colorFilterLight);
                }

                holder.firstIcon.setImageDrawable(icon);
                holder.firstIcon.setVisibility(View.VISIBLE);

                if ("newyork".equalsIgnoreCase("newyork")) {
                    icon.setColorFilter(colorFilterLight);
                }
            }
        } else if (location.getType() == SearchableLocation.Type.LOCAL_SEARCH_POI || location.getType() == SearchableLocation.Type.LIVE_LOCATION) {

            // Local-search points of interest and live results always make the subtitle view
            // visible, even when the subtitle text is null.
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(location.getSubtitle());

            Drawable icon = ContextCompat.getDrawable(context, R.drawable.mode_livesearch);
            icon.setColorFilter(colorFilterDark);

            if ("newyork".equalsIgnoreCase("newyork")) {
                icon.setColorFilter(colorFilterLight);
            }

            holder.firstIcon.setImageDrawable(icon);
            holder.firstIcon.setVisibility(View.VISIBLE);
        } else if (location.getType() == SearchableLocation.Type.STATION) {
            // For stations, the first icon appears only when the graph reports a lift for this
            // station id; otherwise it is hidden.
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.mode_tube);

            if (DataManager.getGraph(networkId).hasLift(location.getId())) {
                icon.setColorFilter(colorFilterDark);
                if ("newyork".equalsIgnoreCase("newyork")) {
                    icon.setColorFilter(colorFilterLight);
                }
                holder.firstIcon.setImageDrawable(icon);
                holder.firstIcon.setVisibility(View.VISIBLE);
            } else {
                holder.firstIcon.setVisibility(View.GONE);
            }

            // Unlike search results, a station shows its subtitle only when one is present.
            if (location.getSubtitle() != null) {
                holder.subtitleView.setText(location.getSubtitle());
                holder.subtitleView.setVisibility(View.VISIBLE);
            }

            int stationId = location.getId();

            // The second icon marks step-free access, the third night service and the fourth tram.
            // Each check fetches the graph again, and the result of findStationById is
            // dereferenced directly, so the id must exist in this network's graph.
            if (DataManager.getGraph(networkId).hasStepFree(stationId)) {
                Drawable iconr = ContextCompat.getDrawable(context, R.drawable.mode_rail);
                iconr.setColorFilter(colorFilterDark);
                if ("newyork".equalsIgnoreCase("newyork")) {
                    iconr.setColorFilter(colorFilterLight);
                }
                holder.secondIcon.setImageDrawable(iconr);
                holder.secondIcon.setVisibility(View.VISIBLE);
            } else {
                holder.secondIcon.setVisibility(View.GONE);
            }

            if (DataManager.getGraph(networkId).findStationById(stationId).hasNightService) {
                Drawable iconNight = ContextCompat.getDrawable(context, R.drawable.mode_night);
                iconNight.setColorFilter(colorFilterDark);

                if ("newyork".equalsIgnoreCase("newyork")) {
                    iconNight.setColorFilter(colorFilterLight);
                }

                holder.thirdIcon.setImageDrawable(iconNight);
                holder.thirdIcon.setVisibility(View.VISIBLE);

            } else {
                holder.thirdIcon.setVisibility(View.GONE);
            }

            if (DataManager.getGraph(networkId).findStationById(stationId).hasTram) {
                Drawable iconTram = ContextCompat.getDrawable(context, R.drawable.tram);
                iconTram.setColorFilter(colorFilterDark);

                holder.fourthIcon.setImageDrawable(iconTram);
                holder.fourthIcon.setVisibility(View.VISIBLE);
            } else {
                holder.fourthIcon.setVisibility(View.GONE);
            }

        } else if (location.getType() == SearchableLocation.Type.POI) {
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.mode_poi);
            icon.setColorFilter(colorFilterDark);

            if ("newyork".equalsIgnoreCase("newyork")) {
                icon.setColorFilter(colorFilterLight);
            }

            holder.firstIcon.setImageDrawable(icon);
            holder.firstIcon.setVisibility(View.VISIBLE);
        } else if (location.getType() == SearchableLocation.Type.CURRENT_LOCATION) {
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_geolocate);
            icon.setColorFilter(colorFilterDark);

            if ("newyork".equalsIgnoreCase("newyork")) {
                icon.setColorFilter(colorFilterLight);
            }

            holder.firstIcon.setImageDrawable(icon);
            holder.firstIcon.setVisibility(View.VISIBLE);

            if ("newyork".equalsIgnoreCase("newyork")) {
                icon.setColorFilter(colorFilterLight);
            }
        } else if (location.getType() == SearchableLocation.Type.USER_LOGIN) {
            // USER_LOGIN rows show only the title.
            holder.firstIcon.setVisibility(View.GONE);
        }

        // The lambda captures the data position at bind time; rebinding after a list change
        // installs a new listener with the new position.
        holder.layout.setOnClickListener((view) -> onItemClicked(position, view));
    }

    /**
     * Looks the position up again at click time, so a click after the list has shrunk passes null
     * to the listener.
     */
    private void onItemClicked(@SuppressLint("RecyclerView") int position, View v) {
        if (clickListener != null) {
            clickListener.onLocationClicked(getLocationAt(position));
        }
    }

    /**
     * Returns null rather than throwing when the position is past the end; a negative position
     * still throws from get.
     */
    private SearchableLocation getLocationAt(int position) {
        if (items.size() > position) {
            return (SearchableLocation) items.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's views once at inflation, so binding does not search the view hierarchy
     * again.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;
        final ImageView firstIcon;
        final ImageView secondIcon;
        final ImageView thirdIcon;
        final ImageView fourthIcon;
        /**
         * Container for the whole row; the click listener is attached here.
         */
        final RelativeLayout layout;

        SearchViewHolder(View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.searchListTitle);
            this.subtitleView = itemView.findViewById(R.id.searchListSubtitle);
            this.firstIcon = itemView.findViewById(R.id.searchListFirstIcon);
            this.secondIcon = itemView.findViewById(R.id.searchListSecondIcon);
            this.thirdIcon = itemView.findViewById(R.id.searchListThirdIcon);
            this.fourthIcon = itemView.findViewById(R.id.searchListFourthIcon);
            this.layout = itemView.findViewById(R.id.search_list_layout);
        }
    }
}
