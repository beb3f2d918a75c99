package unnamed;

import android.os.CountDownTimer;

import uk.co.teldera.isubway.ui.CampaignAdvertActivity;
import uk.co.teldera.newyorksub.R;

/**
 * Counts the campaign advert's seconds down on its label once a second and closes the advert when
 * the time is up.
 */
public class AdvertCountdownTimer extends CountDownTimer {
	private final CampaignAdvertActivity activity;

	public AdvertCountdownTimer(final CampaignAdvertActivity activity, final long millis) {
		super(millis, 1000);
		this.activity = activity;
	}

	@Override
	public void onTick(final long millisUntilFinished) {
		CampaignAdvertActivity.decrementRemainingSeconds(activity);
		final int seconds = CampaignAdvertActivity.getRemainingSeconds(activity);
		CampaignAdvertActivity.getCountdownLabel(activity).setText(String.format(
				activity.getString(R.string.countdown_label), seconds, seconds == 1 ? "" : "s"));
	}

	@Override
	public void onFinish() {
		AppController.getInstance().closeAdvert();
	}
}
