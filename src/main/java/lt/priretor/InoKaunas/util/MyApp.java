package lt.priretor.InoKaunas.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: gives code without a context the app's context, and keeps the PrefName flags
 * in the default shared preferences under the constants' names.
 */
public class MyApp extends Application {

	private static MyApp instance;

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The first location fix after each start centres the map on the user.
		setAppPref(PrefName.IS_MAP_RECENTER, true);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void setAppPref(PrefName name, String value) {
		prefs().edit().putString(name.name(), value).commit();
	}

	public void setAppPref(PrefName name, boolean value) {
		prefs().edit().putBoolean(name.name(), value).commit();
	}

	public boolean getAppPrefBoolean(PrefName name, boolean defaultValue) {
		return prefs().getBoolean(name.name(), defaultValue);
	}
}
