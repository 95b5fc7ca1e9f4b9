/*
 * Rebuilds the map's point-of-interest overlays from a location-to-POI map, grouping markers into
 * CustomItemizedOverlay layers. A location with several POIs becomes one grouped item in a shared
 * layer whose bank is null and whose icon is the grouped drawable. A location with exactly one POI
 * joins the layer for that POI's category, with a pin taken from its subcategory data. The
 * activity and user location stored by the setters are passed to every new layer, so they should
 * be set before addMapOverlays.
 */
package lt.priretor.InoKaunas.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.overlay.AtmOverlayItem;
import lt.priretor.InoKaunas.overlay.CustomItemizedOverlay;

public class CustomMapView extends MapView {
	
	public static int ZOOM_THRESHOLD = 14;
	private AtmMapActivity mapActivity;
	private Location userLocation;

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public void setUserLocation(Location userLocation) {
		this.userLocation = userLocation;
	}

	public void setMapActivity(AtmMapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	/**
	 * Example: entries A→[p1,p2], B→[p3 of X] and C→[p4 of X] yield one null-bank layer holding A,
	 * and one layer for X holding B and C. An entry with an empty list matches neither branch and
	 * adds nothing.
	 */
	public void addMapOverlays(Map<GeoPoint, List<Poi>> atmMap) {
		// Drop previously added POI overlays before rebuilding them
		Iterator<Overlay> it = this.getOverlays().iterator();
		// Removal goes through the iterator so the list can shrink while it is walked; overlays of
		// other types stay in place.
		while(it.hasNext()){
			Overlay ovr = it.next();
			if (ovr instanceof CustomItemizedOverlay) {
				it.remove();
			}
		}
		
		Set<Map.Entry<GeoPoint, List<Poi>>> entrySet = atmMap.entrySet();
		for(Map.Entry<GeoPoint, List<Poi>> entry : entrySet){
			AtmOverlayItem oi;
			if(entry.getValue().size() > 1){
				oi = new AtmOverlayItem(entry.getKey(), entry.getValue());
				boolean found = false;
				// With no overlays at all, a new layer is made directly; otherwise the first layer
				// with a null bank is reused, and a new one is added only if none exists.
				if(this.getOverlays().size() == 0){
					CustomItemizedOverlay listOverlay = new CustomItemizedOverlay(getResources().getDrawable(R.drawable.grouped),  mapActivity, null, userLocation);
					listOverlay.addOverlayItem(oi);
					getOverlays().add(listOverlay);
				}else{
					for(Overlay bankOverlay : this.getOverlays()){
						if(bankOverlay instanceof CustomItemizedOverlay){
							if(((CustomItemizedOverlay)bankOverlay).getBank() == null){
								((CustomItemizedOverlay)bankOverlay).addOverlayItem(oi);
								found = true;
								break;
							}
						}
					}
					if(!found){
						CustomItemizedOverlay listOverlay = new CustomItemizedOverlay(getResources().getDrawable(R.drawable.grouped),  mapActivity, null, userLocation);
						listOverlay.addOverlayItem(oi);
						getOverlays().add(listOverlay);
					}
				}
			}
			if(entry.getValue().size() == 1){
				Poi atm = entry.getValue().get(0);
				Category bank = atm.getCategory();
				oi = new AtmOverlayItem(atm);
				boolean found = false;
				
				if(this.getOverlays().size() == 0){
					CustomItemizedOverlay bankOverlay = new CustomItemizedOverlay(getResources().getDrawable(atm.getSubcategoryData().getPinRes()),  mapActivity, bank, userLocation);
					bankOverlay.addOverlayItem(oi);
					getOverlays().add(bankOverlay);
				}else{
					for(Overlay bankOverlay : this.getOverlays()){
						if(bankOverlay instanceof CustomItemizedOverlay){
							// Categories are compared by reference, so two distinct Category
							// objects with the same content get separate layers. A layer keeps the
							// pin of the POI that created it.
							if(((CustomItemizedOverlay)bankOverlay).getBank() == bank){
								((CustomItemizedOverlay)bankOverlay).addOverlayItem(oi);
								found = true;
								break;
							}
						}
					}
					if(!found){
						CustomItemizedOverlay newBankOverlay = new CustomItemizedOverlay(getResources().getDrawable(atm.getSubcategoryData().getPinRes()),  mapActivity, bank, userLocation);
						newBankOverlay.addOverlayItem(oi);
						getOverlays().add(newBankOverlay);
					}
				}
			}
		}
		// postInvalidate queues a redraw and, unlike invalidate, may be called from a thread other
		// than the UI thread.
		this.postInvalidate();
	}
}
