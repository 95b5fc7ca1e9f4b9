package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.activity.PreferencesActivity;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.overlay.AtmOverlayItem;
import lt.priretor.InoKaunas.overlay.CustomItemizedOverlay;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.widget.CategoryButton;

/**
 * Starts the app as its launcher does and gives the tests places stored through the app's code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<AtmMapActivity> controller;

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The manifest's launcher activity, taken to resumed. */
	protected AtmMapActivity launch() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		controller = Robolectric.buildActivity(AtmMapActivity.class, launch).setup();
		idle();
		return controller.get();
	}

	/** Leaves the map screen and comes back, as when another screen was on top. */
	protected void restart() {
		controller.pause().stop().restart().resume();
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Places as the content server sends them, stored through the app's service. */
	protected List<Poi> store(String... json) throws Exception {
		List<Poi> pois = new ArrayList<Poi>();
		for (String one : json) {
			pois.add(new ObjectMapper().readValue(one.replace('\'', '"'), Poi.class));
		}
		new AtmServiceImpl(controller.get()).insertAtms(pois);
		return pois;
	}

	protected static String place(int id, String category, String subcategory, double lat, double lon,
			String address) {
		return "{'ID':" + id + ",'CATEGORY':'" + category + "','SUBCATEGORY':'" + subcategory
				+ "','LATITUDE':'" + lat + "','LONGITUDE':'" + lon + "','ADDRESS':'" + address
				+ "','CITY':'Kaunas','COUNTRY':'LT','DESCRIPTION':'Place " + id
				+ "','CREATE_TIMESTAMP':'2013-01-0" + (1 + id % 9) + " 10:00:00'}";
	}

	/** The category's button in the map's category row. */
	protected View categoryButton(Category category) {
		ViewGroup row = (ViewGroup) controller.get().findViewById(R.id.bank_button_row);
		for (int i = 0; i < row.getChildCount(); i++) {
			View button = row.getChildAt(i);
			if (button instanceof CategoryButton && ((CategoryButton) button).getBank() == category) {
				return button;
			}
		}
		throw new AssertionError("no button for " + category);
	}

	/** The map's markers, layer by layer. */
	protected List<AtmOverlayItem> markers() {
		List<AtmOverlayItem> items = new ArrayList<AtmOverlayItem>();
		MapView mapView = (MapView) controller.get().findViewById(R.id.mapView);
		for (Overlay overlay : new ArrayList<Overlay>(mapView.getOverlays())) {
			if (overlay instanceof CustomItemizedOverlay) {
				for (int i = 0; i < ((CustomItemizedOverlay) overlay).size(); i++) {
					items.add((AtmOverlayItem) ((CustomItemizedOverlay) overlay).getItem(i));
				}
			}
		}
		return items;
	}

	/** The ids of the places the map's markers show, marker by marker. */
	protected List<Integer> placesOnMap() {
		List<Integer> ids = new ArrayList<Integer>();
		for (AtmOverlayItem item : markers()) {
			for (Poi poi : item.getAtm() != null ? Arrays.asList(item.getAtm()) : item.getList()) {
				ids.add(poi.getId());
			}
		}
		return ids;
	}

	/** Waits (bounded) until the map's markers show just these places, given in id order. */
	protected void awaitPlacesOnMap(Integer... ids) throws InterruptedException {
		for (int i = 0; i < 300 && !sortedPlacesOnMap().equals(Arrays.asList(ids)); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Arrays.asList(ids), sortedPlacesOnMap());
	}

	private List<Integer> sortedPlacesOnMap() {
		List<Integer> ids = placesOnMap();
		Collections.sort(ids);
		return ids;
	}

	/** The settings, opened from the map's menu. */
	protected PreferencesActivity openSettings(AtmMapActivity map) {
		map.findViewById(R.id.menu_button).performClick();
		map.findViewById(R.id.option_settings).performClick();
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		return prefs;
	}

	/** Clicks the settings row of the preference with that key, as a tap on the list does. */
	@SuppressWarnings("deprecation")
	protected void clickPreference(PreferencesActivity prefs, String key) {
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == prefs.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** The texts of the visible text views under a view, depth first. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		if (!view.isShown()) {
			return result;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}

	@After
	public void closeApp() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// ORMLite keeps its helper in static fields, which outlive one test's app.
		for (String name : Arrays.asList("helper", "instanceCount")) {
			Field field = OpenHelperManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, "helper".equals(name) ? null : (Object) 0);
		}
	}
}
