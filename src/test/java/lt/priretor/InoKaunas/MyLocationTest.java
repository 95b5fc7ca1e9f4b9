/*
 * Robolectric tests for the map's my-location behaviour: the my-place button, the recentring and
 * zoom on the first fix, and the address panel. Fixes reach the app through
 * ShadowLocationManager.simulateLocation, or straight into the map's MyLocationOverlay. The
 * AddressBook shadow makes Geocoder.getFromLocation answer from one static list, which each test
 * sets first. The first-fix work finishes asynchronously, so tests poll the app's IS_MAP_RECENTER
 * preference with waitFor, which sleeps and idles the looper in turns. panelShown records the
 * panel's texts on every layout, so the test can read what was last shown.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.util.MyApp;
import lt.priretor.InoKaunas.util.PrefName;

/**
 * My location: fixes given to Android's LocationManager, addresses from the Geocoder.
 */
@Config(shadows = MyLocationTest.AddressBook.class)
public class MyLocationTest extends AppTestBase {

	/** The Geocoder's answer for every app Geocoder (Robolectric's keeps one per instance). */
	@Implements(Geocoder.class)
	public static class AddressBook {
		/**
		 * Static, so every Geocoder instance answers from the same list; it also outlives a single
		 * test, which is why each test assigns it before launching.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Returns at most max entries. For example, with one stored address and max 5 it
			// returns subList(0, 1); an empty list gives an empty result.
			return addresses.subList(0, Math.min(max, addresses.size()));
		}
	}

	/**
	 * Fix coordinates in degrees; the expected GeoPoints multiply them by 1E6 and truncate through
	 * the int cast.
	 */
	private static final double LAT = 54.8985, LON = 23.9036;

	@Test
	public void myPlaceButtonToastsWithoutFixThenCentresOnTheLastFixAndShowsItsCoordinates() throws Exception {
		AddressBook.addresses = new ArrayList<Address>();
		AtmMapActivity map = launch();
		View button = map.findViewById(R.id.my_place_button);
		MapView mapView = (MapView) map.findViewById(R.id.mapView);

		// Before any fix, the button only toasts the unknown-location message.
		button.performClick();
		assertEquals(map.getString(R.string.unknown_location), ShadowToast.getTextOfLatestToast());

		fix(LAT, LON);
		// The first fix triggers the once-per-start recentring; waiting until the flag clears
		// keeps that recentring from moving the map later in the test.
		assertTrue(waitFor(() -> !recentrePending(), 10000));
		fix(LAT + 0.01, LON + 0.02);
		// Panning away first makes centring by the button observable.
		mapView.getController().setCenter(new GeoPoint(55500000, 24500000));
		// The listener is installed before the click so it captures the texts that the click lays
		// out.
		List<String> panel = panelShown(map);
		button.performClick();
		idle();

		// The centre must be the latest fix, not the first one, in truncated microdegrees.
		assertEquals(new GeoPoint((int) ((LAT + 0.01) * 1E6), (int) ((LON + 0.02) * 1E6)), mapView.getMapCenter());
		// The book is empty, so the panel shows the raw coordinates joined by one space, under the
		// your-location heading.
		assertEquals(Arrays.asList(map.getString(R.string.your_location), (LAT + 0.01) + " " + (LON + 0.02)), panel);
	}

