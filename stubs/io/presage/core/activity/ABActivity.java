// Stand-in for Ogury/Presage's manifest activity ABActivity (not served): shows nothing and closes at
// once. Only referenced as a component to switch on or off.
package io.presage.core.activity;

import android.app.Activity;
import android.os.Bundle;

public class ABActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
