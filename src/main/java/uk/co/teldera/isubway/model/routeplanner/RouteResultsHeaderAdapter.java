/*
 * Wraps a route results adapter and splices section header rows (live, alternatives, labs) into
 * its list. The wrapped adapter reports section sizes through onSummaryChanged, which rebuilds a
 * map of header positions in the combined list. Every other callback turns a combined position
 * into a wrapped one by subtracting the headers before it. A data observer mirrors the wrapped
 * adapter's changes, and the labs header carries a switch that saves a preference and notifies a
 * ModeChangeListener.
 */
package uk.co.teldera.isubway.model.routeplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import uk.co.teldera.newyorksub.R;

public class RouteResultsHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RoutePlannerAdapter2.SummaryListener {

    private RoutePlannerAdapter2 resultsAdapter;
    /**
     * Keyed by position in the combined list. SparseArray keeps keys sorted ascending, which lets
     * toAdapterPosition stop at the first larger key.
     */
    private SparseArray<HeaderItem> headers = new SparseArray<>();
    /**
     * When false, getItemCount returns 0, so the headers disappear along with the rows.
     */
    private boolean hasItems = true;
    private final Context context;
    private ModeChangeListener modeChangeListener;

    public interface ModeChangeListener {
        void onModeChanged();
    }

    public RouteResultsHeaderAdapter(Context context, RoutePlannerAdapter2 adapter, ModeChangeListener modeChangeListener) {
        this.resultsAdapter = adapter;
        this.context = context;
        // Registering here lets the wrapped adapter push section sizes; no header exists until the
        // first onSummaryChanged call.
        this.resultsAdapter.setSummaryListener(this);
        this.modeChangeListener = modeChangeListener;

        this.resultsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Recomputed on every change so that an empty result set also hides the headers.
                hasItems = resultsAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = resultsAdapter.getItemCount() > 0;
                // With headers present, wrapped positions no longer match combined ones, so a full
                // refresh replaces a range notice that would point at the wrong rows. Without
                // headers the positions coincide and the range can be passed through.
                if (headers.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeChanged(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = resultsAdapter.getItemCount() > 0;
                if (headers.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = resultsAdapter.getItemCount() > 0;
                if (headers.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // View type 0 is reserved for headers; a wrapped row reporting type 0 would be inflated as
        // a header.
        if (viewType == 0) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.route_results_header, parent, false);

            return new HeaderViewHolder(view);
        }

        return resultsAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            HeaderViewHolder itemViewHolder = (HeaderViewHolder) holder;
            itemViewHolder.titleView.setText(headers.get(position).title);
            // The labs header is recognised by comparing its title, case-insensitively, with the
            // labs title string; it alone shows the subtitle, image and switch.
            if (headers.get(position).title != null && headers.get(position).title.toString().equalsIgnoreCase(context.getString(R.string.melvovio_labs_title))) {
                itemViewHolder.subtitleView.setText(context.getString(R.string.melvovio_labs_subtitle));
                itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                itemViewHolder.labsImage.setVisibility(View.VISIBLE);
                itemViewHolder.labsSwitch.setVisibility(View.VISIBLE);

                if ("newyork".equalsIgnoreCase("boston")) {
                    itemViewHolder.labsSwitch.setVisibility(View.GONE);
                }
            } else {
                // Holders are recycled, so this branch hides the labs views a previously bound
                // labs header may have made visible.
                ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(itemViewHolder.titleView.getLayoutParams());
                margins.setMargins(0, (int)context.getResources().getDimension(R.dimen.journey_leg_header_margin), 0, 0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margins);
                itemViewHolder.titleView.setLayoutParams(params);

                itemViewHolder.subtitleView.setVisibility(View.GONE);
                itemViewHolder.labsImage.setVisibility(View.GONE);
                itemViewHolder.labsSwitch.setVisibility(View.GONE);
            }
        } else {
            // Wrapped rows are bound at their translated position, never the combined one.
            resultsAdapter.onBindViewHolder(holder, toAdapterPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position)
                ? 0
                : resultsAdapter.getItemViewType(toAdapterPosition(position));
    }

    @Override
    public void onSummaryChanged(int offset, boolean showLive, int liveOffset, boolean showLabs, int labsOffset, boolean showAlternatives, int alternativesOffset) {
        // Cleared first so headers from an earlier summary cannot survive into the new layout.
        headers.clear();
        int offsetCount = 0;

        // A section gets a header only when it is shown and has at least one row.
        if (liveOffset > 0 && showLive) {
            String liveResultsTitle = context.getString(R.string.route_summary_live_results);
            String title = !"newyork".equalsIgnoreCase("tubemap") ? context.getString(R.string.realtime_results) : liveResultsTitle;
            HeaderItem item = new HeaderItem(offset + 0, title);

            headers.put(item.position, item);

            // Counts headers already placed, since each one pushes later positions down by one.
            offsetCount++;
        }

        if (alternativesOffset > 0 && showAlternatives) {
            HeaderItem item = new HeaderItem(offset + liveOffset + offsetCount, context.getString(R.string.route_summary_alternatives_title));
            headers.put(item.position, item);

            offsetCount++;
        }

        if (labsOffset > 0 && showLabs) {
            HeaderItem item = new HeaderItem(offset + liveOffset + alternativesOffset + offsetCount, context.getString(R.string.melvovio_labs_title));
            headers.put(item.position, item);
        }

        // Every position may have moved, so only a full refresh is consistent.
        notifyDataSetChanged();
    }

    // Maps a list position to the wrapped adapter's position by skipping the headers at or before it.
    private int toAdapterPosition(int holderPosition) {
        // A header has no row in the wrapped adapter.
        if (isHeaderPosition(holderPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        // With headers at 1, 5 and 8, position 6 passes two headers, so the offset becomes -2 and
        // the wrapped position is 4.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.valueAt(i).position > holderPosition) {
                break;
            }

            offset--;
        }

        return holderPosition + offset;
    }

    private boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index (2147483647, 2147483646,
        // and so on), which must stay clear of the wrapped adapter's ids.
        return isHeaderPosition(position)
                ? Integer.MAX_VALUE - headers.indexOfKey(position)
                : resultsAdapter.getItemId(toAdapterPosition(position));
    }

    @Override
    public int getItemCount() {
        // Each header adds one row to the wrapped adapter's count.
        return hasItems ? resultsAdapter.getItemCount() + headers.size() : 0;
    }

    /**
     * Pairs a combined-list position with the title shown there; the position doubles as the key
     * in the headers map.
     */
    public static class HeaderItem {
        int position;
        CharSequence title;

        public HeaderItem(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, subtitleView;
        ImageView labsImage;
        Switch labsSwitch;

        HeaderViewHolder(View itemView) {
            super(itemView);

            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

            titleView = (TextView) itemView.findViewById(R.id.title);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.text_on_background_colour));

            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            subtitleView.setTextColor(ContextCompat.getColor(context, R.color.text_on_background_colour));

            labsImage = (ImageView) itemView.findViewById(R.id.melvovio_labs_image);
            labsSwitch = (Switch) itemView.findViewById(R.id.melvovio_labs_switch);

            // The switch is set from the saved MultiModalEnabled flag, defaulting to false, before
            // its listener is attached, so restoring the state does not fire onModeToggled.
            SharedPreferences sharedPrefs = context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE);
            boolean multiModal = sharedPrefs.getBoolean("MultiModalEnabled", false);

            labsSwitch.setChecked(multiModal);

            labsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onModeToggled(buttonView, isChecked);
            });
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk later, so a
         * listener reading the flag sees the new value.
         */
        private void onModeToggled(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("MultiModalEnabled", isChecked);
            editor.apply();
            
            // The listener is optional; without one the preference is still saved.
            if (modeChangeListener != null) {
                modeChangeListener.onModeChanged();
            }
        }
    }
}
