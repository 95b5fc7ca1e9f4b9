// Stand-in for the Google Maps add-on class MapView, written for running the app under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain map view: no tiles, only a background and the overlays. It keeps a centre and a zoom
 * level, and maps points to pixels linearly, at 360 / (256 * 2^zoom) degrees per pixel on both
 * axes. Before layout (size 0x0) it assumes a size of 480x800 pixels.
 */
public class MapView extends FrameLayout {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private static final int DEFAULT_ZOOM = 13;
	private static final GeoPoint DEFAULT_CENTER = new GeoPoint(54898500, 23903600); // Kaunas
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;
	private static final int MAP_COLOR = 0xFFF2EFE9;
	private static final int SATELLITE_COLOR = 0xFF2F3D2B;

	// Read from other threads (the app polls the centre and zooms from worker threads).
	private volatile GeoPoint center = DEFAULT_CENTER;
	private volatile int zoom = DEFAULT_ZOOM;
	private volatile boolean satellite;

	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private ZoomButtonsController zoomButtonsController;
	private boolean builtInZoomControls;

	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/** The API key is ignored. */
	public MapView(Context context, String apiKey) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** The latitude span of the view, in microdegrees. */
	public int getLatitudeSpan() {
		return (int) Math.round(viewHeight() * microdegreesPerPixel(zoom));
	}

	/** The longitude span of the view, in microdegrees. */
	public int getLongitudeSpan() {
		return (int) Math.round(viewWidth() * microdegreesPerPixel(zoom));
	}

	public Projection getProjection() {
		return projection;
	}

	/** The overlays, drawn first to last; touches and taps go from last to first. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Only remembers the setting; no zoom controls are shown. */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		redraw();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * Draws the overlays in two passes, as the add-on does: first all of them with shadow=true
	 * (the shadow layer), then all of them again with shadow=false.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		long when = getDrawingTime();
		List<Overlay> current = snapshotOverlays();
		for (Overlay overlay : current) {
			overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : current) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> current = snapshotOverlays();
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			lastX = x;
			lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				panBy(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels(Math.round(x), Math.round(y));
				for (int i = current.size() - 1; i >= 0; i--) {
					if (current.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	void setCenter(GeoPoint point) {
		center = point;
		redraw();
	}

	void setZoomLevel(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		redraw();
	}

	/** Width used for the projection: the real width, or the default before layout. */
	int viewWidth() {
		int width = getWidth();
		return width > 0 ? width : DEFAULT_WIDTH;
	}

	/** Height used for the projection: the real height, or the default before layout. */
	int viewHeight() {
		int height = getHeight();
		return height > 0 ? height : DEFAULT_HEIGHT;
	}

	static double microdegreesPerPixel(int zoomLevel) {
		return 360.0 * 1E6 / (256.0 * (1 << zoomLevel));
	}

	/** Moves the map with the finger: the centre moves against the drag. */
	private void panBy(float dx, float dy) {
		GeoPoint c = center;
		double perPixel = microdegreesPerPixel(zoom);
		double lat = c.getLatitudeE6() + dy * perPixel;
		double lon = c.getLongitudeE6() - dx * perPixel;
		lat = Math.max(-85E6, Math.min(85E6, lat));
		if (lon >= 180E6) {
			lon -= 360E6;
		} else if (lon < -180E6) {
			lon += 360E6;
		}
		setCenter(new GeoPoint((int) Math.round(lat), (int) Math.round(lon)));
	}

	private List<Overlay> snapshotOverlays() {
		synchronized (overlays) {
			return new ArrayList<Overlay>(overlays);
		}
	}

	/** Invalidates on the UI thread, or posts an invalidation from any other thread. */
	private void redraw() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}
}
