// Stand-in for Ogury/Presage's manifest activity InterstitialAndroid8TransparentActivity (not served): shows nothing and closes at
// once. Only referenced as a component to switch on or off.
package io.presage.interstitial.ui;

import android.app.Activity;
import android.os.Bundle;

public class InterstitialAndroid8TransparentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
