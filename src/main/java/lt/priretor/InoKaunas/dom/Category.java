/*
 * Fixed set of point categories, each with a Lithuanian display name and Android drawable ids for
 * the buttons, the selected icon and the arrow. toString returns the display name, and
 * getBankByFullName maps such a name back to a constant.
 */
package lt.priretor.InoKaunas.dom;

import lt.priretor.InoKaunas.R;

public enum Category {
	LAISVALAIKIS("Laisvalaikis", R.drawable.cat_laisvalaikis, R.drawable.cat_laisvalaikis,
			R.drawable.cat_laisvalaikis_selected, R.drawable.laisvalaikis_arrow), 
	PREKYBA("Prekyba", R.drawable.cat_prekyba, R.drawable.cat_prekyba,
			R.drawable.cat_prekyba_selected, R.drawable.prekyba_arrow), 
	TRANSPORTAS("Transportas", R.drawable.cat_transportas, R.drawable.cat_transportas,
			R.drawable.cat_transportas_selected, R.drawable.transporto_arrow), 
	VERSLAS("Verslo įstaigos", R.drawable.cat_verslas, R.drawable.cat_verslas, 
			R.drawable.cat_verslas_selected, R.drawable.verslo_arrow),
	TURIZMAS("Turizmas", R.drawable.cat_turizmas, R.drawable.cat_turizmas,
			R.drawable.cat_turizmas_selected, R.drawable.turizmas_arrow), 
	VSI("Viešosios įstaigos", R.drawable.cat_viesosios_istaigos, R.drawable.cat_viesosios_istaigos,
			R.drawable.cat_viesosios_istaigos_selected, R.drawable.viesosios_arrow);

	private static final String TAG = "TAG";
	private final String fullName;
	private int buttonOn;	// drawable id
	private int buttonOff;	// drawable id
	private int selectedIcon;	// drawable id
	private int arrow; 		// drawable id
	

	/**
	 * Parameters come off-then-on while the fields are declared on-then-off; every constant passes
	 * the same drawable for both.
	 */
	Category(String fullName, int buttonOff, int buttonOn, int selectedIcon, int arrow) {
		this.fullName = fullName;
		this.buttonOn = buttonOn;
		this.buttonOff = buttonOff; 
		this.selectedIcon = selectedIcon;
		this.arrow = arrow;
	}

	public int getButtonOnId() {
		return buttonOn;
	}

	public int getButtonOffId() {
		return buttonOff;
	}

	public String getFullName() {
		return fullName;
	}
	
	public int getArrow() {
		return arrow;
	}

	/**
	 * Display name, so string concatenation shows the Lithuanian text rather than the constant
	 * name.
	 */
	@Override
	public String toString() {
		return fullName;
	}

	/**
	 * Linear, case-insensitive match on the display name, not the constant name: "verslo įstaigos"
	 * gives VERSLAS, while "VERSLAS" or null throws IllegalArgumentException.
	 */
	public static Category getBankByFullName(String fullName) {
		for (Category b : Category.values()) {
			if (b.fullName.equalsIgnoreCase(fullName)) {
				return b;
			}
		}
		throw new IllegalArgumentException("Cannot parse into an element of Category : '" + fullName
				+ "' the value of '" + fullName + "'");
	}

	public int getSelectedIcon() {
		return selectedIcon;
	}
}
