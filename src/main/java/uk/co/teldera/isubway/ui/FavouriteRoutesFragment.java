package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.f1_2;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.i_2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.melvovio.advertising.BlendedInterstitialManager$InteractionType;

import java.util.ArrayList;

import l0.p_2;

import common.BaseFragment;
import common.FavouritesCallback;
import common.RouteTouchCallback;
import common.StationStatusCallback;

import uk.co.teldera.isubway.model.FavouriteRoutesStore;
import uk.co.teldera.isubway.model.FavouriteStations;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.favourites.FavouriteRoute;
import uk.co.teldera.isubway.utils.AppUtils;
import uk.co.teldera.isubway.viewmodel.FavouritesViewModel$StationStatus;
import uk.co.teldera.newyorksub.R;

import registry.LineIconRegistry;

import analytics.Analytics;

import ads.AdHelper;

import x.k_2;

import adapters.RouteListener;
import adapters.FavouriteRoutesAdapter;

import requests.DeparturesRequest;

import databinding.FragmentFavouritesBinding;

import viewmodels.FavouritesViewModel;
import viewmodels.HomeStationViewModel;
import viewmodels.RouteResultViewModel;

public class FavouriteRoutesFragment extends BaseFragment implements RouteListener {

    /* UI Items */
    public FragmentFavouritesBinding binding;
    public RecyclerView routesList;
    public FavouriteRoutesAdapter routesAdapter;
    public MaterialCardView homeCard, workCard;
    public ImageView homeImage, workImage;
    public TextView homeTitle, workTitle, homeStatus, workStatus;
    public MaterialButton homeChangeButton, workChangeButton;

    /* General */
    public FavouritesViewModel favouritesViewModel;
    public final d.b_2 searchLauncher = this.registerForActivityResult(new e.c_2(), new SearchResultCallback(this));
    public HomeStationViewModel locationViewModel;
    public int stationRequestCode = SOURCE_NONE;
    public ItemTouchHelper itemTouchHelper;

    public static final int SOURCE_NONE = 0;

    public enum StationType {
        HOME,
        WORK
    }

    public FavouriteRoutesFragment() {}

