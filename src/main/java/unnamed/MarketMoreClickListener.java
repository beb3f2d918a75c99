package unnamed;

import android.app.Activity;
import android.view.View;

import uk.co.teldera.isubway.utils.Utils;

/**
 * Opens the store page of the maker's other apps, the page the app's more-apps screen opens.
 */
public class MarketMoreClickListener implements View.OnClickListener {
	private final Activity activity;

	public MarketMoreClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		Utils.openUrl(activity, "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
	}
}
