/*
 * Wraps a LocationListAdapter and inserts a header row before each non-empty group of its flat
 * list. The inner adapter reports its group sizes through onSectionCountsChanged, which records
 * header list positions in a SparseArray keyed by position. Every other call translates a list
 * position into the inner data position by subtracting the headers at or before it, then delegates
 * creation, binding, view type and id to the inner adapter. Header rows use view type 0, and inner
 * view types are shifted up by one so the two never coincide.
 */
package uk.co.teldera.isubway.search;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import uk.co.teldera.newyorksub.R;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LocationListAdapter.SectionCountListener {

    private LocationListAdapter adapter;
    private SparseArray<Section> sections = new SparseArray<>();

    private int headerLayoutId;
    private int headerTextId;

    /**
     * Updated only by the data observer; while it is false, the list reports no rows, headers
     * included.
     */
    private boolean hasItems = true;

    private final Context context;

    public SectionedAdapter(Context ctx, int headerLayoutId, int headerTextId, LocationListAdapter adapter) {

        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTextId;
        this.adapter = adapter;
        this.context = ctx;

        // Registers as the inner adapter's count listener, replacing any previous one, so the
        // inner adapter's setters drive the header layout.
        adapter.setCountListener(this);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = adapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = adapter.getItemCount() > 0;
                // Data positions do not match list positions while headers are shown.
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeChanged(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = adapter.getItemCount() > 0;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = adapter.getItemCount() > 0;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            }
        });
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView, int headerTextId) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(headerTextId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 is a header; any other type is shifted back down before the inner adapter
        // sees it.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(this.headerLayoutId, parent, false);
            return new HeaderViewHolder(view, this.headerTextId);
        } else {
            return adapter.inflateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // sections.get(position) is non-null in the header branch because isHeaderPosition has
        // just checked it.
        if (isHeaderPosition(position)) {
            ((HeaderViewHolder) holder).titleView.setText(sections.get(position).title);
        } else {
            adapter.bindSearchViewHolder((LocationListAdapter.SearchViewHolder) holder, toDataPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : adapter.getItemViewType(toDataPosition(position)) + 1;
    }

    @Override
    public void onSectionCountsChanged(int mine, int nearby, int recent, int search) {
        // Headers are rebuilt from the counts alone. With mine 2, nearby 3, recent 0 and search 4,
        // headers sit at 0, 3 and 7; my places occupy 1–2, nearby 4–6 and search results 8–11, for
        // 12 rows.
        this.sections.clear();

        // Each header's position includes the headers placed before it
        int offset = 0;

        if (mine > 0) {
            Section section = new Section(offset, context.getString(R.string.my_places));
            this.sections.put(section.position, section);
            offset++;
        }

        if (nearby > 0) {
            Section section = new Section(mine + offset, context.getString(R.string.nearby));
            this.sections.put(section.position, section);
            offset++;
        }

        if (recent > 0) {
            Section section = new Section(mine + nearby + offset, context.getString(R.string.recents));
            this.sections.put(section.position, section);
            offset++;
        }

        // The untitled header before search results is added only when an earlier group exists, so
        // a list of search results alone has no header.
        if (recent > 0 || nearby > 0 || mine > 0) {
            if (search > 0) {
                Section section = new Section(recent + nearby + mine + offset, "");
                this.sections.put(section.position, section);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * SparseArray keeps its keys in ascending order, so the loop can stop at the first header past
     * this position. With headers at 0, 3 and 7, list position 5 has two headers before it and
     * maps to data position 3.
     */
    private int toDataPosition(int position) {
        if (isHeaderPosition(position)) {
            return RecyclerView.NO_POSITION;
        }

        // Skip every header at or before this position
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= position) {
                offset--;
            } else {
                break;
            }
        }

        return position + offset;
    }

    private boolean isHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index in the sparse array.
        return isHeaderPosition(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : adapter.getItemId(toDataPosition(position))
                ;
    }

    @Override
    public int getItemCount() {
        // Total rows are the inner rows plus one per header.
        return hasItems ? (adapter.getItemCount() + sections.size()) : 0;
    }

    public static class Section {
        /**
         * List position of the header, counting the headers placed before it.
         */
        int
                position
                ;

        CharSequence
                title
                ;

        public Section(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
    }
}
