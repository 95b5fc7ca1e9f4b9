/*
 * Robolectric tests that drive the map activity's options panel and the settings screen it opens,
 * then read back views, dialogs, toasts and started intents. Each step clicks a button or sends a
 * key and then calls idle, so work posted to the main looper runs before anything is checked.
 * openFromMenu opens the panel, clicks one option, and checks that the panel has closed and a
 * dialog is showing. Tests that need places store them and then restart, so the map reads them on
 * its next start. The dialog test uses the controller to pause, stop and destroy the activity
 * before each new launch.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import lt.priretor.InoKaunas.activity.AboutDialog;
import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.activity.OfflineSearch;
import lt.priretor.InoKaunas.activity.PreferencesActivity;
import lt.priretor.InoKaunas.activity.SponsorsDialog;
import lt.priretor.InoKaunas.activity.UpdateActivity;
import lt.priretor.InoKaunas.util.PrefManager;
import lt.priretor.InoKaunas.view.CustomMapView;

/**
 * The map's menu: the options panel, check/uncheck all, sponsors and about dialogs; and the
 * settings it opens: language, satellite view and the database update.
 */
public class MenuAndSettingsTest extends AppTestBase {

	@Test
	public void menuButtonMenuKeyAndBackToggleTheOptionsPanel() {
		AtmMapActivity map = launch();
		View panel = map.findViewById(R.id.options_menu);
		assertFalse(panel.isShown());
		// The same button both opens and closes the panel, so two clicks leave it hidden again.
		map.findViewById(R.id.menu_button).performClick();
		assertTrue(panel.isShown());
		map.findViewById(R.id.menu_button).performClick();
		assertFalse(panel.isShown());
		key(map, KeyEvent.KEYCODE_MENU);
		assertTrue(panel.isShown());
		key(map, KeyEvent.KEYCODE_MENU);
		assertFalse(panel.isShown());
		// Menu opens the panel and Back then only closes it; the final assertion checks that Back
		// did not also finish the activity.
		key(map, KeyEvent.KEYCODE_MENU);
		key(map, KeyEvent.KEYCODE_BACK);
		assertFalse(panel.isShown());
		assertFalse(map.isFinishing());
	}

	@Test
	public void uncheckAllEmptiesTheMapAndCheckAllRefillsIt() throws Exception {
		AtmMapActivity map = launch();
		// Two places in different categories; the restart makes the map load them from the store.
		store(place(1, "Turizmas", "Muziejai", 54.8972, 23.8861, "Rotušės a. 1"),
				place(2, "Verslo įstaigos", "Bankai", 54.8985, 23.9036, "Laisvės al. 82"));
		restart();
		// The map rebuilds its overlays once its centre moves.
		mapView(map).getController().setCenter(new GeoPoint(54898000, 23900000));
		awaitPlacesOnMap(1, 2);
		Button toggle = (Button) map.findViewById(R.id.option_uncheck_subcategories);

		map.findViewById(R.id.menu_button).performClick();
		// Unchecking all hides both places, switches the button's label to the check text and
		// closes the panel; the second round restores both the places and the label.
		toggle.performClick();
		awaitPlacesOnMap();
		assertEquals(map.getString(R.string.check_subcategories), toggle.getText().toString());
		assertFalse(map.findViewById(R.id.options_menu).isShown());

		map.findViewById(R.id.menu_button).performClick();
		toggle.performClick();
		awaitPlacesOnMap(1, 2);
		assertEquals(map.getString(R.string.uncheck_subcategories), toggle.getText().toString());
	}

	@Test
	public void sponsorsShowEveryPartnerAndATileOpensItsLink() {
		AtmMapActivity map = launch();
		Dialog dialog = openFromMenu(map, R.id.option_sponsors);
		assertTrue(dialog instanceof SponsorsDialog);
		// Expected layout: four rows holding 2, 2, 2 and 1 tiles, where names[r][t] is the first
		// text of tile t in row r. For example, row 2's second tile shows partner_levelup.
		int[] rows = { R.id.partner_layout_row1, R.id.partner_layout_row2, R.id.partner_layout_row3,
				R.id.partner_layout_row4 };
		int[] tilesPerRow = { 2, 2, 2, 1 };
		int[][] names = { { R.string.partner_priretor, R.string.partner_kaunas },
				{ R.string.partner_zoom, R.string.partner_levelup },
				{ R.string.partner_simbio, R.string.partner_imones }, { R.string.partner_es } };
		for (int r = 0; r < rows.length; r++) {
			LinearLayout row = (LinearLayout) dialog.findViewById(rows[r]);
			assertEquals(tilesPerRow[r], row.getChildCount());
			for (int t = 0; t < tilesPerRow[r]; t++) {
				assertEquals(map.getString(names[r][t]), texts(row.getChildAt(t)).get(0));
			}
		}
		((LinearLayout) dialog.findViewById(R.id.partner_layout_row2)).getChildAt(1).performClick();
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(map.getString(R.string.partner_levelup_link), started.getDataString());
	}

