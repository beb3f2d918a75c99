/*
 * Shows a pull-to-refresh list of tweets fetched from a configured URL, plus a swipe-dismissable
 * card that links to the app's Twitter account. onCreateView must run first, because it wires up
 * the views that later calls use. onResume then starts a TweetFetcher with this fragment as its
 * listener, and the onTweetsLoaded or onFailed callback leads to updateEmptyState, which switches
 * between the list and the empty view and stops the spinner. A swipe refresh repeats the fetch,
 * and onPause cancels the current one. Card dismissal and the first visit are remembered in two
 * SharedPreferences files.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.tweet.Tweet;
import uk.co.teldera.isubway.model.tweet.TweetAdapter;
import uk.co.teldera.isubway.model.tweet.TweetFetcher;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.DismissTouchListener;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class TwitterStatusFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, TweetFetcher.TweetListener {

    private TweetFetcher tweetLoader;
    private CardView twitterCard;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView tweetList;
    private TextView emptyView;
    private TweetAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.twitter_status_activity_layout, container, false);
        // The top padding equals the toolbar's height as read at this point, so content starts
        // below the toolbar; the other padding is kept.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        twitterCard = rootView.findViewById(R.id.melvovio_twitter_card);
        swipeRefresh = rootView.findViewById(R.id.twitter_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.accent_colour);

        tweetList = rootView.findViewById(R.id.tweet_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        tweetList.setLayoutManager(layoutManager);

        adapter = new TweetAdapter(getContext());
        // setHasStableIds must be called before the adapter is attached to the RecyclerView, as it
        // is here.
        adapter.setHasStableIds(true);

        tweetList.setAdapter(adapter);

        emptyView = rootView.findViewById(R.id.tweet_list_empty);

        ImageView twitterAccountImage = rootView.findViewById(R.id.twitter_account_image);
        // The literal "newyork" never equals "tubemap", so the image keeps whatever the layout
        // sets.
        if ("newyork".equalsIgnoreCase("tubemap")) {
            twitterAccountImage.setImageResource(R.mipmap.icon);
        }

        Button followMelvovioButton = rootView.findViewById(R.id.follow_melvovio_button);
        followMelvovioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.twitter.com/" + getString(R.string.twitter_account);
                Logger.d("TwitterStatusFragment", "launch twitter url " + url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // Opening the link can fail, for instance when no app handles the URL; the
                // exception is printed and the screen stays as it is.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setupCardDismissal();

        // Read from the same file and key that dismissCard writes, so a card swiped away once
        // stays hidden on later visits.
        SharedPreferences preferences = getContext().getSharedPreferences("twitterCardPrefs", Context.MODE_PRIVATE);
        boolean dismissed = preferences.getBoolean("Twitter Card Dismissed", false);

        if (dismissed) {
            twitterCard.setVisibility(View.GONE);
        } else {
            twitterCard.setVisibility(View.VISIBLE);
        }

        recordVisit();

        return rootView;
    }

    /**
     * The event is logged only while visitedTwitter is false, and the flag is then written on
     * every call, so it fires once per set of stored preferences. Days_Since_Install falls back to
     * 0 if it was never stored.
     */
    private void recordVisit() {
        SharedPreferences firebaseCounters = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
        if (!firebaseCounters.getBoolean("visitedTwitter", false)) {
            Bundle eventParams = new Bundle();
            eventParams.putInt("Days_Since_Install", firebaseCounters.getInt("Days_Since_Install", 0));
            AnalyticsManager.logFirebaseEventWithLog("First_Time_Travel_Alerts", eventParams);
        }
        SharedPreferences.Editor editor = firebaseCounters.edit();
        editor.putBoolean("visitedTwitter", true);
        editor.apply();
    }

    private void setupCardDismissal() {
        // canDismiss accepts every swipe, and a finished swipe hides the card and saves that
        // choice through dismissCard.
        twitterCard.setOnTouchListener(new DismissTouchListener(twitterCard, null, new DismissTouchListener.DismissCallback() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                dismissCard();
            }
        }));

        twitterCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The card is hidden at once, while apply writes the flag asynchronously.
     */
    private void dismissCard() {
        twitterCard.setVisibility(View.GONE);
        SharedPreferences preferences = getContext().getSharedPreferences("twitterCardPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("Twitter Card Dismissed", true);
        edit.apply();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(getString(R.string.twitter_status_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches again, so returning to the screen refreshes the list.
        loadTweets();
        AnalyticsManager.logFlurryEventWithFlag("Twitter Screen", true);
        if ("newyork".equalsIgnoreCase("tubemap")) {
            AnalyticsManager.setFragmentScreen(this, "Menu - TFL Alerts");
        }else if ("newyork".equalsIgnoreCase("newyork")) {
            AnalyticsManager.setFragmentScreen(this, "Menu - MTA Alerts");
        }
    }

    private void loadTweets() {
        // The spinner stays on until a callback reaches updateEmptyState. Any fetcher still held
        // is cancelled before it is replaced, so only the newest one is kept.
        swipeRefresh.setRefreshing(true);
        String tweetUrl = getString(R.string.config_tweets_url_suffix);
        if (tweetLoader != null) {
            tweetLoader.cancel();
        }
        tweetLoader = new TweetFetcher(this);
        tweetLoader.fetchTweets(BaseUrlHelper.buildUrl(tweetUrl, null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items contributed elsewhere, leaving this screen without menu items;
        // setHasOptionsMenu in onCreate is what makes this callback run.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    protected String getIndexName() {
        return "Twitter Screen";
    }

    @Override
    protected String getScreenPath() {
        return "TwitterStatusActivity";
    }

    @Override
    public void onPause() {
        // tweetLoader is set by loadTweets in onResume, which runs before any onPause.
        tweetLoader.cancel();
        AnalyticsManager.endFlurryTimedEvent("Twitter Screen");
        // analyticsParams is an inherited field, and it is reset to an empty map before logging.
        analyticsParams = new HashMap<>();
        AnalyticsManager.logFlurryEventWithParams("Twitter Screen", analyticsParams);
        super.onPause();
    }

    @Override
    public void onTweetsLoaded(ArrayList<Tweet> tweets) {
        adapter.setTweets(tweets);
        updateEmptyState();
    }

    @Override
    public void onFailed() {
        // Nothing is passed to the adapter here, so tweets from an earlier successful load stay
        // listed.
        updateEmptyState();
    }

    private void updateEmptyState() {
        // The choice depends on the adapter's count after the latest setTweets; the spinner is
        // stopped in both cases.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            tweetList.setVisibility(View.GONE);
        } else {
            tweetList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        loadTweets();
    }
}
