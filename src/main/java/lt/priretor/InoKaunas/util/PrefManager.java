/*
 * Stores the app's settings in the context's default SharedPreferences: three sync timestamps, the
 * language, a database-updated flag and two dialog flags. The subcategory state map goes to a file
 * through LocalPersistence instead. Timestamps are written as text in the yyyy-MM-dd HH:mm:ss
 * pattern and parsed back with the same formatter. Each timestamp setter also raises the
 * database-updated flag, which stays true until setDatabaseUpdateVerified clears it. Every setter
 * writes with commit, which blocks until the write finishes.
 */
package lt.priretor.InoKaunas.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.activity.PreferencesActivity;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;

public class PrefManager {
	private static final String TAG = "Bankomatai";
	
	private Context context;
	
	private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";

	public static final PreferencesActivity.Lang DEFAULT_LANGUAGE = PreferencesActivity.Lang.LITHUANIAN;
	
	private SharedPreferences appPref;
	
	/**
	 * SimpleDateFormat is not thread-safe, so one PrefManager should not format or parse from
	 * several threads at once. It uses the device's default time zone and locale.
	 */
	private DateFormat df = new SimpleDateFormat(dateFormat);
	
	/**
	 * These strings are the stored keys; renaming one orphans existing values, and the getters
	 * then fall back to their defaults.
	 */
	private static final String LATEST_CREATE_TIMESTAMP = "latest create timestamp";
	
	private static final String LATEST_UPDATE_TIMESTAMP = "latest update timestamp";
	
	private static final String LATEST_DELETE_TIMESTAMP = "latest delete timestamp";
	
	private static final String PREF_LANGUAGE = "pref language";
	
	private static final String PREF_CURRENT_CATEGORY = "pref current category";
	
	private static final String PREF_SUBCATEGORIES_STATE = "pref subcategories state";
	
	private static final String PREF_DB_UPDATED = "pref db updated";
	
	private static final String PREF_SHOWING_ABOUT_DIALOG = "showing about dialog";
	
	private static final String PREF_SHOWING_SPONSORS_DIALOG = "showing sponsors dialog";
	
	public PrefManager(Context context) {
		this.context = context;
		appPref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public Date getLatestCreateDate() {
		return getDateFromField(LATEST_CREATE_TIMESTAMP);
	}
	
	public void setLatestCreateDate(Date date) {
		SharedPreferences.Editor edit = appPref.edit();
		// The pattern has no milliseconds, so a date set here reads back truncated to whole
		// seconds: 12:00:05.750 returns as 12:00:05.
		edit.putString(LATEST_CREATE_TIMESTAMP, df.format(date));
		edit.commit();
		setDatabaseUpdated(true);
	}
	
	public Date getLatestUpdateDate() {
		return getDateFromField(LATEST_UPDATE_TIMESTAMP);
	}
	
	public void setLatestUpdateDate(Date date) {
		SharedPreferences.Editor edit = appPref.edit();
		edit.putString(LATEST_UPDATE_TIMESTAMP, df.format(date));
		edit.commit();
		setDatabaseUpdated(true);
	}
	
	public Date getLatestDeleteDate() {
		return getDateFromField(LATEST_DELETE_TIMESTAMP);
	}
	
	public void setLatestDeleteDate(Date date) {
		SharedPreferences.Editor edit = appPref.edit();
		edit.putString(LATEST_DELETE_TIMESTAMP, df.format(date));
		edit.commit();
		setDatabaseUpdated(true);
	}
	
	/**
	 * A missing key falls back to the R.string.priretor_db_timestamp resource, which must match the
	 * same pattern. A stored or default value that fails to parse becomes IllegalStateException.
	 */
	private Date getDateFromField(String field) {
		String dateStr = appPref.getString(field, context.getResources().getString(R.string.priretor_db_timestamp));
		try {
			return df.parse(dateStr);
		} catch (ParseException e) {
			throw new IllegalStateException();
		}
	}
	
	public PreferencesActivity.Lang getLanguage() {
		// The stored string must equal a Lang constant name exactly; anything else makes valueOf
		// throw IllegalArgumentException.
		String langStr = appPref.getString(PREF_LANGUAGE , DEFAULT_LANGUAGE.toString());
		return PreferencesActivity.Lang.valueOf(langStr);
	}
	
	public boolean getDatabaseUpdated() {
		return appPref.getBoolean(PREF_DB_UPDATED , false);
	}
	
	/**
	 * Resets the flag raised by the timestamp setters, so getDatabaseUpdated reports false until
	 * the next timestamp is written.
	 */
	public void setDatabaseUpdateVerified() {
		SharedPreferences.Editor edit = appPref.edit();
		edit.putBoolean(PREF_DB_UPDATED, false);
		edit.commit();
	}
	
	private void setDatabaseUpdated(boolean value) {
		SharedPreferences.Editor edit = appPref.edit();
		edit.putBoolean(PREF_DB_UPDATED, value);
		edit.commit();
	}
	
	public Map<Category, List<SubcategoryWithState>> getSubcategoriesState() {
		// The key is used as a file name for LocalPersistence, not as a SharedPreferences entry. A
		// non-Map object fails at this cast with ClassCastException, while a Map with other
		// element types fails only when its entries are used.
		@SuppressWarnings("unchecked")
		Map<Category, List<SubcategoryWithState>> result = 
				(Map<Category, List<SubcategoryWithState>>) 
					LocalPersistence.readObjectFromFile(context, PREF_SUBCATEGORIES_STATE);
		return result;
	}
	
	public void setSubcategoriesState(Map<Category, List<SubcategoryWithState>> state) {
		LocalPersistence.writeObjectToFile(context, state, PREF_SUBCATEGORIES_STATE);
	}

	public boolean isShowingAboutDialog() {
		// Both dialog flags default to false when never set.
		return appPref.getBoolean(PREF_SHOWING_ABOUT_DIALOG , false);
	}
	
	public void setShowingAboutDialog(boolean val) {
		SharedPreferences.Editor edit = appPref.edit();
		edit.putBoolean(PREF_SHOWING_ABOUT_DIALOG, val);
		edit.commit();				
	}

	public boolean isShowingSponsorsDialog() {
		return appPref.getBoolean(PREF_SHOWING_SPONSORS_DIALOG , false);
	}
	
	public void setShowingSponsorsDialog(boolean val) {
		SharedPreferences.Editor edit = appPref.edit();
		edit.putBoolean(PREF_SHOWING_SPONSORS_DIALOG, val);
		edit.commit();				
	}
	
}
