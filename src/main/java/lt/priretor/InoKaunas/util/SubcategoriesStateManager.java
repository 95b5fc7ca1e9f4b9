/*
 * Keeps a list of subcategories with their yes/no state for every Category, checks it on
 * construction and hands out copies with fresh state objects. updateSubcategories replaces one
 * category's list with the user's answers, then edits the caller's POI list in place: a NO answer
 * moves that subcategory's POIs into its removed list, and a YES answer puts them back.
 */
package lt.priretor.InoKaunas.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.dom.Subcategory;
import lt.priretor.InoKaunas.dom.SubcategoryState;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;

public class SubcategoriesStateManager {
	private static final String TAG = "Bankomatai";
	
	private Context context;
	
	public long millis;
	
	private AtmServiceImpl atmService;
	
	private Map<Category, List<SubcategoryWithState>> subcategoriesStates;
	
	public SubcategoriesStateManager(Context context, Map<Category, List<SubcategoryWithState>> subcategoriesStates) {
		if (context == null || subcategoriesStates == null) {
			throw new IllegalStateException();
		}
		
		this.context = context;
		this.atmService = new AtmServiceImpl(context);
		this.subcategoriesStates = validate(subcategoriesStates);
	}
	
	/**
	 * Needs an entry for every Category value, otherwise the loop hits a null list. Each item
	 * needs a category and a state, and the state's subcategory must be the very same object as
	 * its base, compared by reference.
	 */
	private Map<Category, List<SubcategoryWithState>> validate(Map<Category, List<SubcategoryWithState>> mixedCategories) {
		for (Category cat: Category.values()) {
			List<SubcategoryWithState> testList = mixedCategories.get(cat);
			for (SubcategoryWithState testUnit: testList) {
				if (testUnit.getSubcategoryBase().getCategory() == null 
						|| testUnit.getStateData() == null
						|| testUnit.getStateData().getSubcategory() != testUnit.getSubcategoryBase()
						) {
					throw new IllegalStateException();
				}
			}
		}
		return mixedCategories;
	}
	
	public List<SubcategoryWithState> getSubcategories(Category category) {
		if (category == null) {
			throw new IllegalStateException();
		}
		List<SubcategoryWithState> result = new ArrayList<>();
		for(SubcategoryWithState sub: subcategoriesStates.get(category)) {
			result.add(reconstructWithClonedState(sub));
		}
		return result;
	}

	private SubcategoryWithState reconstructWithClonedState(
			SubcategoryWithState subWithState) {
		// Builds a new wrapper and a new SubcategoryState from the old one, so the returned state
		// objects are distinct from the stored ones.
		SubcategoryWithState result = new SubcategoryWithState(subWithState);
		result.setStateData(new SubcategoryState(result.getStateData()));
		return result;
	}
	
	public Map<Category, List<SubcategoryWithState>> getAllSubcategories() {
		Map<Category, List<SubcategoryWithState>> map = new HashMap<Category, List<SubcategoryWithState>>();
		for(Category cat: Category.values()) {
			map.put(cat, getSubcategories(cat));
		}
		
		return map;
	}
	
	public void resetTime() {
		millis = 0;
	}
	
	public long getTime() {
		return millis;
	}
	
	public void updateSubcategories(Category activeCategory, 
			List<SubcategoryWithState> userAnswers,
			List<Poi> allPois) {
		long startTime = System.currentTimeMillis();
		if (activeCategory == null || userAnswers == null || allPois == null) {
			throw new IllegalStateException();
		}
		
		Map<Category, List<SubcategoryWithState>> subcategsWithCateg = 
				new HashMap<Category, List<SubcategoryWithState>>();
		// Every other category gets an empty list so that validate passes; re-putting
		// activeCategory on each pass leaves the same final map.
		for (Category cat: Category.values()) {
			subcategsWithCateg.put(cat, new ArrayList<SubcategoryWithState>());
			subcategsWithCateg.put(activeCategory, userAnswers);
		}
		
		// Only the map building above is added to millis; the validation and POI filtering below
		// are not counted.
		millis += (System.currentTimeMillis() - startTime);
		
		subcategsWithCateg = validate(subcategsWithCateg);
		// The caller's userAnswers list itself is stored, so later changes the caller makes to
		// that list reach this state.
		subcategoriesStates.put(activeCategory, 
				subcategsWithCateg.get(activeCategory));
		
		for(SubcategoryWithState sub: subcategoriesStates.get(activeCategory)) {
			// A NO answer filters only while the removed list is empty, so repeating NO does not
			// move POIs twice. Any answer other than YES or NO throws.
			if (sub.getStateData().getUserEnteredValue().equals(SubcategoryState.USER_VALUE_NO)) {
				if (sub.getStateData().getRemovedPois().size() == 0) {
					sub.getStateData().setRemovedPois(filterAtms(sub.getSubcategoryBase(), allPois));
				}
			} else if (sub.getStateData().getUserEnteredValue().equals(SubcategoryState.USER_VALUE_YES)) {
				// YES returns the removed POIs to the caller's list and empties the removed list,
				// so a later NO can filter again.
				allPois.addAll(sub.getStateData().getRemovedPois());
				sub.getStateData().getRemovedPois().clear();
			} else {
				throw new IllegalStateException();
			}
		}
		
	}
	
	/**
	 * Walks backwards and swap-removes: a match at i is overwritten by the last element, which was
	 * already checked, and then the tail is dropped. With [A,B,C] and B matching, the list becomes
	 * [A,C,C] and then [A,C], so the order is not kept. A POI matches by subcategory name, or when
	 * both are other-type in the same category.
	 */
	private List<Poi> filterAtms(Subcategory subcategory, List<Poi> allPois) {
		List<Poi> filteredPois = new ArrayList<Poi>();
		
		for (int i = allPois.size() - 1; i >= 0; i--) {
			if (allPois.get(i).getSubcategory().equals(subcategory.getName())
					|| (subcategory.isOther() && allPois.get(i).getSubcategoryData().isOther()
						&& subcategory.getCategory() == allPois.get(i).getCategory())) {
				filteredPois.add(allPois.get(i));
				allPois.set(i, allPois.get(allPois.size() - 1));
				allPois.remove(allPois.size() - 1);
			}
		}
		return filteredPois;
	}
	
	/**
	 * Maps the codes Y and N to Yes and No; findByCode throws IllegalStateException for any other
	 * code.
	 */
	private static enum UserValueWrapper {
		Yes("Y"), No("N");
		
		private String code;

		private UserValueWrapper(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
		
		public static UserValueWrapper findByCode(String code) {
			UserValueWrapper result = null;
			for (UserValueWrapper w : values())
				if (code.equals(w.getCode())) {
					result = w;
					break;
				}
			if (result == null) {
				throw new IllegalStateException();
			}
			return result;
		}
	}

}
