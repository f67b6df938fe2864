// Stand-in for the Amazon maps MapActivity: the activity that hosts a MapView.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
