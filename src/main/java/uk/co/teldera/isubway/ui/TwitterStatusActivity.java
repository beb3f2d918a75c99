/*
 * Lists tweets loaded by a TweetFetcher through the proxy URL from the global config, beside a
 * toggle whose changes go to TweetOnMapChangeListener. onResume starts a fetch and shows a
 * progress dialog, unless an adapter with loaded tweets was just retained across a configuration
 * change. onTweetsLoaded installs a fresh adapter and dismisses the dialog. onPause cancels the
 * fetch and logs the toggle position.
 */
package uk.co.teldera.isubway.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.teldera.isubway.model.tweet.Tweet;
import uk.co.teldera.isubway.model.tweet.TweetFetcher;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.Preferences;
import unnamed.Theme;
import unnamed.TweetAdapter;
import unnamed.MenuEntry;
import unnamed.TweetOnMapChangeListener;
import unnamed.TwitterState;
import unnamed.Styles;

public class TwitterStatusActivity extends MXBaseActivity implements TweetFetcher.TweetListener {
    public static String twitterTag;
    /**
     * Static, so it is shared across instances; it keeps any earlier value, or stays null, when
     * the config lacks twitter_proxy.
     */
    public static String twitterProxy;
    private ListView tweetList;
    private TextView tweetListEmpty;
    private TweetFetcher tweetLoader;
    private TweetAdapter tweetAdapter;
    private ProgressDialog progressDialog;
    private ToggleButton tweetOnMapToggle;
    private boolean restored = false;

    // Accessor used by the toggle's change listener.
    public static ToggleButton getTweetOnMapToggle(TwitterStatusActivity activity) {
        return activity.tweetOnMapToggle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_status_list_layout);
        findViewById(R.id.twitter_status_view).setBackgroundColor(Theme.current.getBackgroundColor());

        TextView titleView = (TextView) findViewById(R.id.twitter_status_title);
        titleView.setBackgroundDrawable(Styles.getTitleBackground());
        titleView.setText(getString(R.string.twitter_status_title));

        tweetList = (ListView) findViewById(R.id.tweet_list);
        tweetListEmpty = (TextView) findViewById(R.id.tweet_list_empty);
        // The empty view is shown in place of the list whenever the list has no items, including
        // before any adapter is set.
        tweetList.setEmptyView(tweetListEmpty);
        tweetOnMapToggle = (ToggleButton) findViewById(R.id.tweetOnMapToggle);
        // The toggle starts from the stored MapTweet preference.
        tweetOnMapToggle.setChecked(Preferences.getBoolean("MapTweet"));
        tweetOnMapToggle.setOnCheckedChangeListener(new TweetOnMapChangeListener(this));

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.progress_title);
        progressDialog.setMessage(getString(R.string.please_wait));

        // A missing twitter_proxy key is ignored here.
        try {
            twitterProxy = AppController.getInstance().config.getString("twitter_proxy");
        } catch (Exception e) {}

        // restored is set only when loaded tweets were retained, so a load that onPause
        // cancelled starts again in the next onResume.
        TwitterState state = (TwitterState) getLastNonConfigurationInstance();
        if (state != null) {
            tweetAdapter = state.tweetAdapter;
            if (tweetAdapter != null) {
                tweetList.setAdapter(tweetAdapter);
                tweetAdapter.notifyDataSetChanged();
                restored = true;
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The adapter is retained even when it is null, as it is before any tweets load; onCreate
        // then treats the state as not restored.
        TwitterState state = new TwitterState(this);
        state.tweetAdapter = tweetAdapter;
        return state;
    }

    public static MenuEntry getMenuItems() {
        MenuEntry item = new MenuEntry();
        item.title = AppController.getInstance().context.getString(R.string.twitter_status_title);
        item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.twitterstatus);
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new fetcher is made on every resume, because onPause cancels the previous one.
        tweetLoader = new TweetFetcher(this);
        if (!restored) {
            tweetLoader.fetchTweets(twitterProxy);
            progressDialog.show();
        }
        restored = false;
        Analytics.startScreen("Twitter Screen");
    }

    @Override
    public void onPause() {
        progressDialog.dismiss();
        tweetLoader.cancel();
        Analytics.endScreen("Twitter Screen");
        analyticsParams = new HashMap<String, String>();
        // Logs the toggle's position at every pause, whether or not it changed.
        analyticsParams.put("twitter-onoff-changed", tweetOnMapToggle.isChecked() ? "ON" : "OFF");
        Analytics.trackEvent("Twitter Screen", analyticsParams);
        super.onPause();
    }

    @Override
    public final void onTweetsLoaded(ArrayList<Tweet> tweetData) {
        // Each load replaces the adapter, and that adapter is what
        // onRetainNonConfigurationInstance keeps.
        tweetAdapter = new TweetAdapter(this, R.layout.tweet_item, tweetData);
        tweetList.setAdapter(tweetAdapter);
        tweetList.invalidate();
        progressDialog.dismiss();
    }

    @Override
    public final void onFailed() {
        // Only the dialog is closed; the list keeps any earlier adapter or shows the empty view.
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tweetLoader != null) {
            tweetLoader = null;
        }
        // Drops the adapter and view references once the activity is destroyed.
        tweetAdapter = null;
        tweetList = null;
        tweetListEmpty = null;
        progressDialog = null;
        tweetOnMapToggle = null;
    }

    @Override
    protected final String getScreenName() {
        return "Twitter Screen";
    }
}
