/*
 * Tracks subcategories to activate and to deactivate as two lists stored under the keys true and
 * false, both created in the constructor. Adding to one list first removes one equal element from
 * the other, so the latest call decides. The getters return copies of the lists.
 */
package lt.priretor.InoKaunas.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.dom.Subcategory;

public class SubcategoriesStateHolder {

	private Map<Boolean, List<Subcategory>> map = new HashMap<Boolean, List<Subcategory>>();

	public SubcategoriesStateHolder() {
		map.put(true, new ArrayList<Subcategory>());
		map.put(false, new ArrayList<Subcategory>());
	}

	public void addToMustActivate(Subcategory subcategory) {
		map.get(false).remove(subcategory);
		map.get(true).add(subcategory);
	}

	public void addToMustDeactivate(Subcategory subcategory) {
		map.get(true).remove(subcategory);
		map.get(false).add(subcategory);
	}

	public List<Subcategory> getMustActivate() {
		return new ArrayList<Subcategory>(map.get(true));
	}

	public List<Subcategory> getMustDeactivate() {
		return new ArrayList<Subcategory>(map.get(false));
	}

	public void clear() {
		map.get(true).clear();
		map.get(false).clear();
	}
}
