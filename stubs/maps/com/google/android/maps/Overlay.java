// Stand-in for the Google Maps add-on class Overlay, written for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn over the map. By default it draws nothing and handles no events.
 */
public abstract class Overlay {

	/** Draws the overlay. Called by MapView through the four-argument draw. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Draws the overlay by calling the three-argument draw. Returns whether another frame is
	 * wanted; false here.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true if the event was consumed; false here. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Returns true if the tap was handled; false here. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
