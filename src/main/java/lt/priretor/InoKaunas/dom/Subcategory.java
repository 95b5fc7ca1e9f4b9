/*
 * Maps a category plus a display name to one fixed subcategory entry. Each entry carries its
 * parent Category, icon and map-pin drawable ids, PNG bytes decoded from those drawables, and a
 * flag marking the category's catch-all entry. Subcategory wraps one such entry, picked by name
 * lookup with a fallback to the parent's catch-all, and exposes its images as bytes or as freshly
 * decoded Bitmaps. Loading the class runs a check that every Category has exactly one catch-all.
 * Equality and hashing depend only on category and name, not on sort order.
 */
package lt.priretor.InoKaunas.dom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.util.MyApp;

public class Subcategory implements Serializable {

    private static final String TAG = "Bankomatai";

	/**
	 * Table of all known subcategories, grouped by parent Category. Each group ends with its
	 * single catch-all entry, the one whose last constructor argument is true.
	 */
	private enum SubcategoryData {
		BARAI_IR_KLUBAI(Category.LAISVALAIKIS, R.drawable.sub_barai_ir_klubai_icon, R.drawable.sub_barai_ir_klubai_pin, "Barai ir klubai", false), 
		BILIARDO_CENTRAI(Category.LAISVALAIKIS, R.drawable.sub_biliardo_centrai_icon, R.drawable.sub_biliardo_centrai_pin, "Biliardo centrai", false), 
		BOULINGO_CENTRAI(Category.LAISVALAIKIS, R.drawable.sub_boulingo_centrai_icon, R.drawable.sub_boulingo_centrai_pin, "Boulingo centrai", false),
		KAZINO_CENTRAI(Category.LAISVALAIKIS, R.drawable.sub_kazino_icon, R.drawable.sub_kazino_pin, "Kazino ir lošimo namai", false), 
		KINO_TEATRAI(Category.LAISVALAIKIS, R.drawable.sub_kino_teatrai_icon, R.drawable.sub_kino_teatrai_pin, "Kino teatrai", false), 
		LEDO_ARENOS(Category.LAISVALAIKIS, R.drawable.sub_ledo_arenos_icon, R.drawable.sub_ledo_arenos_pin, "Ledo arenos", false), 
		MENU_GALERIJOS(Category.LAISVALAIKIS, R.drawable.sub_menu_galerijos_icon, R.drawable.sub_menu_galerijos_pin, "Meno galerijos", false),
		PARKAI_SODAI(Category.LAISVALAIKIS, R.drawable.sub_parkai_sodai_icon, R.drawable.sub_parkai_sodai_pin, "Parkai, sodai", false), 
		RESTORANAI(Category.LAISVALAIKIS, R.drawable.sub_restoranai_icon, R.drawable.sub_restoranai_pin, "Restoranai", false),
		SPORTO_KLUBAI(Category.LAISVALAIKIS, R.drawable.sub_sporto_klubai_icon, R.drawable.sub_sporto_klubai_pin, "Sporto klubai", false), 
		SVEIKATINGUMO_CENTRAI(Category.LAISVALAIKIS, R.drawable.sub_sveikatingumo_centrai_icon, R.drawable.sub_sveikatingumo_centrai_pin, "Sveikatingumo centrai", false),
		TEATRAI(Category.LAISVALAIKIS, R.drawable.sub_teatrai_icon, R.drawable.sub_teatrai_pin, "Teatrai", false), 

		LAISVALAIKIS_KITA(Category.LAISVALAIKIS, R.drawable.sub_laisvalaikis_icon, R.drawable.sub_laisvalaikis_pin, "Laisvalaikis, Kita", true), 

		PREKYBOS_CENTRAI(Category.PREKYBA, R.drawable.sub_prekybos_centrai_icon, R.drawable.sub_prekybos_centrai_pin, "Prekybos centrai, parduotuvės", false), 
		VAISTINE(Category.PREKYBA, R.drawable.sub_vaistines_icon, R.drawable.sub_vaistines_pin, "Vaistinės", false),

		PREKYBA_KITA(Category.PREKYBA, R.drawable.sub_prekyba_icon, R.drawable.sub_prekyba_pin, "Prekyba, Kita", true),

		STOTELES(Category.TRANSPORTAS, R.drawable.sub_stoteles_icon, R.drawable.sub_stoteles_pin, "Stotelės", false), 
		STOTYS(Category.TRANSPORTAS, R.drawable.sub_stotys_icon, R.drawable.sub_stotys_pin, "Stotys", false),
		DEGALINES(Category.TRANSPORTAS, R.drawable.sub_degalines_icon, R.drawable.sub_degalines_pin, "Degalinės", false), 
		PLOVYKLOS(Category.TRANSPORTAS, R.drawable.sub_plovyklos_icon, R.drawable.sub_plovyklos_pin, "Plovyklos", false), 

		TRANSPORTAS_KITA(Category.TRANSPORTAS, R.drawable.sub_stotys_icon, R.drawable.sub_stotys_pin, "Transportas, Kita", true), 

