// Stand-in for Ogury/Presage's manifest activity InterstitialActivity (not served): shows nothing and closes at
// once. Only referenced as a component to switch on or off.
package io.presage.interstitial.ui;

import android.app.Activity;
import android.os.Bundle;

public class InterstitialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
