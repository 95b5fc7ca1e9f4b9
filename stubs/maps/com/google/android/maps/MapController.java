// Stand-in for the Google Maps add-on class MapController, written for running the app under Robolectric.
package com.google.android.maps;

/**
 * Moves and zooms a MapView. Changes take effect at once (no animation) and redraw the view.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point immediately. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, kept within 1..21, and returns the level now in effect. */
	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return mapView.getZoomLevel();
	}

	/** Returns false if already at the highest zoom level. */
	public boolean zoomIn() {
		int zoom = mapView.getZoomLevel();
		return setZoom(zoom + 1) != zoom;
	}

	/** Returns false if already at the lowest zoom level. */
	public boolean zoomOut() {
		int zoom = mapView.getZoomLevel();
		return setZoom(zoom - 1) != zoom;
	}

	/**
	 * Zooms to the largest level at which both spans (microdegrees) fit in the view; the lowest
	 * level if they fit at none. The centre is not changed.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.viewWidth();
		int height = mapView.viewHeight();
		int level = MapView.MIN_ZOOM;
		for (int z = MapView.MAX_ZOOM; z > MapView.MIN_ZOOM; z--) {
			double perPixel = MapView.microdegreesPerPixel(z);
			if (latSpanE6 <= height * perPixel && lonSpanE6 <= width * perPixel) {
				level = z;
				break;
			}
		}
		setZoom(level);
	}
}
