// Stand-in for Ogury/Presage's manifest activity ShortcutActivity (not served): shows nothing and closes at
// once. Only referenced as a component to switch on or off.
package io.presage.mraid.browser;

import android.app.Activity;
import android.os.Bundle;

public class ShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
