/*
 * Adds Poi queries to the generic Dao: distinct cities, a category's subcategories, and points by
 * category or city.
 */
package lt.priretor.InoKaunas.dao;

import java.util.List;

import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;

public interface PoiDao extends Dao<Poi>{
	public List<String> getCities();
	public List<Poi> getAtmsByCity(List<Category> banks, String city);
	public List<Poi> getAtms(Category bank);
	public List<String> getSubcategories(Category bank); 
}
