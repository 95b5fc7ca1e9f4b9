/*
 * Implements PoiDao over an ORMLite Dao for Poi, which the constructor takes once from the
 * context's database helper. Every query except findById(int) keeps only rows whose country is LT.
 * Several queries select only some columns, so the returned Poi objects leave the other fields at
 * their defaults (null or 0). Each SQLException is rethrown as an IllegalStateException that wraps
 * it, so callers only ever see unchecked failures.
 */
package lt.priretor.InoKaunas.daoImplOrmlite;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lt.priretor.InoKaunas.dao.PoiDao;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.ormlite.DatabaseHelper;
import lt.priretor.InoKaunas.util.HasDatabaseHelper;

public class PoiDaoOrmlite implements PoiDao {
	private static final String TAG = "Bankomatai";
	private static final String COUNTRY_CODE = "LT";
	
	private HasDatabaseHelper<DatabaseHelper> context;
	private Dao<Poi, Integer> atmDao;

	/**
	 * If the helper throws SQLException the object cannot be built, and the IllegalStateException
	 * keeps the cause.
	 */
	public PoiDaoOrmlite(HasDatabaseHelper<DatabaseHelper> context) {
		this.context = context;
		try {
			this.atmDao = this.context.getHelper().getAtmDao();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}


	/**
	 * createOrUpdate inserts a row when no row has this object's _id and updates it otherwise; the
	 * returned key is the id the caller set, because that column is not generated.
	 */
	@Override
	public int store(Poi ob) {

		try {
			atmDao.createOrUpdate(ob);
			return ob.getId();

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	
	@Override
	public void delete(int id) {
		try {
			atmDao.deleteById(id);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	// Loads the position and category columns of all POIs in the country
	@Override
	public List<Poi> findAll() {
		List<Poi> atms = new ArrayList<Poi>();

		try {

			QueryBuilder<Poi, Integer> qb = atmDao.queryBuilder();
			// Other columns stay at defaults, so getSubcategory still works on these results, but
			// address and city are null.
			qb.selectColumns(Poi.DB_FIELD_ID, Poi.DB_FIELD_SUBCATEGORY, Poi.DB_FIELD_CATEGORY, Poi.DB_FIELD_LATITUDE, Poi.DB_FIELD_LONGITUDE);
			
			qb.where().eq(Poi.DB_FIELD_COUNTRY, COUNTRY_CODE);
			

			atms = qb.query();

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}

		return atms;
	}
	
	/**
	 * Unlike findById(int), this also requires country LT, so an id that exists only under another
	 * country yields null; columns not in the list stay at defaults.
	 */
	public Poi findById(int id, List<String> columns) {
		Poi atm = new Poi();
		try {
			QueryBuilder<Poi, Integer> qb = atmDao.queryBuilder();
			qb.selectColumns(columns);

			qb.where().eq(Poi.DB_FIELD_COUNTRY, COUNTRY_CODE).and().eq(Poi.DB_FIELD_ID, id); 
			atm = qb.queryForFirst();
			if (atm != null)	// null when no row in the country has this id
				atm.setId(id);		// ormlite neversdamas id i rezultato objekta

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return atm;
	}

	
	/**
	 * Loads the full row by primary key with no country filter; returns null when no row has this
	 * id.
	 */
	@Override
	public Poi findById(int id) {
		Poi atm;
		try {

			atm = atmDao.queryForId(id);

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}

		return atm;
	}
	
	
	@Override
	public List<String> getCities() {
		List<String> cities = new ArrayList<String>();

		try {

			QueryBuilder<Poi, Integer> qb = atmDao.queryBuilder();
			// Distinct over the single city column gives each city once, and each result Poi
			// carries only its city.
			qb.selectColumns(Poi.DB_FIELD_CITY).distinct();
			qb.where().eq(Poi.DB_FIELD_COUNTRY, COUNTRY_CODE);

			List<Poi> atms = qb.query();
			for (Poi atm : atms) {
				cities.add(atm.getCity());
			}

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return cities;
	}

	/**
	 * Full rows whose category is any of the given ones and whose city equals the argument
	 * exactly.
	 */
	@Override
	public List<Poi> getAtmsByCity(List<Category> banks, String city) {
		List<Poi> atms = new ArrayList<Poi>();

		try {
 
			QueryBuilder<Poi, Integer> qb = atmDao.queryBuilder();
			qb.where().eq(Poi.DB_FIELD_COUNTRY, COUNTRY_CODE).and().in(Poi.DB_FIELD_CATEGORY, banks).and().eq(Poi.DB_FIELD_CITY, city);

			atms = qb.query();

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}

		return atms;
	}

	@Override
	public List<Poi> getAtms(Category bank) {
		List<Poi> atms = new ArrayList<Poi>();

		try {
			QueryBuilder<Poi, Integer> qb = atmDao.queryBuilder();
			qb.selectColumns(Poi.DB_FIELD_ID, Poi.DB_FIELD_SUBCATEGORY,
					Poi.DB_FIELD_CATEGORY, Poi.DB_FIELD_ADDRESS,
					Poi.DB_FIELD_CITY, Poi.DB_FIELD_LATITUDE,
					Poi.DB_FIELD_LONGITUDE, Poi.DB_FIELD_DESCRIPTION,
					Poi.DB_FIELD_PHONE, Poi.DB_FIELD_EMAIL,
					Poi.DB_FIELD_WEB_URL, Poi.DB_FIELD_RATING,
					Poi.DB_FIELD_FEEDBACK_URL, Poi.DB_FIELD_FEEDBACK_COUNT);

			qb.where().eq(Poi.DB_FIELD_COUNTRY, COUNTRY_CODE).and().eq(Poi.DB_FIELD_CATEGORY, bank);

			atms = qb.query();

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}

		return atms;
	}

	@Override
	public List<String> getSubcategories(Category bank) {
		List<String> types = new ArrayList<String>();

		try {

			QueryBuilder<Poi, Integer> qb = atmDao.queryBuilder();
			// Category is selected with subcategory because getSubcategory throws
			// IllegalStateException when category is null; the where clause fixes the category, so
			// distinct still yields each subcategory once.
			qb.selectColumns(Poi.DB_FIELD_SUBCATEGORY, Poi.DB_FIELD_CATEGORY).distinct();
			qb.where().eq(Poi.DB_FIELD_COUNTRY, COUNTRY_CODE).and().eq(Poi.DB_FIELD_CATEGORY, bank);

			List<Poi> atms = qb.query();
			for (Poi atm : atms) {
				types.add(atm.getSubcategory());
			}

		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return types;
	}
	

}
