// Stand-in for Maps API v1's MapActivity (com.google.android.maps, not served): a plain Activity.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
