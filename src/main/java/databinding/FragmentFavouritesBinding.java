/*
 * Holds the layout's views as final fields, filled only through the constructor. It does no lookup
 * itself; whoever builds it finds each view and passes it in.
 */
package databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * The views of R.layout.favourite_routes_layout that FavouriteRoutesFragment uses.
 */
public final class FragmentFavouritesBinding {

    /**
     * Root of the layout, the view that holds the rest.
     */
    public final RelativeLayout rootView;
    /**
     * The list that shows the favourite routes.
     */
    public final RecyclerView favouriteRoutesList;
    /**
     * Two separate add-route buttons, one of them named for the empty view.
     */
    public final MaterialButton favouritesAddRoute;
    public final MaterialButton favouritesEmptyAddRoute;
    public final MaterialCardView favouritesEmptyView;
    public final MaterialButton favouritesHomeChangeButton;
    public final ImageView favouritesHomeImage;
    /**
     * Home card views: the card, its image, title and status texts, and its change button.
     */
    public final MaterialCardView favouritesHomeLayout;
    public final TextView favouritesHomeStatus;
    public final TextView favouritesHomeTitle;
    public final NestedScrollView favouritesScrollview;
    public final MaterialButton favouritesWorkChangeButton;
    public final ImageView favouritesWorkImage;
    /**
     * Work card views, the same set as the home card.
     */
    public final MaterialCardView favouritesWorkLayout;
    public final TextView favouritesWorkStatus;
    public final TextView favouritesWorkTitle;
    /**
     * The toolbar's done, drawer and edit buttons are LinearLayouts, not buttons.
     */
    public final LinearLayout toolbarFavouritesDoneButton;
    public final LinearLayout toolbarFavouritesDrawerButton;
    public final LinearLayout toolbarFavouritesEditButton;

    /**
     * Arguments are assigned one to one in field order. Several share a type (four
     * MaterialButtons, three MaterialCardViews, four TextViews), so two of the same type swapped
     * by the caller still compile but bind the wrong view.
     */
    public FragmentFavouritesBinding(RelativeLayout rootView, RecyclerView favouriteRoutesList, MaterialButton favouritesAddRoute,
                                     MaterialButton favouritesEmptyAddRoute, MaterialCardView favouritesEmptyView, MaterialButton favouritesHomeChangeButton,
                                     ImageView favouritesHomeImage, MaterialCardView favouritesHomeLayout, TextView favouritesHomeStatus,
                                     TextView favouritesHomeTitle, NestedScrollView favouritesScrollview, MaterialButton favouritesWorkChangeButton,
                                     ImageView favouritesWorkImage, MaterialCardView favouritesWorkLayout, TextView favouritesWorkStatus,
                                     TextView favouritesWorkTitle, LinearLayout toolbarFavouritesDoneButton, LinearLayout toolbarFavouritesDrawerButton,
                                     LinearLayout toolbarFavouritesEditButton) {
        this.rootView = rootView;
        this.favouriteRoutesList = favouriteRoutesList;
        this.favouritesAddRoute = favouritesAddRoute;
        this.favouritesEmptyAddRoute = favouritesEmptyAddRoute;
        this.favouritesEmptyView = favouritesEmptyView;
        this.favouritesHomeChangeButton = favouritesHomeChangeButton;
        this.favouritesHomeImage = favouritesHomeImage;
        this.favouritesHomeLayout = favouritesHomeLayout;
        this.favouritesHomeStatus = favouritesHomeStatus;
        this.favouritesHomeTitle = favouritesHomeTitle;
        this.favouritesScrollview = favouritesScrollview;
        this.favouritesWorkChangeButton = favouritesWorkChangeButton;
        this.favouritesWorkImage = favouritesWorkImage;
        this.favouritesWorkLayout = favouritesWorkLayout;
        this.favouritesWorkStatus = favouritesWorkStatus;
        this.favouritesWorkTitle = favouritesWorkTitle;
        this.toolbarFavouritesDoneButton = toolbarFavouritesDoneButton;
        this.toolbarFavouritesDrawerButton = toolbarFavouritesDrawerButton;
        this.toolbarFavouritesEditButton = toolbarFavouritesEditButton;
    }
}