	@Test
	public void aboutShowsTheVersionAndTheLatestUpdateDate() throws Exception {
		AtmMapActivity map = launch();
		// The date is stored before the dialog opens and must come back in the same yyyy-MM-dd
		// HH:mm:ss form, after the date label.
		new PrefManager(map).setLatestUpdateDate(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2013-05-06 07:08:09"));
		Dialog dialog = openFromMenu(map, R.id.option_about);
		assertTrue(dialog instanceof AboutDialog);
		// Collects every text in the dialog window; the joined list doubles as the failure
		// message.
		String text = texts(dialog.getWindow().getDecorView()).toString();
		assertTrue(text, text.contains(map.getString(R.string.priretor_application_version) + " 1.0"));
		assertTrue(text, text.contains(map.getString(R.string.date) + " 2013-05-06 07:08:09"));
	}

	@Test
	public void aDialogOpenAtStopShowsAgainAtTheNextStartUntilCancelled() {
		Dialog about = openFromMenu(launch(), R.id.option_about);
		// Tearing the activity down while the dialog is open leaves the latest dialog no longer
		// showing.
		controller.pause().stop().destroy();
		Dialog again = ShadowDialog.getLatestDialog();
		assertFalse(again.isShowing());

		launch();
		again = ShadowDialog.getLatestDialog();
		// The next launch shows a different AboutDialog instance, so a dialog open at stop is
		// rebuilt at the next start.
		assertNotSame(about, again);
		assertTrue(again instanceof AboutDialog && again.isShowing());
		// Once the dialog is closed with its close button, the launch after that creates no new
		// dialog, and the latest dialog stays the closed one.
		again.findViewById(R.id.dialog_close_button).performClick();
		idle();
		assertFalse(again.isShowing());
		controller.pause().stop().destroy();

		launch();
		assertSame(again, ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsOpenFromTheMenuAndTheirLanguageAndSatelliteReachTheScreens() throws Exception {
		AtmMapActivity map = launch();
		store(place(1, "Turizmas", "Muziejai", 54.8985, 23.9036, "Rotušės a. 1"));
		// Satellite view is off before the preference is touched.
		assertFalse(mapView(map).isSatellite());
		PreferencesActivity prefs = openSettings(map);
		clickPreference(prefs, "pref language");
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		languages.getListView().performItemClick(null, 0, 0); // English
		idle();
		// Clicking the satPref entry flips the satellite preference, which the rebuilt map must
		// pick up.
		clickPreference(prefs, "satPref");
		prefs.finish();
		restart();
		map = controller.get(); // built again in English
		assertTrue(mapView(map).isSatellite());
		// The English label here and the English hint on the search screen show that the language
		// choice reached both screens.
		assertEquals("My location", ((Button) map.findViewById(R.id.my_place_button)).getText().toString());
		awaitPlacesOnMap(1);
		map.findViewById(R.id.menu_button).performClick();
		map.findViewById(R.id.option_uncheck_subcategories).performClick();
		awaitPlacesOnMap();

		map.findViewById(R.id.offline_search).performClick();
		Intent search = shadowOf(map).getNextStartedActivity();
		assertEquals(OfflineSearch.class.getName(), search.getComponent().getClassName());
		// Robolectric only records the started intent, so the search activity is built from that
		// intent by hand.
		OfflineSearch offline = Robolectric.buildActivity(OfflineSearch.class, search).setup().get();
		assertEquals("Search", ((EditText) offline.findViewById(R.id.search_box)).getHint().toString());
	}

	@Test
	public void updateEntryStartsUpdateActivityAndShowsTheMessageItReturns() {
		PreferencesActivity prefs = openSettings(launch());
		Location here = new Location("gps");
		here.setLatitude(54.9);
		here.setLongitude(23.95);
		// The extra is placed on the settings intent before the click, so the update entry can
		// pass it on.
		prefs.getIntent().putExtra("userLocation", here);
		clickPreference(prefs, "pref update");
		Intent update = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		// Coordinates are expected in microdegrees: 54.9 × 1E6 gives 54900000 and 23.95 × 1E6
		// gives 23950000.
		assertEquals(54900000, update.getIntExtra(UpdateActivity.INTENT_LATITUDE, 0));
		assertEquals(23950000, update.getIntExtra(UpdateActivity.INTENT_LONGITUDE, 0));

		// Delivers the update activity's result to the settings screen; the INTENT_UPDATE_RESULT
		// text must appear unchanged as a toast.
		shadowOf(prefs).receiveResult(update, Activity.RESULT_OK,
				new Intent().putExtra(UpdateActivity.INTENT_UPDATE_RESULT, "inserted 1 updated 0 deleted 0"));
		assertEquals("inserted 1 updated 0 deleted 0", ShadowToast.getTextOfLatestToast());
	}

	/** A device key, pressed and released, through the window as the system delivers it. */
	private void key(Activity activity, int code) {
		// The decor view dispatches the event through the activity's own key handling; idle
		// afterwards lets any posted panel changes settle.
		View window = activity.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/**
	 * Returns ShadowDialog's latest dialog, so it is only correct if the click shows a new one;
	 * the panel must be closed afterwards.
	 */
	private Dialog openFromMenu(AtmMapActivity map, int option) {
		map.findViewById(R.id.menu_button).performClick();
		map.findViewById(option).performClick();
		idle();
		assertFalse(map.findViewById(R.id.options_menu).isShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * The map view is looked up by id on each call, so it stays valid after a restart rebuilds the
	 * activity.
	 */
	private static CustomMapView mapView(AtmMapActivity map) {
		return (CustomMapView) map.findViewById(R.id.mapView);
	}
}
