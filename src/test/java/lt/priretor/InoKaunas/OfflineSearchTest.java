/*
 * Robolectric tests of the offline search screen: the order and filtering of its result list, the
 * actions in a tapped row, and how its pin brings the map back to a place. openSearch clicks the
 * map's offline-search button, keeps the for-result intent in request, builds the search activity
 * from it into search, and waits for the first search. type, tap, rowIds, list and the pin helper
 * all read those two fields, so openSearch must run first. Searches finish asynchronously, so
 * waitForSearch idles until the loading image is hidden. The pin helper passes the search's result
 * back into the map through a stop, result and restart sequence.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.activity.OfflineSearch;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.util.MyApp;
import lt.priretor.InoKaunas.util.PrefName;

/**
 * The offline search, opened from the map's offline-search button, and its pin's way back
 * to the map.
 */
public class OfflineSearchTest extends AppTestBase {

	/**
	 * Kept from openSearch so the search's result can later be delivered to the map against the
	 * same request.
	 */
	private Intent request;
	private OfflineSearch search;

	@Test
	public void listsNearestFirstFiltersByEveryTypedPrefixAndErases() throws Exception {
		AtmMapActivity map = launch();
		// A fix while the map has no places yet; its first-fix work ends by clearing the recentre flag.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.9);
		fix.setLongitude(23.9);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Waits up to 300 rounds of 10 ms. The default of true keeps the loop waiting while the
		// preference is still absent.
		for (int i = 0; i < 300 && ((MyApp) app()).getAppPrefBoolean(PrefName.IS_MAP_RECENTER, true); i++) {
			idle();
			Thread.sleep(10);
		}
		// All four places sit on longitude 23.9, at 0.0001, 0.0030, 0.0010 and 0.0020 degrees
		// north of the fix. Nearest first, that gives ids 7, 4, 5, 3, even though they are stored
		// in a different order.
		store(place(7, "Turizmas", "Muziejai", 54.9001, 23.9000, "Kauno g. 5"),
				place(3, "Transportas", "Stotys", 54.9030, 23.9000, "Kėdainių g. 12"),
				place(4, "Prekyba", "Vaistinės", 54.9010, 23.9000, "Kauno pl. 2"),
				place(5, "Turizmas", "Muziejai", 54.9020, 23.9000, "Šv. Gertrūdos g. 7"));
		restart();
		openSearch(map);
		assertEquals(Arrays.asList("7", "4", "5", "3"), rowIds());
		assertToastCounts(4);

		// "kauno g" matches place 7's "Kauno g. 5" but not "Kauno pl. 2".
		type("kauno g");
		assertEquals(Arrays.asList("7"), rowIds());
		assertToastCounts(1);
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_erase).getVisibility());
		// Upper case and letters typed without diacritics must still match "Kėdainių g. 12" and
		// "Šv. Gertrūdos g. 7".
		type("KĖDAINIŲ G");
		assertEquals(Arrays.asList("3"), rowIds());
		type("sv gertrudos");
		assertEquals(Arrays.asList("5"), rowIds());
		// "g" keeps 7, 5 and 3, whose addresses have a word starting with g, drops "Kauno pl. 2",
		// and keeps the nearest-first order.
		type("g");
		assertEquals(Arrays.asList("7", "5", "3"), rowIds());
		assertToastCounts(3);

		// Erasing must empty the box and bring back the full list and count.
		search.findViewById(R.id.search_erase).performClick();
		waitForSearch();
		assertEquals("", ((EditText) search.findViewById(R.id.search_box)).getText().toString());
		assertEquals(Arrays.asList("7", "4", "5", "3"), rowIds());
		assertToastCounts(4);
	}

	@Test
	public void tappedRowOpensInPlaceWithThePlacesIdAndActions() throws Exception {
		AtmMapActivity map = launch();
		// Place 7 gets a web address, a feedback link, a feedback count, a rating and a phone
		// number; place 9 gets only a web address without a scheme.
		store(with(place(7, "Prekyba", "Vaistinės", 54.9001, 23.9000, "Kauno g. 5"),
				"'WEB_URL':'https://www.kaunas.lt','FEEDBACK_URL':'https://atsiliepimai.lt/7',"
						+ "'FEEDBACK_COUNT':3,'RATING':4.5,'PHONE':'+37037000000'"),
				with(place(9, "Turizmas", "Muziejai", 54.9010, 23.9000, "Kauno pl. 2"),
						"'WEB_URL':'www.muziejus.lt'"));
		restart();
		openSearch(map);

		View row = tap(0);
		// A tapped row expands and shows the pin for that place.
		assertTrue(row.findViewById(R.id.poi_details_pin).isShown());
		assertEquals("7", ((TextView) row.findViewById(R.id.atm_id)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.feedback_count)).getText().toString());
		row.findViewById(R.id.poi_details_call).performClick();
		assertEquals("tel:+37037000000", shadowOf(search).getNextStartedActivity().getDataString());
		row.findViewById(R.id.poi_details_web).performClick();
		assertEquals("https://www.kaunas.lt", shadowOf(search).getNextStartedActivity().getDataString());
		row.findViewById(R.id.rl_three).performClick();
		assertEquals("https://atsiliepimai.lt/7", shadowOf(search).getNextStartedActivity().getDataString());
		// No fix is given in this test, so directions only toasts and starts nothing.
		row.findViewById(R.id.poi_details_directions).performClick();
		assertEquals(search.getString(R.string.no_courrent_location), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		row = tap(1);
		assertEquals("9", ((TextView) row.findViewById(R.id.atm_id)).getText().toString());
		// Tapping row 1 collapses row 0, which no longer holds a pin view.
		assertNull(list().getChildAt(0).findViewById(R.id.poi_details_pin));
		row.findViewById(R.id.poi_details_web).performClick();
		assertEquals("http://www.muziejus.lt", shadowOf(search).getNextStartedActivity().getDataString());
	}

	@Test
	public void pinBringsTheMapToThePlaceWithItsSubcategoryCheckedAgain() throws Exception {
		AtmMapActivity map = launch();
		store(place(8, "Turizmas", "Muziejai", 54.8972, 23.8861, "Rotušės a. 1"));
		restart();
		CheckBox muziejai = openTurizmas(map);
		assertTrue(muziejai.isChecked());
		// Unchecking the only subcategory and saving must leave the map empty, so the pin's
		// recheck can be seen.
		muziejai.performClick();
		map.findViewById(R.id.save_state_btn).performClick();
		idle();
		assertEquals(new ArrayList<Integer>(), placesOnMap());

		openSearch(map);
		pinFirstRowBackToTheMap(map);
		// The result's INTENT_ID carries place 8.
		assertEquals(8, shadowOf(search).getResultIntent().getIntExtra(OfflineSearch.INTENT_ID, -1));
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// The map must centre on the place in microdegrees (54.8972 → 54897200) and zoom to level
		// 19.
		assertEquals(new GeoPoint(54897200, 23886100), mapView.getMapCenter());
		assertEquals(19, mapView.getZoomLevel());
		awaitPlacesOnMap(8);
		assertTrue(openTurizmas(map).isChecked());
	}

	@Test
	public void afterANewSubcategoryJoinsTheRowsKeepNameOrderAndThePinChecksThePlacesOwnRow() throws Exception {
		AtmMapActivity map = launch();
		store(place(1, "Turizmas", "Fortai", 54.8980, 23.9000, "Forto g. 1"),
				place(2, "Turizmas", "Muziejai", 54.8990, 23.9100, "Rotušės a. 1"),
				place(3, "Turizmas", "Viešbučiai", 54.8970, 23.8900, "Viešbučio g. 3"));
		restart(); // Fortai checked, the others not, saved when the map pauses
		// The new subcategory arrives after the others' checked state was saved.
		store(place(4, "Turizmas", "Lankytinos vietos", 54.9000, 23.9200, "Parko g. 4"));
		restart();
		categoryButton(Category.TURIZMAS).performClick();
		// Rows must follow name order, with the new subcategory second.
		assertEquals(Arrays.asList("Fortai", "Lankytinos vietos", "Muziejai", "Viešbučiai"),
				texts(map.findViewById(R.id.answerPanel)));
		// Cancelling leaves the saved checked state unchanged.
		map.findViewById(R.id.cancel_state_btn).performClick();

		openSearch(map);
		type("viesbucio");
		pinFirstRowBackToTheMap(map);
		// Place 3 must appear, which needs its own Viešbučiai row checked now that the new row has
		// shifted the positions.
		awaitPlacesOnMap(3);
	}

	/** Taps the pin of the search's first row; Android hands its result to the stopped map (targetSdk 22). */
	private void pinFirstRowBackToTheMap(AtmMapActivity map) {
		tap(0).findViewById(R.id.poi_details_pin).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The result arrives between stop and restart, so the map handles it before it resumes.
		controller.pause().stop();
		shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		controller.restart().resume();
	}

	/** Opens the Turizmas category and returns its only subcategory's check box. */
	private CheckBox openTurizmas(AtmMapActivity map) {
		categoryButton(Category.TURIZMAS).performClick();
		// Takes the first check box found in the answer panel.
		return (CheckBox) map.findViewById(R.id.answerPanel).findViewById(R.id.answer_check);
	}

	private static String with(String place, String fields) {
		// Drops the place string's last character, expected to be the closing brace, and appends
		// the fields. For example, "{…}" with "'WEB_URL':'x'" becomes "{…,'WEB_URL':'x'}".
		return place.substring(0, place.length() - 1) + "," + fields + "}";
	}

	private void openSearch(AtmMapActivity map) throws InterruptedException {
		map.findViewById(R.id.offline_search).performClick();
		// The start is taken from the for-result list and then also from the plain
		// started-activity list, so it does not linger for later checks on the map.
		request = shadowOf(map).getNextStartedActivityForResult().intent;
		shadowOf(map).getNextStartedActivity();
		search = Robolectric.buildActivity(OfflineSearch.class, request).setup().get();
		waitForSearch();
	}

	/** A search runs while the loading image shows; its onPostExecute hides it. */
	private void waitForSearch() throws InterruptedException {
		View loading = search.findViewById(R.id.animation_img);
		// Gives the search up to 500 rounds of 10 ms before failing.
		for (int i = 0; i < 500; i++) {
			idle();
			if (loading.getVisibility() != View.VISIBLE) {
				return;
			}
			Thread.sleep(10);
		}
		fail("the search did not finish");
	}

	private void type(String text) throws InterruptedException {
		((EditText) search.findViewById(R.id.search_box)).setText(text);
		waitForSearch();
	}

	private ListView list() {
		return (ListView) search.findViewById(R.id.atms_by_city);
	}

	private List<String> rowIds() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++) {
			ids.add(((TextView) list().getChildAt(i).findViewById(R.id.atm_id)).getText().toString());
		}
		// Reads the laid-out children; comparing their number with the adapter count makes sure no
		// result is left unlaid.
		assertEquals(list().getCount(), ids.size());
		return ids;
	}

	private void assertToastCounts(int count) {
		// Expected toast form: the found label, the count, then the items label, each separated by
		// one space.
		assertEquals(search.getString(R.string.atms_found) + " " + count + " "
				+ search.getString(R.string.atms_atms), ShadowToast.getTextOfLatestToast());
	}

	private View tap(int position) {
		// Passes the row view, its position and the adapter id, as a real tap would. The child is
		// fetched again after idle, because the list may have rebuilt its rows.
		list().performItemClick(list().getChildAt(position), position, list().getItemIdAtPosition(position));
		idle();
		return list().getChildAt(position);
	}
}
