/*
 * Plays a full-screen advert taken from AdvertManager and counts down the advert's roll time on a
 * label. Each time the screen becomes visible, onStart reloads the advert and restarts an
 * AdvertCountdownTimer. The public static accessors let that timer and SkipClickListener read and
 * step the private countdown state. Skipping records an analytics event and hands control back to
 * AppController.closeAdvert.
 */
package uk.co.teldera.isubway.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import uk.co.teldera.newyorksub.R;

import unnamed.AdvertCountdownTimer;
import unnamed.AdvertManager;
import unnamed.Analytics;
import unnamed.AppController;
import unnamed.SkipClickListener;

public class CampaignAdvertActivity extends MXBaseActivity {
	
	private ImageView advertImage;
	private TextView countdownLabel;
	private CountDownTimer timer;
	private int remainingSeconds;
	private HashMap<String, String> advertData;
	
	/**
	 * Static accessors give helper classes outside this activity access to its private fields.
	 */
	public static CountDownTimer getTimer(CampaignAdvertActivity activity) {
		return activity.timer;
	}
	
	public static HashMap getAdvertData(CampaignAdvertActivity activity) {
		return activity.advertData;
	}
	
	// returns the value before decrementing
	public static int decrementRemainingSeconds(CampaignAdvertActivity activity) {
		// Post-decrement: with 3 seconds left this returns 3 and leaves 2 stored.
		return activity.remainingSeconds--;
	}
	
	public static int getRemainingSeconds(CampaignAdvertActivity activity) {
		return activity.remainingSeconds;
	}
	
	public static TextView getCountdownLabel(CampaignAdvertActivity activity) {
		return activity.countdownLabel;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);
		setContentView(R.layout.campaignadvertactivity);
		advertImage = (ImageView) findViewById(R.id.campaign_image);
		countdownLabel = (TextView) findViewById(R.id.countdown_label);
		
		// set up analytics
		analyticsParams = new HashMap<String, String>();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// With no advert queued there is nothing to show, so the screen closes straight away.
		if (AdvertManager.getInstance().hasAdvert() == false) {
			finish();
		} else {
			advertData = AdvertManager.getInstance().getAdvertData();
			
			// advertImage holds a file path, decoded from disk on every start.
			Bitmap advert = BitmapFactory.decodeFile(advertData.get("advertImage"));
			// Marking the bitmap as xhdpi makes Android scale it as an extra-high-density image,
			// whatever the device density.
			advert.setDensity(DisplayMetrics.DENSITY_XHIGH);
			advertImage.setImageBitmap(advert);
			advertImage.setOnClickListener(new SkipClickListener(this));
			
			// rollTime is a count of seconds stored as a string.
			remainingSeconds = Integer.valueOf(advertData.get("rollTime"));
			String countstr;
			// Picks the plural suffix: 1 gives "" ("1 second"), and 5 gives "s".
			if (remainingSeconds == 1) {
				countstr = String.format(getResources().getString(R.string.countdown_label), remainingSeconds, "");
			} else {
				countstr = String.format(getResources().getString(R.string.countdown_label), remainingSeconds, "s");
			}
			
			countdownLabel.setText(countstr);
			
			// fire up the timer
			if (timer != null) {
				timer.cancel();
			}
			// The timer takes milliseconds, so a rollTime of 5 becomes 5000.
			timer = new AdvertCountdownTimer(this, remainingSeconds * 1000);
			timer.start();
		}
	}
	
	@Override
	protected final String getScreenName() {
		return "Campaign Advert Screen";
	}
	
	public void onSkip(View bouton) {
		analyticsParams.put("dismiss", "skipped");
		Analytics.trackEvent("Campaign Advert Screen", analyticsParams);
		
		// Stopping the timer first keeps it from firing its own finish after the advert has
		// already been closed.
		timer.cancel();
		AppController.getInstance().closeAdvert();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		advertData = null;
		countdownLabel = null;
		advertImage = null;
		
		// onStart may have finished early without ever creating a timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
}
