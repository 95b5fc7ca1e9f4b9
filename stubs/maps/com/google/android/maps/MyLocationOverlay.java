// Stand-in for the Google Maps add-on class MyLocationOverlay, written for running the app under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's location, fed by Android's LocationManager while enabled. Only fixes that
 * arrive through onLocationChanged count; no last known location is read.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private volatile Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(0xFF3366CC);
	}

	/**
	 * Requests updates from every enabled provider (or from the GPS and network providers, if
	 * none is enabled but they exist). Returns true if at least one request succeeded.
	 */
	public boolean enableMyLocation() {
		LocationManager manager = locationManager();
		if (manager == null) {
			return false;
		}
		List<String> providers = new ArrayList<String>(manager.getProviders(true));
		if (providers.isEmpty()) {
			List<String> all = manager.getAllProviders();
			if (all.contains(LocationManager.GPS_PROVIDER)) {
				providers.add(LocationManager.GPS_PROVIDER);
			}
			if (all.contains(LocationManager.NETWORK_PROVIDER)) {
				providers.add(LocationManager.NETWORK_PROVIDER);
			}
		}
		boolean enabled = false;
		for (String provider : providers) {
			try {
				manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				enabled = true;
			} catch (IllegalArgumentException | SecurityException e) {
				// This provider cannot be used; try the others.
			}
		}
		return enabled;
	}

	/** Stops all location updates. */
	public void disableMyLocation() {
		LocationManager manager = locationManager();
		if (manager != null) {
			manager.removeUpdates(this);
		}
	}

	/** The latest fix, or null if none has arrived. */
	public Location getLastFix() {
		return lastFix;
	}

	/** The latest fix as a GeoPoint, or null if none has arrived. */
	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/**
	 * Runs the runnable on a new thread once the first fix has arrived: at once if there is a fix
	 * already (returns true), otherwise when it arrives (returns false).
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (firstFixRunnables) {
			if (lastFix == null) {
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		new Thread(runnable).start();
		return true;
	}

	/** Stores the fix, starts any waiting first-fix runnables and redraws the map. */
	@Override
	public void onLocationChanged(Location location) {
		List<Runnable> toRun;
		synchronized (firstFixRunnables) {
			lastFix = location;
			toRun = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable runnable : toRun) {
			new Thread(runnable).start();
		}
		mapView.postInvalidate();
	}

	/** Draws a small dot at the latest fix. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint myLocation = getMyLocation();
		if (shadow || myLocation == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(point.x, point.y, 8, paint);
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
