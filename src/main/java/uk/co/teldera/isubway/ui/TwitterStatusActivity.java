package uk.co.teldera.isubway.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DrawableIds;
import unnamed.IdRes;
import unnamed.LayoutIds;
import unnamed.StringIds;
import unnamed.Analytics;
import unnamed.AppController;
import unnamed.Preferences;
import unnamed.Theme;
import unnamed.Tweet;
import unnamed.TweetAdapter;
import unnamed.TweetLoader;
import unnamed.TweetCallback;
import unnamed.MenuEntry;
import unnamed.TweetOnMapChangeListener;
import unnamed.TwitterState;
import unnamed.Styles;

/**
 * Tweet list screen. The map-tweet toggle starts from the "MapTweet" preference, and the adapter
 * survives configuration changes.
 */
public class TwitterStatusActivity extends MXBaseActivity implements TweetCallback {
    public static String twitterTag;
    /**
     * Static, so shared by all instances. It keeps its previous value, null at first, when reading
     * the setting throws.
     */
    public static String twitterProxy;
    private ListView tweetList;
    private TextView tweetListEmpty;
    private TweetLoader tweetLoader;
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

        setContentView(LayoutIds.twitter_status_activity_layout);
        findViewById(IdRes.twitter_status_view).setBackgroundColor(Theme.current.getBackgroundColor());

        TextView tView = (TextView) findViewById(IdRes.twitter_status_title);
        tView.setBackgroundDrawable(Styles.titleBackground());
        tView.setText(getString(StringIds.twitter_status_title));

        tweetList = (ListView) findViewById(IdRes.tweet_list);
        tweetListEmpty = (TextView) findViewById(IdRes.tweet_list_empty);
        tweetList.setEmptyView(tweetListEmpty);
        tweetOnMapToggle = (ToggleButton) findViewById(IdRes.tweetOnMapToggle);
        tweetOnMapToggle.setChecked(Preferences.load().getBoolean("MapTweet"));
        tweetOnMapToggle.setOnCheckedChangeListener(new TweetOnMapChangeListener(this));

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(StringIds.progress_title);
        progressDialog.setMessage(getString(StringIds.please_wait));

        try {
            twitterProxy = AppController.getInstance().settings.getString("twitter_proxy");
        } catch (Exception e) {}

        // restored is set even when the retained adapter is null, so the next onResume skips
        // loading and the list shows its empty view.
        TwitterState state = (TwitterState) getLastNonConfigurationInstance();
        if (state != null) {
            tweetAdapter = state.tweetAdapter;
            if (tweetAdapter != null) {
                tweetList.setAdapter(tweetAdapter);
                tweetAdapter.notifyDataSetChanged();
            }
            restored = true;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Always retains the adapter, which is still null if no load has finished.
        TwitterState state = new TwitterState(this);
        state.tweetAdapter = tweetAdapter;
        return state;
    }

    public static MenuEntry getMenuItems() {
        MenuEntry item = new MenuEntry();
        item.title = AppController.getInstance().context.getString(StringIds.twitter_status_title);
        item.icon = AppController.getInstance().context.getResources().getDrawable(DrawableIds.twitterstatus);
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader is made on every resume. Loading and the progress dialog start only when
        // state was not just restored.
        tweetLoader = new TweetLoader(this);
        if (!restored) {
            tweetLoader.load(twitterProxy);
            progressDialog.show();
        }
        restored = false;
        Analytics.startScreen("Twitter Screen");
    }

    @Override
    public void onPause() {
        // The event records the toggle's current state on every pause, whether or not it was
        // changed.
        progressDialog.dismiss();
        tweetLoader.stop();
        Analytics.endScreen("Twitter Screen");
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("twitter-onoff-changed", tweetOnMapToggle.isChecked() ? "ON" : "OFF");
        Analytics.trackEvent("Twitter Screen", analyticsParams);
        super.onPause();
    }

    @Override
    public final void onTweetsLoaded(ArrayList<Tweet> tweetData) {
        // Each load replaces the adapter and with it all earlier tweets.
        tweetAdapter = new TweetAdapter(this, LayoutIds.tweet_item, tweetData);
        tweetList.setAdapter(tweetAdapter);
        tweetList.invalidate();
        progressDialog.dismiss();
    }

    @Override
    public final void onTweetsFailed() {
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader was already stopped in onPause; here the reference is only dropped.
        if (tweetLoader != null) {
            tweetLoader = null;
        }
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
