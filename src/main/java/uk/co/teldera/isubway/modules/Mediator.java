/*
 * Relays its launching intent's extras to StationInfoActivity, then finishes, so only the station
 * screen stays on the back stack.
 */
package uk.co.teldera.isubway.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.teldera.isubway.ui.StationInfoActivity;

public class Mediator extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// just pass the intent on to the station info activity
		super.onCreate(savedInstanceState);
		
		Intent i = new Intent(this, StationInfoActivity.class);
		
		// Together these flags bring an existing station screen forward instead of stacking a
		// duplicate.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtras(getIntent().getExtras());
		
		startActivity(i);
		finish();
	}
	
}
