package lt.priretor.InoKaunas.overlay;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The map's overlay of the user's location.
 */
public class CustomMyLocationOverlay extends MyLocationOverlay {

	public CustomMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
