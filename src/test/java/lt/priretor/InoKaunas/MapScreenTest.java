/*
 * Robolectric tests of the map screen. Places are stored through AtmServiceImpl, then the map is
 * left and resumed so it reads them. The tests click views and send touches to the MapView, read
 * markers from the CustomItemizedOverlay layers, and check dialogs, toasts and started intents
 * through Robolectric's shadows. The later tests call buildAtmMap, getSubcategories and
 * SubcategoriesStateManager directly. The helpers move the map and poll to get fresh markers,
 * because the app rebuilds them once the centre holds still.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.dom.Subcategory;
import lt.priretor.InoKaunas.dom.SubcategoryState;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;
import lt.priretor.InoKaunas.overlay.AtmOverlayItem;
import lt.priretor.InoKaunas.overlay.CustomItemizedOverlay;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.util.MyApp;
import lt.priretor.InoKaunas.util.PrefName;
import lt.priretor.InoKaunas.util.SubcategoriesStateManager;

/**
 * The map screen: the category filter, the markers, a single marker's details and actions, a
 * grouped marker's list, then the rules they rest on.
 */
public class MapScreenTest extends AppTestBase {

	/**
	 * Two Turizmas places in different subcategories, so each row of the list governs one place.
	 */
	private static final String MUSEUM = place(1, "Turizmas", "Muziejai", 54.9185, 23.9036, "Muziejaus g. 1");
	private static final String HOTEL = place(2, "Turizmas", "Viešbučiai", 54.8785, 23.9036, "Viešbučio g. 2");
	/** A place with every detail the dialog shows. */
	private static final String BANK = place(3, "Verslo įstaigos", "Bankai", 54.8985, 23.9136, "Banko g. 3")
			.replace("}", ",'PHONE':'+37037123456','EMAIL':'bankas@example.lt','WEB_URL':'www.bankas.lt','RATING':3.5}");

	@Test
	public void savedCategoryChoicesDecideWhichPlacesStayOnTheMapAndCancelKeepsThem() throws Exception {
		// Both places are stored and the map is resumed before any click, so the screen has
		// already read them.
		AtmMapActivity map = start(MUSEUM, HOTEL);

		click(categoryButton(Category.TURIZMAS));
		assertEquals(Arrays.asList("Muziejai", "Viešbučiai"), texts(map.findViewById(R.id.answerPanel)));
		click(map.findViewById(R.id.select_deselect_all_btn)); // not all checked: checks all
		click(map.findViewById(R.id.save_state_btn));
		// shown waits only for the click's looper drain, so the redraw after saving is already
		// done by then.
		assertEquals("[1, 2]", shown());

		click(categoryButton(Category.TURIZMAS));
		// Unchecking the hotel's row and saving drops place 2 only.
		click(row("Viešbučiai"));
		click(map.findViewById(R.id.save_state_btn));
		assertEquals("[1]", shown());

		click(categoryButton(Category.TURIZMAS));
		click(row("Viešbučiai"));
		// Cancel throws away the recheck that wasn't saved, so the hotel stays off.
		click(map.findViewById(R.id.cancel_state_btn));
		assertEquals("[1]", shown());

		click(categoryButton(Category.TURIZMAS));
		click(row("Viešbučiai"));
		map.onBackPressed(); // back saves too
		idle();
		assertEquals("[1, 2]", shown());

		click(categoryButton(Category.TURIZMAS));
		click(map.findViewById(R.id.select_deselect_all_btn)); // all checked: unchecks all
		// Clicking the open category's caption closes the list and keeps the all-unchecked choice,
		// as the empty map shows.
		click(map.findViewById(R.id.selected_category));
		assertEquals("[]", shown());

		// No VSI place is stored, so no list opens: a toast names the category and the panel stays
		// gone.
		click(categoryButton(Category.VSI));
		assertEquals("Nėra subkategorijų Viešosios įstaigos kategorijai", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, map.findViewById(R.id.answerPanel).getVisibility());
	}

