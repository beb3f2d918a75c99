package unnamed;

import uk.co.teldera.isubway.ui.OysterActivity;
import uk.co.teldera.newyorksub.R;

/**
 * Shows on the Oyster screen that the balance server knows no such card.
 */
public class InvalidCardTask implements Runnable {
	private final OysterActivity activity;

	public InvalidCardTask(final OysterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (OysterActivity.getCardIdView(activity) != null) {
			OysterActivity.getCardIdView(activity).setText(activity.getString(R.string.oyster_invalid_card));
		}
	}
}
