// Stand-in for the Google Maps add-on class ItemizedOverlay, written for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay of items, each drawn as a marker at its point. Subclasses supply the items through
 * size() and createItem(int), and call populate() whenever they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = Collections.emptyList();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the drawable's bounds so that the middle of its bottom edge is at (0, 0), and returns
	 * it.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Re-reads all items through size() and createItem(int). */
	protected final void populate() {
		int size = size();
		List<Item> newItems = new ArrayList<Item>(size);
		for (int i = 0; i < size; i++) {
			newItems.add(createItem(i));
		}
		items = newItems;
	}

	/** Returns the item at the given index, as read by the last populate(). */
	public Item getItem(int position) {
		return items.get(position);
	}

	/** Draws each item's marker (or the default marker) at the item's point. No shadows. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point point = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the topmost item whose marker, placed at the item's point, contains the tapped pixel,
	 * and passes its index to onTap(int). Returns false if no item was hit.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point point = new Point();
		List<Item> current = items;
		for (int i = current.size() - 1; i >= 0; i--) {
			Item item = current.get(i);
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), point);
			Rect bounds = marker.getBounds();
			if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** Called when the item at the given index is tapped. Returns true if handled; false here. */
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
