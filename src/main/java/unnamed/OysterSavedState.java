package unnamed;

import uk.co.teldera.isubway.ui.OysterActivity;

/**
 * What the Oyster screen keeps across a configuration change: the texts it shows.
 */
public class OysterSavedState {
	public String cardIdText;
	public String balanceText;

	public OysterSavedState(final OysterActivity activity, final byte unused) {
	}
}