		FORTAS(Category.TURIZMAS, R.drawable.sub_fortas_icon, R.drawable.sub_fortai_pin, "Fortai", false), 
		KAIMO_TURIZMAS(Category.TURIZMAS, R.drawable.sub_kaimo_turizmo_sodybos_icon, R.drawable.sub_kaimo_turizmo_sodybos_pin, "Kaimo turizmo sodybos", false), 
		LANKYTINOS_VIETOS(Category.TURIZMAS, R.drawable.sub_lankytinos_vietos_icon, R.drawable.sub_lankytinos_vietos_pin, "Lankytinos vietos", false), 
		MUZIEJAI(Category.TURIZMAS, R.drawable.sub_muziejai_icon, R.drawable.sub_muziejai_pin, "Muziejai", false), 
		VIESBUCIAI(Category.TURIZMAS, R.drawable.sub_viesbuciai_icon, R.drawable.sub_viesbuciai_pin, "Viešbučiai", false),

		TURIZMAS_KITA(Category.TURIZMAS, R.drawable.sub_turizmas_icon, R.drawable.sub_turizmas_pin, "Turizmas, Kita", true), 

		BANKAI(Category.VERSLAS, R.drawable.sub_bankai_icon, R.drawable.sub_bankai_pin, "Bankai", false), 
		PASTO_SKYRIAI(Category.VERSLAS, R.drawable.sub_pasto_skyriai_icon, R.drawable.sub_pasto_skyriai_pin, "Pašto skyriai", false), 
		PASTO_DEZUTES(Category.VERSLAS, R.drawable.sub_pasto_dezutes_icon, R.drawable.sub_pasto_dezutes_pin, "Pašto dėžutės", false), 
		SIUNTOS(Category.VERSLAS, R.drawable.sub_siuntos24_icon, R.drawable.sub_siuntos24_pin, "Siuntų terminalai", false),

		VERSLO_ISTAIGOS_KITA(Category.VERSLAS, R.drawable.sub_verslo_istaigos_icon, R.drawable.sub_verslo_istaigos_pin, "Verslo įstaigos, Kita", true),

		RELIGIJA(Category.VSI, R.drawable.sub_religija_icon, R.drawable.sub_religija_pin, "Religija", false), 
		DARZELIAI(Category.VSI, R.drawable.sub_darzeliai_icon, R.drawable.sub_darzeliai_pin, "Vaikų darželiai", false), 
		MOKYKLOS(Category.VSI, R.drawable.sub_mokyklos_icon, R.drawable.sub_mokyklos_pin, "Mokyklos", false), 
		UNIVERSITETAI(Category.VSI, R.drawable.sub_universitetai_icon, R.drawable.sub_universitetai_pin, "Universitetai, kolegijos", false), 

		SENIUNIJOS(Category.VSI, R.drawable.sub_seniunijos_icon, R.drawable.sub_seniunijos_pin, "Seniūnijos", false), 
		POLICIJA(Category.VSI, R.drawable.sub_policija_icon, R.drawable.sub_policija_pin, "Policija", false), 
		GAISRINES(Category.VSI, R.drawable.sub_gaisrines_icon, R.drawable.sub_gaisrines_pin, "Gaisrinė", false), 
		GYDYMO_ISTAIGOS(Category.VSI, R.drawable.sub_gydymo_istaigos_icon, R.drawable.sub_gydymo_istaigos_pin, "Gydymo įstaigos", false), 

		VIESOSIOS_ISTAIGOS_KITA(Category.VSI, R.drawable.sub_viesosios_istaigos_icon, R.drawable.sub_viesosios_istaigos_pin, "Viešosios įstaigos, Kita", true);

		private Category category;
		/**
		 * Icon as PNG bytes, produced once when the constant is built; iconId keeps the raw
		 * drawable id alongside it.
		 */
		private byte[] icon;
		private int iconId;
		private byte[] pin;
		private int pinId;
		private String fullName;
		private boolean isOther;

		public boolean isOther() {
			return isOther;
		}

		/**
		 * Runs once per constant when the enum class initializes, so every drawable is decoded and
		 * re-encoded up front. MyApp.getContext() must already supply a context at that point.
		 */
		private SubcategoryData(Category category, int iconRes, int pinRes, String fullName, boolean isOther) {
			this.category = category;
			icon = resourceToByteArray(iconRes);
			iconId = iconRes;
			pin = resourceToByteArray(pinRes);
			pinId = pinRes;
			this.fullName = fullName;
			this.isOther = isOther;
		}

		// Every category must have exactly one "other" subcategory
		public static void validateEnum() {
			// Seeding every Category with 0 makes a category with no catch-all fail as well as one
			// with two. For example, PREKYBA counts PREKYBA_KITA once and passes.
			Map<Category, Integer> map = new HashMap<Category, Integer>();
			for (Category cat : Category.values()) {
				map.put(cat, 0);
			}
			for (SubcategoryData data : SubcategoryData.values()) {
				if (data.isOther) {
					map.put(data.getCategory(), map.get(data.getCategory()) + 1);
				}
			}
			for (Map.Entry<Category, Integer> entry : map.entrySet()) {
				if (entry.getValue() != 1) {
					throw new IllegalStateException();
				}
			}
		}

