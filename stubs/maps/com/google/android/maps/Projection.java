// Stand-in for the Google Maps add-on class Projection, written for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and pixels of a MapView (relative to its top-left corner), using
 * the view's current centre, zoom level and size.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Writes the pixel position of the point into out (a new Point if out is null). */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		double perPixel = MapView.microdegreesPerPixel(mapView.getZoomLevel());
		double x = mapView.viewWidth() / 2.0
				+ ((double) point.getLongitudeE6() - center.getLongitudeE6()) / perPixel;
		double y = mapView.viewHeight() / 2.0
				- ((double) point.getLatitudeE6() - center.getLatitudeE6()) / perPixel;
		out.set((int) Math.round(x), (int) Math.round(y));
		return out;
	}

	/** Returns the map point at the given pixel. */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double perPixel = MapView.microdegreesPerPixel(mapView.getZoomLevel());
		double lon = center.getLongitudeE6() + (x - mapView.viewWidth() / 2.0) * perPixel;
		double lat = center.getLatitudeE6() - (y - mapView.viewHeight() / 2.0) * perPixel;
		return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
	}
}