    /**
     * Source is stored in the arguments. onCreateView only acts on the value 1, and SOURCE_NONE is
     * 0.
     */
    public static FavouriteRoutesFragment newInstance(int source) {
        FavouriteRoutesFragment fragment = new FavouriteRoutesFragment();
        Bundle args = new Bundle();
        args.putInt("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    /* Lifecycle */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHomeActivity().setSelectedDrawerItem(R.id.drawer_favourites);

        locationViewModel = (HomeStationViewModel) new androidx.appcompat.app.f_2((f1_2) getActivity()).v(HomeStationViewModel.class);
        favouritesViewModel = (FavouritesViewModel) new androidx.appcompat.app.f_2((f1_2) getActivity()).v(FavouritesViewModel.class);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.favourite_routes_layout, container, false);

        /* Every view of the layout is required, a missing one ends in the exception below */
        int id;
        missingId:
        {
            // Each id is assigned before its lookup, so the exception at the end names the first
            // view that was not found.
            id = R.id.favourite_routes_list;
            RecyclerView favouriteRoutesList = (RecyclerView) kotlinx.coroutines.z_2.e(id, root);
            if (favouriteRoutesList == null) {
                break missingId;
            }
            id = R.id.favourites_add_route;
            MaterialButton favouritesAddRoute = (MaterialButton) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesAddRoute == null) {
                break missingId;
            }
            id = R.id.favourites_empty_add_route;
            MaterialButton favouritesEmptyAddRoute = (MaterialButton) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesEmptyAddRoute == null) {
                break missingId;
            }
            id = R.id.favourites_empty_image;
            // Views that are not kept are still looked up, so a layout without them fails here
            // too.
            if ((ImageView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.favourites_empty_text;
            if ((TextView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.favourites_empty_view;
            MaterialCardView favouritesEmptyView = (MaterialCardView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesEmptyView == null) {
                break missingId;
            }
            id = R.id.favourites_home_change_button;
            MaterialButton favouritesHomeChangeButton = (MaterialButton) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesHomeChangeButton == null) {
                break missingId;
            }
            id = R.id.favourites_home_image;
            ImageView favouritesHomeImage = (ImageView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesHomeImage == null) {
                break missingId;
            }
            id = R.id.favourites_home_layout;
            MaterialCardView favouritesHomeLayout = (MaterialCardView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesHomeLayout == null) {
                break missingId;
            }
            id = R.id.favourites_home_status;
            TextView favouritesHomeStatus = (TextView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesHomeStatus == null) {
                break missingId;
            }
            id = R.id.favourites_home_title;
            TextView favouritesHomeTitle = (TextView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesHomeTitle == null) {
                break missingId;
            }
            id = R.id.favourites_home_work_view;
            if ((LinearLayout) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.favourites_routes_title;
            if ((TextView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.favourites_scrollview;
            NestedScrollView favouritesScrollview = (NestedScrollView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesScrollview == null) {
                break missingId;
            }
            // The layout's root must be a RelativeLayout, or this cast throws.
            RelativeLayout rootView = (RelativeLayout) root;
            id = R.id.favourites_work_change_button;
            MaterialButton favouritesWorkChangeButton = (MaterialButton) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesWorkChangeButton == null) {
                break missingId;
            }
            id = R.id.favourites_work_image;
            ImageView favouritesWorkImage = (ImageView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesWorkImage == null) {
                break missingId;
            }
            id = R.id.favourites_work_layout;
            MaterialCardView favouritesWorkLayout = (MaterialCardView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesWorkLayout == null) {
                break missingId;
            }
            id = R.id.favourites_work_status;
            TextView favouritesWorkStatus = (TextView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesWorkStatus == null) {
                break missingId;
            }
            id = R.id.favourites_work_title;
            TextView favouritesWorkTitle = (TextView) kotlinx.coroutines.z_2.e(id, root);
            if (favouritesWorkTitle == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites;
            if ((RelativeLayout) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_done_button;
            LinearLayout toolbarFavouritesDoneButton = (LinearLayout) kotlinx.coroutines.z_2.e(id, root);
            if (toolbarFavouritesDoneButton == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_done_imageview;
            if ((ImageView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_done_textview;
            if ((TextView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_drawer_button;
            LinearLayout toolbarFavouritesDrawerButton = (LinearLayout) kotlinx.coroutines.z_2.e(id, root);
            if (toolbarFavouritesDrawerButton == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_edit_button;
            LinearLayout toolbarFavouritesEditButton = (LinearLayout) kotlinx.coroutines.z_2.e(id, root);
            if (toolbarFavouritesEditButton == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_edit_imageview;
            if ((ImageView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_edit_textview;
            if ((TextView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_title;
            if ((TextView) kotlinx.coroutines.z_2.e(id, root) == null) {
                break missingId;
            }

            // The binding is only valid from here until onDestroyView sets it to null. The methods
            // that read it need a live view.
            binding = new FragmentFavouritesBinding(rootView, favouriteRoutesList, favouritesAddRoute,
                    favouritesEmptyAddRoute, favouritesEmptyView, favouritesHomeChangeButton, favouritesHomeImage,
                    favouritesHomeLayout, favouritesHomeStatus, favouritesHomeTitle, favouritesScrollview,
                    favouritesWorkChangeButton, favouritesWorkImage, favouritesWorkLayout, favouritesWorkStatus,
                    favouritesWorkTitle, toolbarFavouritesDoneButton, toolbarFavouritesDrawerButton,
                    toolbarFavouritesEditButton);

            // This only happens when the fragment was made with source 1. Any exception is printed
            // and swallowed, so the view is still built.
            if (getArguments() != null && getArguments().getInt("source") == 1) {
                HomeActivity activity = getHomeActivity();
                try {
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(activity.getSupportFragmentManager());
                    transaction.l(activity.currentFragment);
                    transaction.f();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Each view gets its own integer code on the click listener.
            binding.toolbarFavouritesDrawerButton.setOnClickListener(new FavouriteClickListener(this, 0));
            binding.toolbarFavouritesEditButton.setOnClickListener(new FavouriteClickListener(this, 3));
            binding.toolbarFavouritesDoneButton.setOnClickListener(new FavouriteClickListener(this, 4));

            // This is called before the observers are added so the toolbar already matches the
            // current edit mode.
            updateEditMode();

            favouritesViewModel.editMode.e(getViewLifecycleOwner(), new FavouritesCallback(this, 0));
            favouritesViewModel.homeStatus.e(getViewLifecycleOwner(), new FavouritesCallback(this, 1));
            favouritesViewModel.workStatus.e(getViewLifecycleOwner(), new FavouritesCallback(this, 2));

            /* Cards */

            homeCard = binding.favouritesHomeLayout;
            homeImage = binding.favouritesHomeImage;
            homeTitle = binding.favouritesHomeTitle;
            homeStatus = binding.favouritesHomeStatus;
            homeChangeButton = binding.favouritesHomeChangeButton;
            homeChangeButton.setOnClickListener(new FavouriteClickListener(this, 5));
            workCard = binding.favouritesWorkLayout;
            workImage = binding.favouritesWorkImage;
            workTitle = binding.favouritesWorkTitle;
            workStatus = binding.favouritesWorkStatus;
            workChangeButton = binding.favouritesWorkChangeButton;
            workChangeButton.setOnClickListener(new FavouriteClickListener(this, 6));

            homeCard.setOnClickListener(new FavouriteClickListener(this, 7));
            workCard.setOnClickListener(new FavouriteClickListener(this, 8));
            binding.favouritesEmptyAddRoute.setOnClickListener(new FavouriteClickListener(this, 1));
            binding.favouritesAddRoute.setOnClickListener(new FavouriteClickListener(this, 2));

            routesList = binding.favouriteRoutesList;
            routesList.setLayoutManager(new LinearLayoutManager(getActivity()));
            routesAdapter = new FavouriteRoutesAdapter(this, getContext());
            routesList.setAdapter(routesAdapter);
            // Drag starts off. The touch helper is only attached when drag is turned on.
            setDragEnabled(false);

            binding.favouritesScrollview.setOnScrollChangeListener(new FavouritesCallback(this, 3));

            return binding.rootView;
        }
        // The only way here is a break from the block above, after one of the required views was
        // not found.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        Analytics.logScreen(this, "Menu - Favourites");

        AppUtils.applyNavigationBarColour(getActivity());

        // The routes are synced before the statuses are refreshed. The sync also redraws the home
        // and work cards from the current view model values.
        syncFavouriteRoutes();
        refreshStationStatuses();
    }

    public final void updateEditMode() {
        if (Boolean.TRUE.equals(favouritesViewModel.editMode.d())) {
            binding.toolbarFavouritesEditButton.setVisibility(View.GONE);
            binding.toolbarFavouritesDoneButton.setVisibility(View.VISIBLE);
        } else {
            binding.toolbarFavouritesEditButton.setVisibility(View.VISIBLE);
            binding.toolbarFavouritesDoneButton.setVisibility(View.GONE);
        }
    }

    /* Shows the empty view instead of the list when there are no favourite routes */
    public final void updateEmptyState() {
        if (routesAdapter.getItemCount() == 0) {
            binding.favouritesEmptyView.setVisibility(View.VISIBLE);
            routesList.setVisibility(View.GONE);
            binding.favouritesAddRoute.setVisibility(View.GONE);
        } else {
            binding.favouritesEmptyView.setVisibility(View.GONE);
            routesList.setVisibility(View.VISIBLE);
            binding.favouritesAddRoute.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The helper is built once and reused. Passing null detaches it, which is how drag gets turned
     * off.
     */
    public final void setDragEnabled(boolean state) {
        if (itemTouchHelper == null) {
            RouteTouchCallback routesTouchCallback = new RouteTouchCallback(this);
            itemTouchHelper = new ItemTouchHelper(routesTouchCallback);
        }
        if (state) {
            itemTouchHelper.attachToRecyclerView(routesList);
        } else {
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    public final void syncFavouriteRoutes() {
        /*
         * Synchronise the routes within adapter with updated version
         *  1. Check that there are no added routes we didn't know of
         *  2. Check that there are no deleted routes.
         *  3. Update the status of the first three routes
         */

        if (routesAdapter != null) {
            // The stored routes are the source of truth. The adapter's own list is edited in place
            // to match them, with a notice for each change.
            ArrayList<FavouriteRoute> latestRoutes = FavouriteRoutesStore.getRoutes(getContext());
            ArrayList<FavouriteRoute> currentRoutes = routesAdapter.routes;

            // Check for newly added routes.
            for (FavouriteRoute route : latestRoutes) {
                boolean found = false;
                // Every stored route is checked against the list as it grows. A second stored
                // route that matches one just added is seen as found, so duplicates in the store
                // end up as a single entry.
                for (FavouriteRoute existing : currentRoutes) {
                    if (route.matches(existing)) {
                        found = true;
                    }
                }
                if (!found) {
                    AppUtils.log("m", "added a new favourite");
                    // A new route is appended at the end, so the insert notice uses the last
                    // index.
                    currentRoutes.add(route);
                    routesAdapter.notifyItemInserted(currentRoutes.size() - 1);
                }
            }

            // Check for deleted routes, collected from the end so removing keeps the other indexes valid.
            ArrayList<Integer> removedIndexes = new ArrayList<>();
            for (int index = currentRoutes.size() - 1; index >= 0; index--) {
                boolean found = false;
                for (FavouriteRoute route : latestRoutes) {
                    if (route.matches(currentRoutes.get(index))) {
                        found = true;
                    }
                }
                if (!found) {
                    removedIndexes.add(index);
                }
            }
            // removedIndexes is in descending order, so each removal leaves the lower indexes
            // still to be removed in place.
            for (Integer index : removedIndexes) {
                AppUtils.log("m", "removed an old favourite");
                currentRoutes.remove(index.intValue());
                routesAdapter.notifyItemRemoved(index);
            }

            // Update the status of the top 3 routes
            int counter;
            // Only up to three routes are checked, taken from the stored order and not the
            // adapter's order. Five stored routes give indexes 0 to 2, two give 0 and 1, and none
            // give no requests.
            if (latestRoutes.size() <  3) {
                counter = latestRoutes.size();
            } else {
                counter = 3;
            }
            for (int index = 0; index < counter; index++) {
                FavouriteRoute route = latestRoutes.get(index);
                // A route that already has a status is not requested again.
                if (route.status == null) {
                    routesAdapter.loadRouteStatus(getContext(), LineIconRegistry.getInstance(), locationViewModel.getSelectedId().d(), route);
                }
            }

            // This runs after the adds and removes so the empty view matches the final count.
            updateEmptyState();

        }

        /* Update home / work cards */
        updateStationCards();
    }

    /* Methods */

    /* Open the search dialog from home or work */
    public final void openSearch(StationType type) {
        // The search starts in favourite mode. The result goes to searchLauncher's callback.
        Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
        searchIntent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_FAVOURITE);
        // The request code is set before launching, so it is in place when the result arrives.
        if (type == StationType.HOME) {
            stationRequestCode = getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP);
        } else {
            stationRequestCode = getResources().getInteger(R.integer.ACTIVITY_RESULT_WORK_STOP);
        }
        AdHelper.recordInteraction(getHomeActivity(), BlendedInterstitialManager$InteractionType.BLOCKED_MODE, getHomeActivity());
        searchLauncher.a(searchIntent);
    }

    /**
     * A null route still opens the result fragment, just without an origin or destination.
     */
    public final void showRouteResult(FavouriteRoute selectedRoute) {
        RouteResultFragment fragment = new RouteResultFragment();

        /* Clear the previous result held by the view model */
        RouteResultViewModel routeResultModel = (RouteResultViewModel) new androidx.appcompat.app.f_2((f1_2) getActivity()).v(RouteResultViewModel.class);

        // All three are cleared so the new result fragment cannot pick up an earlier search.
        routeResultModel.routeResults.f(null);
        routeResultModel.lastResponse = null;
        routeResultModel.lastRequest = null;

        if (selectedRoute != null) {
            fragment.setOrigin(selectedRoute.origin);
            fragment.setDestination(selectedRoute.destination);
        }

        fragment.setEnterTransition(new i_2());
        fragment.setExitTransition(new i_2());

        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(getActivity().getSupportFragmentManager());
        transaction.m(this);
        // The new fragment is tagged "route-result" and placed in the home fragment holder.
        transaction.c(R.id.home_fragment_holder, fragment, "route-result", 1);
        transaction.f();

        getHomeActivity().setSelectedDrawerItem(-1);
    }

    public final void showStationCard(SearchableLocation location) {
        Bundle bundle = new Bundle();
        // location must not be null. These key names must match the ones the map fragment reads.
        bundle.putInt("selected_station", location.getId());
        bundle.putBoolean("show_station_card", true);
        getHomeActivity().showFragment("MXMapFragment", bundle, null);
        getHomeActivity().setSelectedDrawerItem(-1);
    }

    public final void refreshStationStatuses() {

        /* Update home status */
        final int minimumRefreshMs = 1000 * 60; // 1 minute.
        // With no home station the status becomes NONE and no request is made.
        if (FavouriteStations.getHomeStation(getContext()) == null) {
            favouritesViewModel.homeStatus.g(FavouritesViewModel$StationStatus.NONE);
        } else if (System.currentTimeMillis() - (long) favouritesViewModel.homeLastUpdate.d() > minimumRefreshMs) {
            AppUtils.log("FavouritesFragment", "update home station status");
            // The status is set before the request starts. The request's result comes later,
            // through the callback.
            favouritesViewModel.homeStatus.g(FavouritesViewModel$StationStatus.LOADING);
            fetchStationStatus(favouritesViewModel.homeStatus, favouritesViewModel.homeLastUpdate, FavouriteStations.getHomeStation(getContext()).getId());
        } else {
            AppUtils.log("FavouritesFragment", "skip home station status - rate limit");
        }

        /* Update work status */
        if (FavouriteStations.getWorkStation(getContext()) == null) {
            favouritesViewModel.workStatus.g(FavouritesViewModel$StationStatus.NONE);
        } else if (System.currentTimeMillis() - (long) favouritesViewModel.workLastUpdate.d() > minimumRefreshMs) {
            AppUtils.log("FavouritesFragment", "update work station status");
            favouritesViewModel.workStatus.g(FavouritesViewModel$StationStatus.LOADING);
            fetchStationStatus(favouritesViewModel.workStatus, favouritesViewModel.workLastUpdate, FavouriteStations.getWorkStation(getContext()).getId());
        } else {
            AppUtils.log("FavouritesFragment", "skip work station status - rate limit");
        }
    }

    /**
     * Every view used here is assigned in onCreateView, so this must not run before it.
     */
    public final void updateStationCards() {
        /* Update home */
        if (FavouriteStations.getHomeStation(getContext()) == null) {
            // A missing station shows the "add" icon and title, and its change button is hidden.
            homeImage.setImageDrawable(k_2.getDrawable(getContext(), R.drawable.icon_stationcard_home_add));
            homeTitle.setText(getString(R.string.add_home));
            applyStatus(homeCard, homeStatus, FavouritesViewModel$StationStatus.NONE);
            homeChangeButton.setVisibility(View.GONE);
        } else {
            homeImage.setImageDrawable(k_2.getDrawable(getContext(), R.drawable.icon_stationcard_home));
            homeTitle.setText(FavouriteStations.getHomeStation(getContext()).getName());
            applyStatus(homeCard, homeStatus, (FavouritesViewModel$StationStatus) favouritesViewModel.homeStatus.d());
            homeChangeButton.setVisibility(View.GONE);
        }
        // This runs after applyStatus so that edit mode wins. It shows the change button, resets
        // the card colour and hides the status line, whatever the status is.
        if (Boolean.TRUE.equals(favouritesViewModel.editMode.d())) {
            homeChangeButton.setVisibility(View.VISIBLE);
            homeCard.setCardBackgroundColor(getContext().getColor(R.color.cardview_main_colour));
            homeStatus.setVisibility(View.GONE);
        }

        /* Update work */
        if (FavouriteStations.getWorkStation(getContext()) == null) {
            workImage.setImageDrawable(k_2.getDrawable(getContext(), R.drawable.icon_stationcard_work_add));
            workTitle.setText(getString(R.string.add_work));
            applyStatus(workCard, workStatus, FavouritesViewModel$StationStatus.NONE);
            workChangeButton.setVisibility(View.GONE);
        } else {
            workImage.setImageDrawable(k_2.getDrawable(getContext(), R.drawable.icon_stationcard_work));
            workTitle.setText(FavouriteStations.getWorkStation(getContext()).getName());
            applyStatus(workCard, workStatus, (FavouritesViewModel$StationStatus) favouritesViewModel.workStatus.d());
            workChangeButton.setVisibility(View.GONE);
        }
        // Same as for home: it runs after applyStatus so edit mode overrides the status styling.
        if (Boolean.TRUE.equals(favouritesViewModel.editMode.d())) {
            workChangeButton.setVisibility(View.VISIBLE);
            workCard.setCardBackgroundColor(getContext().getColor(R.color.cardview_main_colour));
            workStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Status must not be null, since its ordinal is read straight away. Values past the sixth fall
     * through every case: the label stays visible with its old text, the main card colour, black
     * text and no icon.
     */
    public final void applyStatus(MaterialCardView card, TextView titleView, FavouritesViewModel$StationStatus status) {

        Drawable icon = null;
        int textColorId = R.color.black;
        int cardColor;

        titleView.setVisibility(View.VISIBLE);

        cardColor = getContext().getColor(R.color.cardview_main_colour);

        // Cases follow the declaration order of the status values
        switch (status.ordinal()) {
            case 0:
                titleView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                titleView.setText(R.string.checking);
                break;
            case 2:
                titleView.setText(R.string.offline);
                break;
            case 3:
                titleView.setText(R.string.good_service);
                icon = k_2.getDrawable(getContext(), R.drawable.icon_good_service);
                cardColor = getContext().getColor(R.color.station_status_good);
                textColorId = R.color.station_status_good_icon;
                break;
            case 4:
                titleView.setText(R.string.issues_reported);
                icon = k_2.getDrawable(getContext(), R.drawable.icon_issue_reported);
                cardColor = getContext().getColor(R.color.station_status_issues);
                textColorId = R.color.station_status_issues_icon;
                break;
            case 5:
                titleView.setText(R.string.station_closed_text);
                icon = k_2.getDrawable(getContext(), R.drawable.icon_station_closed);
                cardColor = getContext().getColor(R.color.station_status_closed);
                textColorId = R.color.station_status_closed_icon;
                break;
        }

        // setCompoundDrawables below draws only inside the bounds set here, so an icon with no
        // bounds would not show. The icon is a 20 dp square, for example 60 px when the density
        // factor is 3.
        float iconSide = AppUtils.dpToPx(20.0F);
        if (icon != null) icon.setBounds(0,0,(int)iconSide, (int)iconSide);

        // The text colour is set on every call, so a card going back to a plain state loses the
        // colour of an earlier status.
        p_2.f(titleView, ColorStateList.valueOf(k_2.getColor(titleView.getContext(), textColorId)));
        titleView.setCompoundDrawables(icon, null, null, null);

        card.setCardBackgroundColor(cardColor);
    }

    /**
     * lastUpdate is not written here. It is handed to the callback with the status, so the
     * one-minute limit depends on what the callback stores.
     */
    public final void fetchStationStatus(final androidx.lifecycle.f0_2<FavouritesViewModel$StationStatus> stationStatus,
                                         final androidx.lifecycle.f0_2<Long> lastUpdate,
                                         int stationId) {
        try {
            // The selected id is unboxed into an int, so it must be set before a fetch.
            int requestId = locationViewModel.getSelectedId().d();
            StringBuilder params = new StringBuilder();
            // The station must be known to the registry, because its cluster id is read straight
            // away. If the lookup fails, the catch below marks the status FAILED.
            params.append("clusterid=").append(LineIconRegistry.getInstance().getStation(stationId).clusterId);
            params.append("&favourites=t");
            String statusURL = AppUtils.buildUrl(getContext(), "stationstatus", params.toString());
            new DeparturesRequest(new StationStatusCallback(stationStatus, lastUpdate)).execute(statusURL);
        } catch (Exception ex) {
            ex.printStackTrace();
            stationStatus.g(FavouritesViewModel$StationStatus.FAILED);
        }
    }
}
