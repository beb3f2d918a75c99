/*
 * Shows the current route plan, taken from RoutePlannerState.currentPlanner, as tabs in a
 * ViewPager: a summary, a route map and a street map. The plan read in onCreate is the one
 * onCreateView builds the tabs from. onStart reads it again, and a missing plan sends the user
 * away through selectMapScreen. selectMapScreen either swaps this fragment for a
 * RoutePlannerSelectFragment built from the plan or shows the planner itself.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.ui.map.RouteMapFragment;
import uk.co.teldera.newyorksub.R;

public class RoutePlannerResultFragment extends BaseFragment {

    private RouteResult routePlan;
    /**
     * The second comparison matches, so this is true and the street map tab is added.
     */
    private boolean isStreetMapEnabled = "newyork".equals("tubemap") ||
            "newyork".equals("newyork") ||
            "newyork".equals("washington") ||
            "newyork".equals("boston");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        routePlan = RoutePlannerState.currentPlanner;
    }

    @Override
    public void onResume() {
        super.onResume();
        getHomeActivity().showStationInfoToolbar();
        getHomeActivity().refreshToolbar();

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the plan, which may have changed since onCreate; a null plan leaves this screen
        // at once.
        routePlan = RoutePlannerState.currentPlanner;

        if (routePlan == null) {
            selectMapScreen();
        }
    }

    @Override
    public boolean isIndexable() {
        this.selectMapScreen();
        return true;
    }

    @Override
    public void selectMapScreen() {
        // Removes this fragment and adds the select fragment to home_fragment_holder in one
        // transaction, passing the plan's origin and destination and the selected index kept in
        // RoutePlannerState.
        if (routePlan != null) {
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.remove(this);
            t.add(R.id.home_fragment_holder, RoutePlannerSelectFragment.newInstance(routePlan.getOrigin(), routePlan.getDestination(), RoutePlannerState.selectedIndex, true, 3), "RoutePlannerSelectFragment");
            t.commit();
        } else {
            // Without a plan there is nothing to select from, so the planner screen is shown
            // instead.
            getHomeActivity().showFragment(RoutePlannerFragment.TAG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_route_planner_result_base, parent, false);
        root.setPadding(root.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), root.getPaddingEnd(), root.getPaddingBottom());
        getHomeActivity().setDrawerIndicatorEnabled(false);

        // Set up the ViewPager with the sections adapter.
        ViewPager vp = root.findViewById(R.id.viewpager);
        setupPager(vp);

        TabLayout tabLayout = root.findViewById(R.id.tab_layout);
        // Colours the tab strip with the primary colour, with separate text colours for unselected
        // and selected tabs.
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_colour));
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.route_result_unselected), ContextCompat.getColor(getContext(), R.color.route_result_selected));

        // setupWithViewPager takes each tab's title from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(vp);

        return root;
    }

    private void setupPager(ViewPager vp) {
        // Uses the child fragment manager, so the tab fragments belong to this fragment.
        RoutePlannerPagerAdapter adapter = new RoutePlannerPagerAdapter(this.getChildFragmentManager());

        RoutePlannerResultFragment2 summary = new RoutePlannerResultFragment2();
        summary.refreshRoutes();
        adapter.addFragment(summary, getString(R.string.route_tab_title_summary));

        RouteMapFragment map = new RouteMapFragment();
        map.setListener(this);

        // The route map tab appears only for a plan with at least one leg that is not expanded;
        // tabs follow the order of the addFragment calls: summary, route map, street map.
        if (routePlan != null) {
            if (routePlan.getLegs().size() > 0) {
                if (!routePlan.isExpanded())
                    adapter.addFragment(map, getString(R.string.route_tab_title_map));
            }
        }

        StreetMapFragment streetMapFragment = new StreetMapFragment();
        streetMapFragment.refresh();

        if (isStreetMapEnabled)
            adapter.addFragment(streetMapFragment, getString(R.string.route_tab_title_street_map));

        // Set up the ViewPager with the sections adapter.
        vp.setAdapter(adapter);
    }

    @Override
    protected String getIndexName() {
        return "RoutePlannerResultBaseFragment";
    }

    @Override
    protected String getScreenPath() {
        return "RoutePlannerResultBaseFragment";
    }

    /**
     * fragments and titles are parallel lists, and addFragment is their only writer, so index i in
     * each describes the same page. getItem returns that page, getCount the page count and
     * getPageTitle its title.
     */
    private class RoutePlannerPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        RoutePlannerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
