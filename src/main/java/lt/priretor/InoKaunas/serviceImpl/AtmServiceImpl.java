package lt.priretor.InoKaunas.serviceImpl;

import android.content.Context;
import android.location.Location;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.activity.OfflineSearch;
import lt.priretor.InoKaunas.dao.PoiDao;
import lt.priretor.InoKaunas.daoImplOrmlite.PoiDaoOrmlite;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.dom.Subcategory;
import lt.priretor.InoKaunas.dto.DeletedRecord;
import lt.priretor.InoKaunas.ormlite.DatabaseHelper;
import lt.priretor.InoKaunas.util.HasDatabaseHelper;
import lt.priretor.InoKaunas.util.PrefManager;

/**
 * The places service. It reaches the database through the helper of the context, which must be a
 * HasDatabaseHelper, and keeps the sync timestamps in PrefManager.
 */
public class AtmServiceImpl {

	private final HasDatabaseHelper<DatabaseHelper> helperHolder;

	private final PrefManager prefManager;

	private PoiDao poiDao;

	@SuppressWarnings("unchecked")
	public AtmServiceImpl(Context context) {
		this.helperHolder = (HasDatabaseHelper<DatabaseHelper>) context;
		this.prefManager = new PrefManager(context);
	}

	private PoiDao getPoiDao() {
		if (poiDao == null) {
			poiDao = new PoiDaoOrmlite(helperHolder);
		}
		return poiDao;
	}

	public void deployDbIfNecessary() {
		helperHolder.getHelper().deployDbIfNecessary();
	}

	public List<Poi> getAllAtms() {
		return getPoiDao().findAll();
	}

	public Poi findById(int id) {
		return getPoiDao().findById(id);
	}

	/**
	 * One Subcategory per distinct entry among the category's places, sorted by name in Lithuanian
	 * collation with the category's "other" entry last; sortorder is the position.
	 */
	public List<Subcategory> getSubcategories(Category category) {
		Map<String, Subcategory> named = new LinkedHashMap<String, Subcategory>();
		Subcategory other = null;
		for (String name : getPoiDao().getSubcategories(category)) {
			Subcategory subcategory = new Subcategory(category, name);
			if (subcategory.isOther()) {
				other = subcategory;
			} else {
				named.put(subcategory.getName(), subcategory);
			}
		}
		List<String> names = new ArrayList<String>(named.keySet());
		OfflineSearch.sortStrings(Collator.getInstance(new Locale("lt", "LT")), names);
		List<Subcategory> result = new ArrayList<Subcategory>();
		for (String name : names) {
			result.add(named.get(name));
		}
		if (other != null) {
			result.add(other);
		}
		for (int i = 0; i < result.size(); i++) {
			result.get(i).setSortorder(i);
		}
		return result;
	}

	/**
	 * Every place with the columns the offline search shows, nearest first; without a location
	 * every distance is -1.
	 */
	public List<Poi> getAtmsByDistance(Location location) {
		List<Poi> result = new ArrayList<Poi>();
		for (Category category : Category.values()) {
			result.addAll(getPoiDao().getAtms(category));
		}
		for (Poi poi : result) {
			Location poiLocation = new Location("gps");
			poiLocation.setLatitude(poi.getLatitudeE6() / 1E6);
			poiLocation.setLongitude(poi.getLongitudeE6() / 1E6);
			poi.setDistanceFromUserLocation(location != null ? location.distanceTo(poiLocation) : -1);
		}
		Collections.sort(result, AtmMapActivity.ATM_COMPARATOR);
		return result;
	}

	/**
	 * Places of an unknown category (null) are left out. The newest creation time seen is kept.
	 */
	public int insertAtms(List<Poi> pois) {
		return storeAtms(pois, true);
	}

	/**
	 * As insertAtms, keeping the newest update time seen.
	 */
	public int updateAtms(List<Poi> pois) {
		return storeAtms(pois, false);
	}

	private int storeAtms(List<Poi> pois, boolean inserting) {
		Date newest = null;
		int count = 0;
		for (Poi poi : pois) {
			if (poi.getCategory() == null) {
				continue;
			}
			getPoiDao().store(poi);
			count++;
			newest = newer(newest, inserting ? poi.getCreateTimestamp() : poi.getUpdateTimestamp());
		}
		if (newest != null && inserting) {
			prefManager.setLatestCreateDate(newest);
		} else if (newest != null) {
			prefManager.setLatestUpdateDate(newest);
		}
		return count;
	}

	public int deleteAtms(List<DeletedRecord> records) {
		Date newest = null;
		for (DeletedRecord record : records) {
			getPoiDao().delete(record.getDeletedObjectId());
			newest = newer(newest, record.getTimestamp());
		}
		if (newest != null) {
			prefManager.setLatestDeleteDate(newest);
		}
		return records.size();
	}

	private static Date newer(Date current, Date candidate) {
		return candidate != null && (current == null || candidate.after(current)) ? candidate : current;
	}

	public Date getLatestCreatedDate() {
		return prefManager.getLatestCreateDate();
	}

	public Date getLatestUpdatedDate() {
		return prefManager.getLatestUpdateDate();
	}

	public Date getLatestDeletedDate() {
		return prefManager.getLatestDeleteDate();
	}
}
