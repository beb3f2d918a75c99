package unnamed;

import android.widget.CompoundButton;

import uk.co.teldera.isubway.ui.TwitterStatusActivity;

/**
 * Stores the tweet list's "show tweets on the map" toggle as the MapTweet preference the map reads.
 */
public class TweetOnMapChangeListener implements CompoundButton.OnCheckedChangeListener {
	private final TwitterStatusActivity activity;

	public TweetOnMapChangeListener(final TwitterStatusActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		Preferences.putValue("MapTweet", TwitterStatusActivity.getTweetOnMapToggle(activity).isChecked());
	}
}
