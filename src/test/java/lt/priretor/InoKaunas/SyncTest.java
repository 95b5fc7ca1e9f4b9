/*
 * Drives the app's sync against a ContentServer that serves a JSON file, which is rewritten
 * between steps to change what the server returns. Tests launch the map, wait for its reachability
 * preference, then sync either through the settings' update row or through UpdateActivity.callMe.
 * A sync through the settings swaps the map field for the map the settings open. The server is
 * created lazily by serve() and stopped after each test. A third test calls AtmServiceImpl
 * directly to check the latest-date and insert, update and delete counts.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.activity.PreferencesActivity;
import lt.priretor.InoKaunas.activity.UpdateActivity;
import lt.priretor.InoKaunas.config.Config;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.dto.DeletedRecord;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.util.PrefManager;
import lt.priretor.InoKaunas.util.PrefName;
import mcpservice.ContentServer;

/**
 * The sync with the content server from the settings and through UpdateActivity.callMe, the map
 * the settings then open through AtmMapActivity.callMe, the map's reachability check and the
 * service rules the sync rests on.
 */
public class SyncTest extends AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Null until the first serve() call, so the server is shared across all serve() calls within
	 * one test.
	 */
	private ContentServer server;
	private File data;
	private AtmMapActivity map;

	@Test
	public void syncsTheServersPlacesThenOnlyItsChanges() throws Exception {
		serve("first");
		map = start();
		// The map writes the reachability preference asynchronously, so the test polls until it is
		// set.
		waitFor(() -> reachable() != null);
		assertEquals("true", reachable());

		assertEquals("inserted 3 updated 0 deleted 0", syncFromSettings());
		assertEquals("[1 Rotušės a. 1, 2 Laisvės al. 82, 3 Vytauto pr. 24]", places());
		// The map the settings open shows the synced places without being moved.
		awaitPlacesOnMap(1, 2, 3);

		serve("later");
		// Against the first state: place 5 is new, place 2's address changes from 82 to 90, and
		// place 1 is gone.
		assertEquals("inserted 1 updated 1 deleted 1", syncFromSettings());
		assertEquals("[2 Laisvės al. 90, 3 Vytauto pr. 24, 5 Savanorių pr. 206]", places());
		awaitPlacesOnMap(2, 3, 5);
		// A second sync against the same server state finds nothing to insert, update or delete.
		assertEquals("inserted 0 updated 0 deleted 0", sync(true));

		Location here = new Location("gps");
		AtmMapActivity.callMe(map, here);
		// callMe clears the database-updated flag and opens the map with the location as the
		// "userLocation" extra.
		assertFalse(new PrefManager(map).getDatabaseUpdated());
		Intent opened = shadowOf(map).getNextStartedActivity();
		assertEquals(AtmMapActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(here, opened.getParcelableExtra("userLocation"));
	}

	@Test
	public void withoutTheServerTheSyncSaysUnreachableOrPleaseConnect() throws Exception {
		map = start();
		waitFor(() -> reachable() != null);
		assertEquals("false", reachable());

		// With the network up but no server, the message is the unreachable one; clearing the
		// active network gives the connect message instead.
		assertEquals("The server is unreachable", sync(true));
		assertEquals("Please connect to the internet and try again", sync(false));
		assertEquals(0, new AtmServiceImpl(map).getAllAtms().size());
	}

	@Test
	public void serviceKeepsTheNewestTimestampsAndLeavesUnknownCategoriesOut() throws Exception {
		map = start();
		AtmServiceImpl service = new AtmServiceImpl(map);
		// On an empty database, each latest date is 2012-01-01 00:00:00.
		assertEquals("2012-01-01 00:00:00", date(service.getLatestCreatedDate()));
		assertEquals("2012-01-01 00:00:00", date(service.getLatestUpdatedDate()));
		assertEquals("2012-01-01 00:00:00", date(service.getLatestDeletedDate()));

		List<Poi> places = new ArrayList<Poi>();
		for (Map<String, Object> one : serverData("first").get("places")) {
			places.add(mapper.convertValue(one, Poi.class));
		}
		assertEquals(3, service.insertAtms(places));
		// Three places are stored and place 4 is not, so one entry of the first state stays out of
		// the database.
		assertNull(service.findById(4));
		assertEquals("2013-01-04 10:00:00", date(service.getLatestCreatedDate()));
		assertEquals("2012-01-01 00:00:00", date(service.getLatestUpdatedDate()));

		places.get(0).setUpdateTimestamp(places.get(2).getCreateTimestamp());
		// Place 0 gets place 2's create time and place 1 gets place 0's; the latest updated date
		// is the newer of these, not the last one passed.
		places.get(1).setUpdateTimestamp(places.get(0).getCreateTimestamp());
		assertEquals(2, service.updateAtms(places.subList(0, 2)));
		assertEquals("2013-01-03 10:00:00", date(service.getLatestUpdatedDate()));

		// The deletions arrive newest first, yet the latest deleted date is the maximum,
		// 2013-03-05, rather than the last record's date.
		List<DeletedRecord> deletions = mapper.readValue("[{\"RECORD_ID\": 3, \"TIMESTAMP\": \"2013-03-05 10:00:00\"},"
				+ "{\"RECORD_ID\": 1, \"TIMESTAMP\": \"2013-03-04 10:00:00\"}]", new TypeReference<List<DeletedRecord>>() {});
		assertEquals(2, service.deleteAtms(deletions));
		assertEquals("2013-03-05 10:00:00", date(service.getLatestDeletedDate()));
		assertEquals("[2 Laisvės al. 82]", places());
		// Deleting places does not lower the latest created date.
		assertEquals("2013-01-04 10:00:00", date(service.getLatestCreatedDate()));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The map in English, as the language setting gives it. */
	private AtmMapActivity start() {
		// commit() writes synchronously, so the language is set before the map reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref language", "ENGLISH").commit();
		return launch();
	}

	/** Has the stand-in serve one state of sync-server.json, starting it on the app's address (surefire: 18089). */
	private void serve(String state) throws Exception {
		if (server == null) {
			data = folder.newFile("server.json");
			// The port is the text after the first colon of Config.SERVER.
			server = new ContentServer(Integer.parseInt(Config.SERVER.split(":")[1]), data);
			server.start();
		}
		// Each call rewrites the served file, so the running server returns the new state without
		// a restart.
		mapper.writeValue(data, serverData(state));
	}

	private Map<String, List<Map<String, Object>>> serverData(String state) throws Exception {
		return mapper.readValue(getClass().getResourceAsStream("/sync-server.json"),
				new TypeReference<Map<String, Map<String, List<Map<String, Object>>>>>() {}).get(state);
	}

	/** Starts the sync as UpdateActivity.callMe does and returns the message it finishes with. */
	private String sync(boolean online) throws Exception {
		if (!online) {
			// A null active network makes the sync treat the device as offline; when online is
			// true, the network is left as it is.
			shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		// The coordinates are in microdegrees, so 54898000 means 54.898 degrees.
		UpdateActivity.callMe(map, new GeoPoint(54898000, 23903000));
		return update(shadowOf(map).getNextStartedActivityForResult().intent).getStringExtra(UpdateActivity.INTENT_UPDATE_RESULT);
	}

	/**
	 * Syncs through the settings' update row, as from the map's menu, and returns the message the
	 * settings show; the map they then open becomes the app's screen.
	 */
	private String syncFromSettings() throws Exception {
		PreferencesActivity prefs = openSettings(map);
		// The map is paused and stopped, as it would be when the settings screen covers it.
		controller.pause().stop();
		clickPreference(prefs, "pref update");
		Intent request = shadowOf(prefs).getNextStartedActivityForResult().intent;
		Intent result = update(request);
		// The update sets the database-updated flag, and the settings clear it when they receive
		// the result.
		assertTrue(new PrefManager(map).getDatabaseUpdated());
		shadowOf(prefs).receiveResult(request, Activity.RESULT_OK, result);
		assertFalse(new PrefManager(map).getDatabaseUpdated());
		String message = ShadowToast.getTextOfLatestToast();
		Intent opened = shadowOf(prefs).getNextStartedActivity();
		assertEquals(AtmMapActivity.class.getName(), opened.getComponent().getClassName());
		// The map the settings opened becomes the current controller and map for the rest of the
		// test.
		controller = Robolectric.buildActivity(AtmMapActivity.class, opened).setup();
		map = controller.get();
		return message;
	}

	/** Runs the UpdateActivity the intent starts and returns the result it finishes with. */
	private Intent update(Intent intent) throws Exception {
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		// The update finishes asynchronously, so the test polls until the activity is finishing.
		waitFor(update::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		return shadowOf(update).getResultIntent();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 300 times at 50 ms each, about 15 seconds, idling the main looper between
		// polls; the final assert fails the test on timeout.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private String reachable() {
		// Returns null until the map has finished its reachability check.
		return PreferenceManager.getDefaultSharedPreferences(app()).getString(PrefName.IS_SERVER_REACHABLE.name(), null);
	}

	/** The stored places as "id address", by id. */
	private String places() {
		List<String> result = new ArrayList<String>();
		// getAtmsByDistance(null) lists the stored places; string sorting puts "10 …" before "2
		// …".
		for (Poi poi : new AtmServiceImpl(map).getAtmsByDistance(null)) {
			result.add(poi.getId() + " " + poi.getAddress());
		}
		result.sort(null);
		return result.toString();
	}

	private static String date(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
