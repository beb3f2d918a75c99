/*
 * Lets favourite routes be dragged up and down with no swiping. Each step of a drag swaps two
 * entries in the fragment's adapter list and tells the adapter.
 */
package common;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import uk.co.teldera.isubway.ui.FavouriteRoutesFragment;

/**
 * Drags favourite routes up and down the list.
 */
public class RouteTouchCallback extends ItemTouchHelper.SimpleCallback {

    private final FavouriteRoutesFragment fragment;

    public RouteTouchCallback(FavouriteRoutesFragment fragment) {
        // Swipe directions are 0, so onSwiped is never called.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.fragment = fragment;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // The list is swapped before notifyItemMoved so the data and the display change together;
        // onMove is called at each position passed, so a long drag is a chain of swaps.
        Collections.swap(fragment.routesAdapter.routes, from, to);
        fragment.routesAdapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
