package unnamed;

import java.util.ArrayList;
import java.util.TimerTask;

import uk.co.teldera.isubway.ui.OysterActivity;

/**
 * Shows the first card of the Oyster screen's last fetch, its id and balance; nothing when the
 * fetch brought no cards.
 */
public class RefreshTask extends TimerTask {
	private final OysterActivity oysterActivity;

	public RefreshTask(final OysterActivity activity) {
		oysterActivity = activity;
	}

	@Override
	public void run() {
		final ArrayList<CardEntry> cards = OysterActivity.getCards(oysterActivity);
		if (cards != null && !cards.isEmpty() && OysterActivity.getCardIdView(oysterActivity) != null) {
			OysterActivity.getCardIdView(oysterActivity).setText(cards.get(0).id);
			OysterActivity.getBalanceView(oysterActivity).setText(cards.get(0).balance);
		}
	}
}
