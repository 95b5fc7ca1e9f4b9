// Stand-in for the Google Maps add-on class MapActivity, written for running the app under Robolectric.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView. Adds nothing to Activity except the abstract route query.
 */
public abstract class MapActivity extends Activity {

	/** Whether the activity is currently showing a route; subclasses answer. */
	protected abstract boolean isRouteDisplayed();
}