	@Test
	public void firstFixAfterAppStartCentresOnceZoomsToTheThreeNearestAndShowsTheAddress() throws Exception {
		// One address with two lines; the panel is expected to show each line followed by a space,
		// giving "Laisvės al. 82 Kaunas ".
		AddressBook.addresses = Arrays.asList(address("Laisvės al. 82", "Kaunas"));
		launch();
		// Place 1 is about 1.5 degrees away, and places 3, 4 and 2 are the three nearest. The zoom
		// must take in those three and leave place 1 out.
		store(place(1, "Turizmas", "Muziejai", LAT + 1.5, LON + 1.5, "Far"),
				place(2, "Turizmas", "Muziejai", LAT + 0.2, LON - 0.25, "Third"),
				place(3, "Turizmas", "Muziejai", LAT + 0.05, LON + 0.05, "Nearest"),
				place(4, "Turizmas", "Muziejai", LAT - 0.1, LON + 0.1, "Second"));
		restart();
		AtmMapActivity map = controller.get();
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		List<String> panel = panelShown(map);

		// The first fix, handed on the main thread as the LocationManager does: its work leaves the
		// places and the map to the UI thread, which does not run meanwhile.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof MyLocationOverlay) {
				((MyLocationOverlay) overlay).onLocationChanged(location(LAT, LON));
			}
		}
		// After 300 ms the flag must still be set, because the UI-thread half of the work has not
		// run. waitFor then idles until that work clears the flag.
		Thread.sleep(300);
		assertTrue(recentrePending());
		assertTrue(waitFor(() -> !recentrePending(), 10000));
		idle();

		assertEquals(new GeoPoint((int) (LAT * 1E6), (int) (LON * 1E6)), mapView.getMapCenter());
		assertTrue(inside(mapView, LAT + 0.2, LON - 0.25) && inside(mapView, LAT + 0.05, LON + 0.05)
				&& inside(mapView, LAT - 0.1, LON + 0.1));
		// The far place lies outside half the visible span, so the zoom fits only the nearest
		// three.
		assertFalse(inside(mapView, LAT + 1.5, LON + 1.5));
		assertEquals(Arrays.asList(map.getString(R.string.your_address), "Laisvės al. 82 Kaunas "), panel);

		// Neither the next fix nor the first fix after coming back to the map recentres it.
		GeoPoint panned = new GeoPoint(55500000, 24500000);
		mapView.getController().setCenter(panned);
		fix(LAT + 0.01, LON);
		restart();
		fix(LAT + 0.02, LON);
		// waitFor returns false if the centre stays at the panned point through one second of
		// idling, which is what the test requires.
		assertFalse(waitFor(() -> !panned.equals(mapView.getMapCenter()), 1000));
	}

	/** The texts the address panel shows in the layouts from now on, the latest kept. */
	private List<String> panelShown(AtmMapActivity map) {
		View panel = map.findViewById(R.id.current_location_display_view);
		List<String> seen = new ArrayList<String>();
		// Only non-empty snapshots replace the list, so a layout that briefly empties the panel
		// does not erase the last texts shown.
		panel.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			List<String> now = texts(panel);
			if (!now.isEmpty()) {
				seen.clear();
				seen.addAll(now);
			}
		});
		return seen;
	}

	private void fix(double lat, double lon) {
		// The shadow passes the location to the LocationManager's registered listeners; idle then
		// runs whatever they posted to the main looper.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
		idle();
	}

	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Accuracy and both timestamps are set to now, so the fix carries the fields of a fresh
		// GPS reading.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The app's once-per-start recentring flag, cleared as the first-fix work's last step. */
	private boolean recentrePending() {
		// Defaults to false, so an absent preference counts as no recentring pending.
		return ((MyApp) app()).getAppPrefBoolean(PrefName.IS_MAP_RECENTER, false);
	}

	/**
	 * Polls every 20 ms, idling the looper between checks, until the condition holds or the
	 * deadline passes. It returns one last check, so a condition met at the deadline still counts.
	 */
	private boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		return condition.getAsBoolean();
	}

	private static boolean inside(MapView mapView, double lat, double lon) {
		GeoPoint c = mapView.getMapCenter();
		// A point counts as visible when its distance from the centre in microdegrees is under
		// half the span on each axis.
		return Math.abs(lat * 1E6 - c.getLatitudeE6()) < mapView.getLatitudeSpan() / 2
				&& Math.abs(lon * 1E6 - c.getLongitudeE6()) < mapView.getLongitudeSpan() / 2;
	}

	private static Address address(String... lines) {
		// Address lines take indices 0, 1, … in the order given.
		Address address = new Address(Locale.ENGLISH);
		for (int i = 0; i < lines.length; i++) {
			address.setAddressLine(i, lines[i]);
		}
		return address;
	}
}
