/*
 * Shows the favourites screen: cards for the saved home and work stations above a list of saved
 * routes, with state held in view models shared by the activity. onCreateView checks and binds
 * every view and wires click, scroll and LiveData observers. Each onResume runs
 * syncFavouriteRoutes, which reconciles the adapter with the stored routes and redraws the cards,
 * then refreshStationStatuses, which fetches each card's live status at most once a minute.
 * Fetched statuses land in the view model's LiveData and applyStatus paints them; edit mode
 * reveals the change buttons. showRouteResult and showStationCard hand off to the route planner
 * and the map, and openSearch to the search activity.
 */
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.melvovio.advertising.InterstitialManager;

import java.util.ArrayList;

import common.FavouritesCallback;
import common.RouteTouchCallback;
import common.StationStatusCallback;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteRoutesStore;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.favourites.FavouriteRoute;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.isubway.viewmodel.FavouritesViewModel;
import uk.co.teldera.newyorksub.R;

import adapters.RouteListener;
import adapters.FavouriteRoutesAdapter;

import databinding.FragmentFavouritesBinding;

import viewmodels.HomeStationViewModel;

/**
 * Implements RouteListener so the routes adapter, which receives this fragment in its constructor,
 * can call back into it.
 */
public class FavouriteRoutesFragment extends BaseFragment implements RouteListener {

    /* UI Items */
    public FragmentFavouritesBinding binding;
    /**
     * The card and list fields copy views out of the binding in onCreateView, so that other
     * methods and the callbacks can reach them directly.
     */
    public RecyclerView routesList;
    public FavouriteRoutesAdapter routesAdapter;
    public MaterialCardView homeCard, workCard;
    public ImageView homeImage, workImage;
    public TextView homeTitle, workTitle, homeStatus, workStatus;
    public MaterialButton homeChangeButton, workChangeButton;

