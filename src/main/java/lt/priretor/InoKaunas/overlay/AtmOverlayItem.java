/*
 * Map marker for either a single Poi or a group of Pois at one point. Which constructor is used
 * decides the type reported by getType.
 */
package lt.priretor.InoKaunas.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import lt.priretor.InoKaunas.dom.Poi;

public class AtmOverlayItem extends OverlayItem {

	public static enum OVERLAY_TYPE {
		SINGLE,
		LIST
	}
	
	/**
	 * Starts empty, so single-Poi items report SINGLE. A list constructor given an empty list also
	 * reports SINGLE but has a null atm.
	 */
	private List<Poi> atms = new ArrayList<Poi>();
	private Poi atm;
	/**
	 * A plain flag that is stored and returned, and never changed by this class itself.
	 */
	private boolean wasClicked = false;

	public AtmOverlayItem(GeoPoint point, List<Poi> atms) {
		super(point, "List", "Snippet");
		this.atms = atms;
	}

	public AtmOverlayItem(Poi atm) {
		// Expects the Poi's category to be non-null. The marker's title and snippet come from the
		// category name and the address.
		super(new GeoPoint(atm.getLatitudeE6(), atm.getLongitudeE6()), atm.getCategory().getFullName(), atm.getFullAddress());
		this.atm = atm;
	}

	public OVERLAY_TYPE getType() {
		return atms.isEmpty() ? OVERLAY_TYPE.SINGLE : OVERLAY_TYPE.LIST;
	}

	public List<Poi> getList() {
		return atms;
	}

	public Poi getAtm() {
		return atm;
	}

	public void setAtm(Poi atm) {
		this.atm = atm;
	}

	public boolean getClicked() {
		return wasClicked;
	}

	public void setClicked(boolean clicked) {
		this.wasClicked = clicked;	
	}
}