	/**
	 * Native graphics, so drawing the MapView yields real pixels to compare.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRebuiltLayerDrawsEachSingleMarkerWithItsOwnSubcategorysPin() throws Exception {
		AtmMapActivity map = start(MUSEUM, HOTEL);
		click(categoryButton(Category.TURIZMAS));
		click(map.findViewById(R.id.select_deselect_all_btn));
		click(map.findViewById(R.id.save_state_btn)); // rebuilds the markers
		CustomItemizedOverlay layer = null;
		for (Overlay overlay : mapView().getOverlays()) {
			// Picks the Turizmas layer; if several matched, the last one would win.
			if (overlay instanceof CustomItemizedOverlay && ((CustomItemizedOverlay) overlay).getBank() == Category.TURIZMAS) {
				layer = (CustomItemizedOverlay) overlay;
			}
		}
		AtmOverlayItem second = (AtmOverlayItem) layer.getItem(1); // the layer's marker is its first's pin

		Bitmap screen = Bitmap.createBitmap(mapView().getWidth(), mapView().getHeight(), Bitmap.Config.ARGB_8888);
		mapView().draw(new Canvas(screen));
		// The marker's point in MapView pixels, the same frame the drawn bitmap uses.
		Point point = mapView().getProjection().toPixels(second.getPoint(), null);
		Bitmap pin = BitmapFactory.decodeResource(map.getResources(), second.getAtm().getSubcategoryData().getPinRes());
		// The pin stands on its point, so the pin bitmap's pixel (12, 10) should appear 20 pixels
		// above it; hex strings make a mismatch easy to read.
		assertEquals(Integer.toHexString(pin.getPixel(12, 10)), Integer.toHexString(screen.getPixel(point.x, point.y - 20)));
	}

	@Test
	public void tapOnAMarkerOpensItsDetailsWhoseActionsStartTheirIntentsOrSayWhatIsMissing() throws Exception {
		AtmMapActivity map = start(BANK);
		// awaitMarker moves the map onto the bank and returns the rebuilt marker that holds it.
		tap(awaitMarker(3));
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Place 3", text(details, R.id.title));
		assertEquals("Banko g. 3", text(details, R.id.addr));
		List<Integer> stars = new ArrayList<Integer>();
		for (int star : new int[] { R.id.rating_star1, R.id.rating_star2, R.id.rating_star3, R.id.rating_star4,
				R.id.rating_star5 }) {
			// The drawable resource each star's background was inflated from.
			stars.add(shadowOf(details.findViewById(star).getBackground()).getCreatedFromResId());
		}
		int full = R.drawable.star_full;
		// A rating of 3.5 gives three full stars, one half star and one empty star.
		assertEquals(Arrays.asList(full, full, full, R.drawable.star_half, R.drawable.star_empty), stars);
		click(details.findViewById(R.id.poi_details_call));
		assertIntent(Intent.ACTION_DIAL, "tel:+37037123456");
		click(details.findViewById(R.id.poi_details_web));
		// The stored web address has no scheme; the intent shows it with the http scheme added.
		assertIntent(Intent.ACTION_VIEW, "http://www.bankas.lt");
		click(details.findViewById(R.id.poi_details_mail));
		assertArrayEquals(new String[] { "bankas@example.lt" },
				assertIntent(Intent.ACTION_SEND, null).getStringArrayExtra(Intent.EXTRA_EMAIL));
		click(details.findViewById(R.id.poi_details_directions));
		// With no location fix, directions toast that the location is unknown and start nothing.
		assertEquals("Jūsų buvimo vieta nežinoma", ShadowToast.getTextOfLatestToast());

		click(details.findViewById(R.id.poi_details_report));
		Dialog report = ShadowDialog.getLatestDialog();
		// The report dialog has the same dialog_title caption view that MyDialog fills.
		assertEquals("Pranešti apie klaidą", text(report, R.id.dialog_title));
		((Spinner) report.findViewById(R.id.email_reason)).setSelection(1);
		((EditText) report.findViewById(R.id.email_text)).setText("Perkelta");
		click(report.findViewById(R.id.send_button));
		Intent mail = assertIntent(Intent.ACTION_SEND, null);
		assertArrayEquals(new String[] { "info@inokaunas.lt" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[INOKaunas] Neteisinga informacija", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body lists id, title, address with city, and the coordinates as stored, then the
		// text typed in the dialog.
		assertEquals("Vietos ID: 3\nVieta: Place 3\nAdresas: Banko g. 3, Kaunas\nKoordinatės: 54.8985 23.9136\n\n"
				+ "Papildoma informacija:\nPerkelta", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Sending closes the report dialog.
		assertFalse(report.isShowing());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.9);
		fix.setLongitude(23.9);
		// The simulated fix at 54.9, 23.9 becomes the start point of the directions link.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The first fix's handling ends by clearing IS_MAP_RECENTER, after centring on the user.
		for (int i = 0; i < 100 && ((MyApp) MyApp.getContext()).getAppPrefBoolean(PrefName.IS_MAP_RECENTER, true); i++) {
			idle();
			Thread.sleep(50);
		}
		// The marker is fetched anew, since the map was centred on the user in the meantime.
		tap(awaitMarker(3));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.poi_details_directions));
		// saddr is the fix; daddr is the bank's stored coordinates.
		assertIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?saddr=54.9,23.9&daddr=54.8985,23.9136");

		// Offline: the actions see no network.
		ConnectivityManager connectivity = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, both directions and the report's send must toast instead of
		// starting an activity.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AtmOverlayItem marker = awaitMarker(3);
		tap(marker);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.poi_details_directions));
		assertEquals("Nėra interneto ryšio", ShadowToast.getTextOfLatestToast());
		// The reset keeps the next check from passing on the first toast's text.
		ShadowToast.reset();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.poi_details_report));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.send_button));
		assertEquals("Nėra interneto ryšio", ShadowToast.getTextOfLatestToast());
		// Earlier intents were each taken by assertIntent, so null here means neither offline
		// action started one.
		assertEquals(null, shadowOf(map).getNextStartedActivity());

		// Back online, the markers built offline see the network when tapped.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		tap(marker);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.poi_details_directions));
		assertIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?saddr=54.9,23.9&daddr=54.8985,23.9136");
	}

	@Test
	public void tapOnAGroupedMarkerListsItsPlacesAndAChosenOneOpensItsDetails() throws Exception {
		// A pharmacy and a station 0.0002 degrees of latitude and 0.0004 of longitude apart, in
		// different categories. The next line checks that they share one marker.
		start(place(4, "Prekyba", "Vaistinės", 54.8985, 23.9036, "Vaistinės g. 4"),
				place(5, "Transportas", "Stotys", 54.8987, 23.9040, "Stoties g. 5"));
		AtmOverlayItem group = awaitMarker(4);
		assertEquals(2, group.getList().size());

		tap(group);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The close button in the list dialog dismisses it.
		click(list.findViewById(R.id.dialog_close_button));
		assertFalse(list.isShowing());

		tap(group);
		list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = list.getListView().getAdapter();
		List<String> rowTexts = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list.getListView());
			rowTexts.add(text(row, R.id.title) + ": " + text(row, R.id.addr));
		}
		// The rows are compared as a sorted set, so the check doesn't depend on row order.
		assertEquals("[Place 4: Vaistinės g. 4, Kaunas, Place 5: Stoties g. 5, Kaunas]",
				new TreeSet<String>(rowTexts).toString());
		int station = rowTexts.indexOf("Place 5: Stoties g. 5, Kaunas");
		// The row is found by its text, then clicked by position with no view passed.
		list.getListView().performItemClick(null, station, station);
		idle();
		assertEquals("Place 5", text(ShadowDialog.getLatestDialog(), R.id.title));
	}

	@Test
	public void buildAtmMapGroupsVisiblePlacesWithin150PixelsAtTheirMeanPoint() throws Exception {
		AtmMapActivity map = launch();
		mapView().getController().setCenter(new GeoPoint(54898500, 23903600));
		mapView().getController().setZoom(13);
		// One pixel of longitude at zoom 13: 360 degrees over 256 << 13 = 2,097,152 pixels, about
		// 0.000172 degrees. B is 140 such steps north of A and C is 160 south.
		double pixel = 360.0 / (256 << 13); // degrees
		// getLongitudeSpan is in micro-degrees, so /2E6 gives half the span in degrees; 0.0001
		// more puts place 4 just past the east edge.
		double east = 23.9036 + mapView().getLongitudeSpan() / 2E6 + 0.0001;
		List<Poi> pois = store(place(1, "Prekyba", "Vaistinės", 54.8985, 23.9036, "A"),
				place(2, "Prekyba", "Vaistinės", 54.8985 + 140 * pixel, 23.9036, "B"),
				place(3, "Prekyba", "Vaistinės", 54.8985 - 160 * pixel, 23.9036, "C"),
				place(4, "Prekyba", "Vaistinės", 54.8985, east, "outside"));
		Poi anchor = pois.get(0), near = pois.get(1), far = pois.get(2);

		Map<GeoPoint, List<Poi>> expected = new HashMap<GeoPoint, List<Poi>>();
		// The group's point is the integer mean of its members' micro-degree latitudes at their
		// shared longitude. Place 4, off screen, is in no entry.
		expected.put(new GeoPoint((anchor.getLatitudeE6() + near.getLatitudeE6()) / 2, anchor.getLongitudeE6()),
				Arrays.asList(anchor, near));
		expected.put(new GeoPoint(far.getLatitudeE6(), far.getLongitudeE6()), Arrays.asList(far));
		assertEquals(expected, map.buildAtmMap(pois));
	}

	@Test
	public void subcategoriesAreListedOnceInNameOrderOtherLastAndUncheckingTakesTheirPlacesOffUntilChecked()
			throws Exception {
		AtmMapActivity map = launch();
		// Muziejai appears twice, Pilys and Bažnyčios are both in Turizmas, and Bažnyčios is also
		// in another category, so the listing must dedupe and stay within one category.
		List<Poi> onMap = store(place(1, "Turizmas", "Viešbučiai", 54.9, 23.9, "A"),
				place(2, "Turizmas", "Pilys", 54.9, 23.9, "B"), place(3, "Turizmas", "Muziejai", 54.9, 23.9, "C"),
				place(4, "Turizmas", "Muziejai", 54.9, 23.9, "D"), place(5, "Turizmas", "Bažnyčios", 54.9, 23.9, "E"),
				place(6, "Turizmas", "Fortai", 54.9, 23.9, "F"),
				place(7, "Viešosios įstaigos", "Bažnyčios", 54.9, 23.9, "G"));
		Map<Category, List<SubcategoryWithState>> states = new HashMap<Category, List<SubcategoryWithState>>();
		for (Category category : Category.values()) {
			states.put(category, new ArrayList<SubcategoryWithState>());
		}
		List<String> listed = new ArrayList<String>();
		// Each listed subcategory gets a checked (Y) state with an empty place list; the manager
		// is given an empty list for every other category.
		for (Subcategory subcategory : new AtmServiceImpl(map).getSubcategories(Category.TURIZMAS)) {
			listed.add(subcategory.getSortorder() + " " + subcategory.getName());
			states.get(Category.TURIZMAS).add(new SubcategoryWithState(subcategory,
					new SubcategoryState(subcategory, "Y", new ArrayList<Poi>())));
		}
		// Pilys and Bažnyčios have no rows of their own; they fall under the single other entry,
		// named Turizmas, Kita and listed last. The numbers are the sortorders 0 to 3.
		assertEquals("[0 Fortai, 1 Muziejai, 2 Viešbučiai, 3 Turizmas, Kita]", listed.toString());
		SubcategoriesStateManager manager = new SubcategoriesStateManager(map, states);

		// Values follow the listing: Fortai Y, Muziejai N, Viešbučiai Y, other N. onMap loses the
		// museums 3 and 4 and the other entry's 2 and 5; place 7 is in another category and stays.
		choose(manager, onMap, "Y", "N", "Y", "N");
		assertEquals("[1, 6, 7]", ids(onMap));
		choose(manager, onMap, "Y", "N", "Y", "N"); // saved again unchanged: nothing is lost
		// Checking every row returns all seven places to onMap.
		choose(manager, onMap, "Y", "Y", "Y", "Y");
		assertEquals("[1, 2, 3, 4, 5, 6, 7]", ids(onMap));
	}

	/** Sets Turizmas' answers in list order and saves them, as the map screen does. */
	private static void choose(SubcategoriesStateManager manager, List<Poi> onMap, String... values) {
		// The manager's own answers list is edited, then handed back with onMap, which the update
		// changes in place.
		List<SubcategoryWithState> answers = manager.getSubcategories(Category.TURIZMAS);
		for (int i = 0; i < values.length; i++) {
			answers.get(i).getStateData().setUserEnteredValue(values[i]);
		}
		manager.updateSubcategories(Category.TURIZMAS, answers, onMap);
	}