    /* General */
    public FavouritesViewModel favouritesViewModel;
    /**
     * Registered while the fields are initialised because the Activity Result API requires
     * registration before the fragment is created. The same launcher serves both the home and the
     * work search, and SearchResultCallback receives this fragment.
     */
    public final ActivityResultLauncher<Intent> searchLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SearchResultCallback(this));
    public HomeStationViewModel locationViewModel;
    /**
     * Holds which card started the current search: openSearch sets it to the home or work integer
     * resource before launching, and it starts as SOURCE_NONE.
     */
    public int stationRequestCode = SOURCE_NONE;
    /**
     * Created lazily by setDragEnabled and then reused, so that attaching and detaching always act
     * on one helper.
     */
    public ItemTouchHelper itemTouchHelper;

    public static final int SOURCE_NONE = 0;

    public enum StationType {
        HOME,
        WORK
    }

    public FavouriteRoutesFragment() {}

    /**
     * The source value is stored in the arguments, which survive recreation; onCreateView acts
     * only when it equals 1.
     */
    public static FavouriteRoutesFragment newInstance(int source) {
        FavouriteRoutesFragment fragment = new FavouriteRoutesFragment();
        Bundle args = new Bundle();
        args.putInt("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getIndexName() {
        return "Favourites Screen";
    }

    @Override
    protected String getScreenPath() {
        return "FavouritesFragment";
    }

    /* Lifecycle */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the favourites entry in the drawer as selected. showRouteResult and
        // showStationCard pass -1 when they leave this screen.
        getHomeActivity().selectDrawerItem(R.id.drawer_favourites);

        // Both view models are scoped to the activity, not the fragment, so their LiveData (edit
        // mode, statuses, last update times, selected map) outlives this fragment's view and is
        // shared with the activity's other users.
        locationViewModel = new ViewModelProvider(getActivity()).get(HomeStationViewModel.class);
        favouritesViewModel = new ViewModelProvider(getActivity()).get(FavouritesViewModel.class);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View root = inflater.inflate(R.layout.favourite_routes_layout, container, false);

        /* Every view of the layout is required, a missing one ends in the exception below */
        int id;
        // The labelled block lets any failed lookup jump straight past the binding to the throw
        // below. Because id is reassigned before each lookup, it still holds the failing view's id
        // when the message is built.
        missingId:
        {
            id = R.id.favourite_routes_list;
            RecyclerView favouriteRoutesList = (RecyclerView) root.findViewById(id);
            if (favouriteRoutesList == null) {
                break missingId;
            }
            id = R.id.favourites_add_route;
            MaterialButton favouritesAddRoute = (MaterialButton) root.findViewById(id);
            if (favouritesAddRoute == null) {
                break missingId;
            }
            id = R.id.favourites_empty_add_route;
            MaterialButton favouritesEmptyAddRoute = (MaterialButton) root.findViewById(id);
            if (favouritesEmptyAddRoute == null) {
                break missingId;
            }
            id = R.id.favourites_empty_image;
            // Some views are only checked for presence and are not passed on to the binding.
            if ((ImageView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.favourites_empty_text;
            if ((TextView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.favourites_empty_view;
            MaterialCardView favouritesEmptyView = (MaterialCardView) root.findViewById(id);
            if (favouritesEmptyView == null) {
                break missingId;
            }
            id = R.id.favourites_home_change_button;
            MaterialButton favouritesHomeChangeButton = (MaterialButton) root.findViewById(id);
            if (favouritesHomeChangeButton == null) {
                break missingId;
            }
            id = R.id.favourites_home_image;
            ImageView favouritesHomeImage = (ImageView) root.findViewById(id);
            if (favouritesHomeImage == null) {
                break missingId;
            }
            id = R.id.favourites_home_layout;
            MaterialCardView favouritesHomeLayout = (MaterialCardView) root.findViewById(id);
            if (favouritesHomeLayout == null) {
                break missingId;
            }
            id = R.id.favourites_home_status;
            TextView favouritesHomeStatus = (TextView) root.findViewById(id);
            if (favouritesHomeStatus == null) {
                break missingId;
            }
            id = R.id.favourites_home_title;
            TextView favouritesHomeTitle = (TextView) root.findViewById(id);
            if (favouritesHomeTitle == null) {
                break missingId;
            }
            id = R.id.favourites_home_work_view;
            if ((LinearLayout) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.favourites_routes_title;
            if ((TextView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.favourites_scrollview;
            NestedScrollView favouritesScrollview = (NestedScrollView) root.findViewById(id);
            if (favouritesScrollview == null) {
                break missingId;
            }
            // This cast requires the layout's root element to be a RelativeLayout; any other root
            // throws ClassCastException here.
            RelativeLayout rootView = (RelativeLayout) root;
            id = R.id.favourites_work_change_button;
            MaterialButton favouritesWorkChangeButton = (MaterialButton) root.findViewById(id);
            if (favouritesWorkChangeButton == null) {
                break missingId;
            }
            id = R.id.favourites_work_image;
            ImageView favouritesWorkImage = (ImageView) root.findViewById(id);
            if (favouritesWorkImage == null) {
                break missingId;
            }
            id = R.id.favourites_work_layout;
            MaterialCardView favouritesWorkLayout = (MaterialCardView) root.findViewById(id);
            if (favouritesWorkLayout == null) {
                break missingId;
            }
            id = R.id.favourites_work_status;
            TextView favouritesWorkStatus = (TextView) root.findViewById(id);
            if (favouritesWorkStatus == null) {
                break missingId;
            }
            id = R.id.favourites_work_title;
            TextView favouritesWorkTitle = (TextView) root.findViewById(id);
            if (favouritesWorkTitle == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites;
            if ((RelativeLayout) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_done_button;
            LinearLayout toolbarFavouritesDoneButton = (LinearLayout) root.findViewById(id);
            if (toolbarFavouritesDoneButton == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_done_imageview;
            if ((ImageView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_done_textview;
            if ((TextView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_drawer_button;
            LinearLayout toolbarFavouritesDrawerButton = (LinearLayout) root.findViewById(id);
            if (toolbarFavouritesDrawerButton == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_edit_button;
            LinearLayout toolbarFavouritesEditButton = (LinearLayout) root.findViewById(id);
            if (toolbarFavouritesEditButton == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_edit_imageview;
            if ((ImageView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_edit_textview;
            if ((TextView) root.findViewById(id) == null) {
                break missingId;
            }
            id = R.id.toolbar_favourites_title;
            if ((TextView) root.findViewById(id) == null) {
                break missingId;
            }

            binding = new FragmentFavouritesBinding(rootView, favouriteRoutesList, favouritesAddRoute,
                    favouritesEmptyAddRoute, favouritesEmptyView, favouritesHomeChangeButton, favouritesHomeImage,
                    favouritesHomeLayout, favouritesHomeStatus, favouritesHomeTitle, favouritesScrollview,
                    favouritesWorkChangeButton, favouritesWorkImage, favouritesWorkLayout, favouritesWorkStatus,
                    favouritesWorkTitle, toolbarFavouritesDoneButton, toolbarFavouritesDrawerButton,
                    toolbarFavouritesEditButton);

            // When opened with source 1, the activity's current fragment is removed in its own
            // transaction. Any failure, such as a null current fragment, is printed and does not
            // stop the view from being built.
            if (getArguments() != null && getArguments().getInt("source") == 1) {
                HomeActivity activity = getHomeActivity();
                try {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(activity.getCurrentFragment());
                    transaction.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Every FavouriteClickListener gets this fragment and an action number from 0 to 8,
            // and each clickable view gets its own number.
            binding.toolbarFavouritesDrawerButton.setOnClickListener(new FavouriteClickListener(this, 0));
            binding.toolbarFavouritesEditButton.setOnClickListener(new FavouriteClickListener(this, 3));
            binding.toolbarFavouritesDoneButton.setOnClickListener(new FavouriteClickListener(this, 4));

            // Called once before the observers are attached, so the toolbar shows the right Edit
            // or Done button on the first frame, before any LiveData delivers a value.
            updateEditMode();

            // Observers are tied to the view lifecycle owner, so they stop when onDestroyView
            // releases the binding and are added again for each new view.
            favouritesViewModel.editMode.observe(getViewLifecycleOwner(), new FavouritesCallback(this, 0));
            favouritesViewModel.homeStatus.observe(getViewLifecycleOwner(), new FavouritesCallback(this, 1));
            favouritesViewModel.workStatus.observe(getViewLifecycleOwner(), new FavouritesCallback(this, 2));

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
            // Drag to reorder starts off. setDragEnabled must run after routesList is assigned,
            // because enabling attaches the helper to that field.
            setDragEnabled(false);

            // The scroll callback shares the FavouritesCallback class with the LiveData observers,
            // told apart by action 3.
            binding.favouritesScrollview.setOnScrollChangeListener(new FavouritesCallback(this, 3));

            return binding.rootView;
        }
        // Reached only through a break in the block above. getResourceName turns the stored id
        // into a readable name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The binding is released together with the view, so any method that reads binding may run
        // only while the view exists.
        binding = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Sent on every resume rather than once in onCreate, so that returning to this screen from
        // another one is counted again.
        AnalyticsManager.setFragmentScreen(this, "Menu - Favourites");

        Utils.applyNavigationBarColour(getActivity());

        // The sync runs first, so the cards show the statuses already cached in the view model.
        // The refresh may then set LOADING and start new fetches.
        syncFavouriteRoutes();
        refreshStationStatuses();
    }

    public final void updateEditMode() {
        // A null edit-mode value counts as off: Boolean.TRUE.equals avoids unboxing null.
        if (Boolean.TRUE.equals(favouritesViewModel.editMode.getValue())) {
            binding.toolbarFavouritesEditButton.setVisibility(View.GONE);
            binding.toolbarFavouritesDoneButton.setVisibility(View.VISIBLE);
        } else {
            binding.toolbarFavouritesEditButton.setVisibility(View.VISIBLE);
            binding.toolbarFavouritesDoneButton.setVisibility(View.GONE);
        }
    }

    /* Shows the empty view instead of the list when there are no favourite routes */
    public final void updateEmptyState() {
        // Relies on routesAdapter, so it may run only after onCreateView has created the adapter.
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

    public final void setDragEnabled(boolean state) {
        // Passing null to attachToRecyclerView detaches the helper from its current list, which
        // turns dragging off without discarding the helper.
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
            // Routes are read fresh from the store on each call and compared to the adapter's own
            // list, which this method edits in place.
            ArrayList<FavouriteRoute> latestRoutes = FavouriteRoutesStore.getRoutes(getContext());
            ArrayList<FavouriteRoute> currentRoutes = routesAdapter.routes;

            // Check for newly added routes.
            for (FavouriteRoute route : latestRoutes) {
                boolean found = false;
                for (FavouriteRoute existing : currentRoutes) {
                    if (route.matches(existing)) {
                        found = true;
                    }
                }
                if (!found) {
                    Logger.debug("m", "added a new favourite");
                    currentRoutes.add(route);
                    routesAdapter.notifyItemInserted(currentRoutes.size() - 1);
                }
            }

            // Check for deleted routes, collected from the end so removing keeps the other indexes valid.
            ArrayList<Integer> removedIndexes = new ArrayList<>();
            // Example: the adapter holds [A, B, C, D] and the store holds [A, C]. The scan from
            // the end collects indexes 3 and 1. Removing 3 and then 1 never shifts an index that
            // is still waiting to be removed, and each notifyItemRemoved gets the position the row
            // had at that moment.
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
            for (Integer index : removedIndexes) {
                Logger.debug("m", "removed an old favourite");
                // intValue() is required: remove(Integer) would remove by object equality, not by
                // position.
                currentRoutes.remove(index.intValue());
                routesAdapter.notifyItemRemoved(index);
            }

            // Update the status of the top 3 routes
            int counter;
            // Caps the status loading at three routes. A list of 2 loads 2, a list of 7 loads 3.
            // The first three are taken from the freshly read list, in stored order.
            if (latestRoutes.size() <  3) {
                counter = latestRoutes.size();
            } else {
                counter = 3;
            }
            for (int index = 0; index < counter; index++) {
                FavouriteRoute route = latestRoutes.get(index);
                // A route with a status already set is skipped, so each route's status is
                // requested only while it is still null. The graph comes from the currently
                // selected map id.
                if (route.status == null) {
                    routesAdapter.loadRouteStatus(getContext(), DataManager.getGraph(locationViewModel.getSelectedId().getValue()), route);
                }
            }

            updateEmptyState();

        }

        /* Update home / work cards */
        updateStationCards();
    }

    /* Methods */

    /* Open the search dialog from home or work */
    public final void openSearch(StationType type) {
        // The search activity is asked for a tagged-place result; the launcher's callback then
        // handles the chosen location.
        Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
        searchIntent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
        if (type == StationType.HOME) {
            // The request code is chosen before the launch, so it is already set when the result
            // comes back through the shared launcher.
            stationRequestCode = getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP);
        } else {
            stationRequestCode = getResources().getInteger(R.integer.ACTIVITY_RESULT_WORK_STOP);
        }
        // The interstitial is offered before the search opens. showCampaignIfAllowed decides
        // whether anything is actually shown.
        InterstitialManager.getInstance().showCampaignIfAllowed(getHomeActivity());
        searchLauncher.launch(searchIntent);
    }

    public final void showRouteResult(FavouriteRoute selectedRoute) {
        RoutePlannerFragment fragment = new RoutePlannerFragment();

        /* Clear the previous result held by the route planner state */

        RoutePlannerState.onlineRoutes = null;
        RoutePlannerState.fastestJourney = null;
        RoutePlannerState.currentPlanner = null;

        // A null route opens an empty planner. Otherwise both ends are filled in and the planner
        // is told to calculate as soon as it starts.
        if (selectedRoute != null) {
            fragment.setFromLocation(selectedRoute.from);
            fragment.setToLocation(selectedRoute.to);
            fragment.setCalculateOnStart();
        }

        fragment.setEnterTransition(new Fade());
        fragment.setExitTransition(new Fade());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // This fragment is hidden rather than removed, so it stays in the fragment manager with
        // its state while the planner is shown on top.
        transaction.hide(this);
        // The new fragment is tagged as the route planner and placed in the home fragment holder.
        transaction.add(R.id.home_fragment_holder, fragment, RoutePlannerFragment.TAG);
        transaction.commit();

        getHomeActivity().selectDrawerItem(-1);
    }

    public final void showStationCard(SearchableLocation location) {
        // The map fragment is opened by name, and the bundle tells it which station to select and
        // to show that station's card.
        Bundle bundle = new Bundle();
        bundle.putInt("selected_station", location.getId());
        bundle.putBoolean("show_station_card", true);
        getHomeActivity().showFragment("MXMapFragment", bundle);
        getHomeActivity().selectDrawerItem(-1);
    }

    public final void refreshStationStatuses() {

        /* Update home status */
        final int minimumRefreshMs = 1000 * 60; // 1 minute.
        // Without a saved location the status is set to NONE and nothing is fetched. The home and
        // work checks are independent, so one card can refresh while the other is skipped.
        if (FavouriteLocationManager.getHomeLocation() == null) {
            favouritesViewModel.homeStatus.setValue(FavouritesViewModel.StationStatus.NONE);
        } else if (System.currentTimeMillis() - favouritesViewModel.homeLastUpdate.getValue() > minimumRefreshMs) {
            Logger.debug("FavouritesFragment", "update home station status");
            // LOADING is set before the request so the card shows its checking text while the
            // fetch runs. The fetch is given the same LiveData to fill in, along with the last
            // update time.
            favouritesViewModel.homeStatus.setValue(FavouritesViewModel.StationStatus.LOADING);
            fetchStationStatus(favouritesViewModel.homeStatus, favouritesViewModel.homeLastUpdate, FavouriteLocationManager.getHomeLocation().getId());
        } else {
            Logger.debug("FavouritesFragment", "skip home station status - rate limit");
        }

        /* Update work status */
        if (FavouriteLocationManager.getWorkLocation() == null) {
            favouritesViewModel.workStatus.setValue(FavouritesViewModel.StationStatus.NONE);
        } else if (System.currentTimeMillis() - favouritesViewModel.workLastUpdate.getValue() > minimumRefreshMs) {
            Logger.debug("FavouritesFragment", "update work station status");
            favouritesViewModel.workStatus.setValue(FavouritesViewModel.StationStatus.LOADING);
            fetchStationStatus(favouritesViewModel.workStatus, favouritesViewModel.workLastUpdate, FavouriteLocationManager.getWorkLocation().getId());
        } else {
            Logger.debug("FavouritesFragment", "skip work station status - rate limit");
        }
    }

    /**
     * Reads through the card fields set in onCreateView, so it must not run before them. It
     * redraws both cards from the saved locations and the cached statuses without fetching
     * anything.
     */
    public final void updateStationCards() {
        /* Update home */
        if (FavouriteLocationManager.getHomeLocation() == null) {
            homeImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_stationcard_home_add));
            homeTitle.setText(getString(R.string.add_home));
            applyStatus(homeCard, homeStatus, FavouritesViewModel.StationStatus.NONE);
            // The change button is hidden in both branches and shown only by the edit-mode block
            // below.
            homeChangeButton.setVisibility(View.GONE);
        } else {
            homeImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_stationcard_home));
            homeTitle.setText(FavouriteLocationManager.getHomeLocation().getTitle());
            applyStatus(homeCard, homeStatus, favouritesViewModel.homeStatus.getValue());
            homeChangeButton.setVisibility(View.GONE);
        }
        // Must follow applyStatus: that call makes the status text visible and sets the card
        // colour, and edit mode then overrides both with the plain card colour and a hidden
        // status.
        if (Boolean.TRUE.equals(favouritesViewModel.editMode.getValue())) {
            homeChangeButton.setVisibility(View.VISIBLE);
            homeCard.setCardBackgroundColor(getContext().getColor(R.color.cardview_main_colour));
            homeStatus.setVisibility(View.GONE);
        }

        /* Update work */
        if (FavouriteLocationManager.getWorkLocation() == null) {
            workImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_stationcard_work_add));
            workTitle.setText(getString(R.string.add_work));
            applyStatus(workCard, workStatus, FavouritesViewModel.StationStatus.NONE);
            workChangeButton.setVisibility(View.GONE);
        } else {
            workImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_stationcard_work));
            workTitle.setText(FavouriteLocationManager.getWorkLocation().getTitle());
            applyStatus(workCard, workStatus, favouritesViewModel.workStatus.getValue());
            workChangeButton.setVisibility(View.GONE);
        }
        if (Boolean.TRUE.equals(favouritesViewModel.editMode.getValue())) {
            workChangeButton.setVisibility(View.VISIBLE);
            workCard.setCardBackgroundColor(getContext().getColor(R.color.cardview_main_colour));
            workStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the style from defaults (no icon, black text, the main card colour) that only the
     * three service states override. status must not be null, since its ordinal is read.
     */
    public final void applyStatus(MaterialCardView card, TextView titleView, FavouritesViewModel.StationStatus status) {

        Drawable icon = null;
        int textColorId = R.color.black;
        int cardColor;

        titleView.setVisibility(View.VISIBLE);

        cardColor = getContext().getColor(R.color.cardview_main_colour);

        // Cases follow the declaration order of the status values
        switch (status.ordinal()) {
            case 0:
                // INVISIBLE rather than GONE, so the card keeps its height when there is no status
                // to show.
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
                icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_good_service);
                cardColor = getContext().getColor(R.color.station_status_good);
                textColorId = R.color.station_status_good_icon;
                break;
            case 4:
                titleView.setText(R.string.issues_reported);
                icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_issue_reported);
                cardColor = getContext().getColor(R.color.station_status_issues);
                textColorId = R.color.station_status_issues_icon;
                break;
            case 5:
                titleView.setText(R.string.station_closed_text);
                icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_station_closed);
                cardColor = getContext().getColor(R.color.station_status_closed);
                textColorId = R.color.station_status_closed_icon;
                break;
        }

        // setCompoundDrawables uses the drawable's own bounds, so the icon must be given a size
        // first. Here it is a 20 dp square converted to pixels.
        int iconSide = Utils.dpToPx(20.0F);
        if (icon != null) icon.setBounds(0,0,iconSide, iconSide);

        // The tint is set even when there is no icon, so a colour from an earlier status does not
        // remain on the text view's drawables.
        TextViewCompat.setCompoundDrawableTintList(titleView, ColorStateList.valueOf(ContextCompat.getColor(titleView.getContext(), textColorId)));
        titleView.setCompoundDrawables(icon, null, null, null);

        card.setCardBackgroundColor(cardColor);
    }

    public final void fetchStationStatus(final MutableLiveData<FavouritesViewModel.StationStatus> stationStatus,
                                         final MutableLiveData<Long> lastUpdate,
                                         int stationId) {
        // Everything after this point is inside the try. A null selected map id, a station id
        // missing from the graph or a failure while building the request all end in FAILED instead
        // of a crash.
        try {
            int mapId = locationViewModel.getSelectedId().getValue();
            StringBuilder params = new StringBuilder();
            // Example: a station whose code is "123" gives the parameter string
            // "clusterid:123;favourites:t", which buildUrl combines with the "stationstatus"
            // endpoint.
            params.append("clusterid:").append(DataManager.getGraph(mapId).findStationById(stationId).code);
            params.append(";favourites:t");
            String statusURL = BaseUrlHelper.buildUrl("stationstatus", params.toString());
            // The callback gets both LiveData objects, so the response can set the card's status
            // and its last update time directly, without going through this fragment.
            new HttpRequest(new StationStatusCallback(stationStatus, lastUpdate)).execute(statusURL);
        } catch (Exception ex) {
            ex.printStackTrace();
            stationStatus.setValue(FavouritesViewModel.StationStatus.FAILED);
        }
    }
}