		/**
		 * Decodes the drawable to a Bitmap and re-encodes it as PNG, so every stored image is PNG
		 * bytes whatever the resource's own format.
		 */
		private static byte[] resourceToByteArray(int res) {
			Bitmap bmp = BitmapFactory.decodeResource(MyApp.getContext().getResources(), res);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		}

		public Category getCategory() {
			return category;
		}

		public byte[] getIcon() {
			return icon;
		}

		public byte[] getPin() {
			return pin;
		}

		public String getFullName() {
			return fullName;
		}

		/**
		 * Matches fullName case-insensitively against every constant without regard to parent, so
		 * the result's category can differ from parent. The loop doesn't stop at the first hit, so
		 * a later match would replace an earlier one, though the table's names are distinct. Null
		 * arguments throw before any search.
		 */
		public static SubcategoryData getSubcategoryByFullName(Category parent, String fullName) {
			SubcategoryData result = null;
			if (parent == null || fullName == null) {
				throw new IllegalStateException();
			}
			for (SubcategoryData sub : SubcategoryData.values()) {
				if (sub.fullName.equalsIgnoreCase(fullName)) {
					result = sub;
				}
			}
			// When no name matched, the parent's catch-all is used: an unrecognised name under
			// TURIZMAS yields TURIZMAS_KITA. A Category without a case here throws.
			if (result == null) {
				switch (parent) {
				case LAISVALAIKIS:
					result = LAISVALAIKIS_KITA;
					break;
				case PREKYBA:
					result = PREKYBA_KITA;
					break;
				case TRANSPORTAS:
					result = TRANSPORTAS_KITA;
					break;
				case VERSLAS:
					result = VERSLO_ISTAIGOS_KITA;
					break;
				case TURIZMAS:
					result = TURIZMAS_KITA;
					break;
				case VSI:
					result = VIESOSIOS_ISTAIGOS_KITA;
					break;
				default:
					throw new IllegalStateException();
				}
			}
			return result;
		}

		public int getIconId() {
			return iconId;
		}

		public int getPinId() {
			return pinId;
		}
	}

	static {
		// Touching SubcategoryData here forces its constants, and so all image decoding, to be
		// built when Subcategory is first initialized. A failed check surfaces as
		// ExceptionInInitializerError.
		SubcategoryData.validateEnum();
	}

	/**
	 * Display order set by callers; it stays null until setSortorder is called and is ignored by
	 * equals and hashCode.
	 */
	private Integer sortorder;
	/**
	 * Never null after construction, because the lookup either returns a constant or throws. As an
	 * enum constant it serializes by name.
	 */
	private SubcategoryData data;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal instances get equal hashes; sortorder is
		// left out in both.
		result = prime * result + ((data.getCategory() == null) ? 0 : data.getCategory().hashCode());
		result = prime * result + ((data.getFullName() == null) ? 0 : data.getFullName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Subcategory other = (Subcategory) obj;
		// Reference comparison is enough because Category values are enum constants.
		if (data.getCategory() != other.data.getCategory()) {
			return false;
		}
		if (data.getFullName() == null) {
			if (other.data.getFullName() != null) {
				return false;
			}
		} else if (!data.getFullName().equals(other.data.getFullName())) {
			return false;
		}
		return true;
	}

	public Subcategory(Category cat, String subcategory) {
		// For example, (VERSLAS, "bankai") resolves to BANKAI, while an unknown name under VERSLAS
		// resolves to VERSLO_ISTAIGOS_KITA.
		this.data = SubcategoryData.getSubcategoryByFullName(cat, subcategory);
	}

	public Category getCategory() {
		return data.getCategory();
	}

	public String getName() {
		return data.getFullName();
	}

	public Integer getSortorder() {
		return sortorder;
	}

	public void setSortorder(Integer sortorder) {
		this.sortorder = sortorder;
	}

	public Bitmap getBitmap() {
		return getIcon();
	}
	
	/**
	 * Decodes a new Bitmap from the stored bytes on every call, so each call allocates; a null
	 * array yields null.
	 */
	private Bitmap getBitmap(byte[] image) {
		return image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
	}

	public Bitmap getIcon() {
		return getBitmap(data.getIcon());
	}

	public Bitmap getPin() {
		return getBitmap(data.getPin());
	}

	/**
	 * Returns the array held by the enum constant itself, which is shared by every Subcategory
	 * with the same entry.
	 */
	public byte[] getImageBytes() {
		return getIconBytes();
	}
	
	public byte[] getIconBytes() {
		return data.getIcon();
	}

	public byte[] getPinBytes() {
		return data.getPin();
	}

	public int getIconRes() {
		return data.getIconId();
	}

	public int getPinRes() {
		return data.getPinId();
	}

	/**
	 * Code and name are the same fullName string, the value the constructor matched against.
	 */
	public String getCode() {
		return data.getFullName();
	}

	/**
	 * True only for a category's catch-all entry.
	 */
	public boolean isOther() {
	    return data.isOther();
	}

	@Override
	public String toString() {
		return "Subcategory [code=" + data.getFullName() + ", category=" + data.getCategory() + "]";
	}
}