	private static String ids(List<Poi> pois) {
		// A TreeSet gives each id once, in order, so the string doesn't depend on list order.
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Poi poi : pois) {
			ids.add(poi.getId());
		}
		return ids.toString();
	}

	/** Stores the places and comes back to the map, which reads them when it starts. */
	private AtmMapActivity start(String... places) throws Exception {
		// launch comes first because store needs the running activity; restart then makes the map
		// read the new places.
		launch();
		store(places);
		restart();
		return controller.get();
	}

	private View row(String name) {
		ViewGroup list = (ViewGroup) controller.get().findViewById(R.id.answer_list);
		// Runs until a row's visible texts contain the name, so the name must be in the list.
		for (int i = 0;; i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
	}

	private void click(View view) {
		// performClick returns false when no click listener is set, so this also asserts that the
		// view reacts.
		assertTrue(view.performClick());
		idle();
	}

	private static String text(Dialog dialog, int id) {
		// Searches the dialog's whole window, caption included, not only its content view.
		return text(dialog.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Intent assertIntent(String action, String data) {
		// getNextStartedActivity takes intents off the queue in start order, so each call checks
		// the next one.
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		// A null data skips the data check; the mail intents carry their content in extras.
		if (data != null) {
			assertEquals(data, intent.getDataString());
		}
		return intent;
	}

	private MapView mapView() {
		return (MapView) controller.get().findViewById(R.id.mapView);
	}

	private String shown() {
		// The drawn places' ids, each once and sorted, read without waiting.
		return new TreeSet<Integer>(placesOnMap()).toString();
	}

	private static List<Poi> pois(AtmOverlayItem marker) {
		return marker.getAtm() != null ? Arrays.asList(marker.getAtm()) : marker.getList();
	}

	/**
	 * Counts awaitMarker calls; the count is added to the target latitude so that no two calls aim
	 * at the same centre.
	 */
	private int moves;

	/**
	 * Moves the map onto the place, as a user's drag would, and waits for the rebuilt markers
	 * (the app rebuilds them once the centre holds still); returns the marker holding the place.
	 */
	private AtmOverlayItem awaitMarker(int id) throws Exception {
		// Markers from before the move are skipped, so only a rebuilt one can match.
		List<AtmOverlayItem> old = markers();
		Poi poi = new AtmServiceImpl(controller.get()).findById(id);
		// A centre never used before, so the app's poller sees the move whatever it last saw.
		moves++;
		// The offset is the call count in micro-degrees; for example, the third call aims 3
		// micro-degrees north of the place.
		mapView().getController().animateTo(new GeoPoint(poi.getLatitudeE6() + moves, poi.getLongitudeE6()));
		// Up to 100 polls 50 ms apart, about five seconds, draining the looper each time.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			idle();
			for (AtmOverlayItem item : markers()) {
				for (Poi one : old.contains(item) ? new ArrayList<Poi>() : pois(item)) {
					if (one.getId() == id) {
						return item;
					}
				}
			}
		}
		throw new AssertionError("no marker for place " + id + ": " + shown());
	}

	/** A finger's tap on the map, just above the marker's point (a pin stands on it). */
	private void tap(AtmOverlayItem marker) {
		MapView mapView = mapView();
		// MapView pixels; the view's window offset added below turns them into decor-view
		// coordinates.
		Point point = mapView.getProjection().toPixels(marker.getPoint(), null);
		int[] origin = new int[2];
		mapView.getLocationInWindow(origin);
		float x = origin[0] + point.x;
		// The tap lands 5 pixels above the point, on the pin that stands there.
		float y = origin[1] + point.y - 5;
		View window = controller.get().getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up follows down after 80 ms at the same spot, so it reads as a tap, not a drag or long
		// press.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
