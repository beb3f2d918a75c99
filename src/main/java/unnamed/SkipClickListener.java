/*
 * Forwards a click on whatever view it is attached to to the campaign advert activity's onSkip,
 * passing the clicked view along.
 */
package unnamed;

import android.view.View;

import uk.co.teldera.isubway.ui.CampaignAdvertActivity;

/**
 * A tap on the campaign advert skips it.
 */
public class SkipClickListener implements View.OnClickListener {
	private final CampaignAdvertActivity activity;

	public SkipClickListener(final CampaignAdvertActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		activity.onSkip(view);
	}
}
