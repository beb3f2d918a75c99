package unnamed;

import uk.co.teldera.isubway.ui.TwitterStatusActivity;

/**
 * What the tweet list keeps across a configuration change: its adapter.
 */
public class TwitterState {
	public TweetAdapter tweetAdapter;

	public TwitterState(final TwitterStatusActivity activity) {
	}
}
