package unnamed;

import android.widget.TextView;

import uk.co.teldera.isubway.ui.OysterActivity;

/**
 * Runs on the fetch thread: fetches the balances, then posts the screen's refresh to the main thread.
 */
public class FetchBalanceTask implements Runnable {
	private final OysterActivity activity;

	public FetchBalanceTask(final OysterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		OysterActivity.fetchBalance(activity);
		final TextView cardIdView = OysterActivity.getCardIdView(activity);
		if (cardIdView != null) {
			cardIdView.post(OysterActivity.getRefreshTask(activity));
		}
	}
}
