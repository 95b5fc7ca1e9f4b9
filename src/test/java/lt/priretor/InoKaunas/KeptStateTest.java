/*
 * Robolectric tests of the subcategory checks kept for Turizmas. A choice that was saved must
 * survive a full destroy and a new launch. A new launch must fit the saved checks to places added
 * or deleted in between. A recreation must bring back the open list with its unsaved checks. Back
 * must close the list and save it. Each test starts from launchWithTourism, acts through the
 * activity's views and reads the markers through drawnPlaces.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dto.DeletedRecord;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;

/**
 * Subcategory choices kept across pause and the next start, reconciled with the database;
 * the open category across a recreation; back closing the open category with its choices saved.
 */
public class KeptStateTest extends AppTestBase {

	/** Two museums and a hotel: the museums' subcategory is the tourism list's first row. */
	private AtmMapActivity launchWithTourism() throws Exception {
		launch();
		// store writes through a service built on controller.get(), so the activity must be
		// launched first.
		store(place(1, "Turizmas", "Muziejai", 54.8990, 23.9040, "Rotušės a. 1"),
				place(2, "Turizmas", "Muziejai", 54.9000, 23.8800, "Vilniaus g. 2"),
				place(3, "Turizmas", "Viešbučiai", 54.8950, 23.9200, "Laisvės al. 3"));
		// A new start of the app, so the map reads the places and draws them.
		controller.pause().stop().destroy();
		return launch();
	}

	@Test
	public void uncheckedSubcategoryStaysUncheckedAfterTheNextStart() throws Exception {
		AtmMapActivity map = launchWithTourism();
		// Before any save only the museums, 1 and 2, are drawn, matching the checks true, false
		// read next.
		assertEquals(Arrays.asList(1, 2), drawnPlaces());
		openTourism(map);
		assertEquals(Arrays.asList(true, false), checks(map));
		// Unchecking Muziejai and saving leaves no row checked, so nothing is drawn.
		rows(map).get(0).performClick();
		map.findViewById(R.id.save_state_btn).performClick();
		assertEquals(Arrays.<Integer>asList(), drawnPlaces());

		// A full destroy and launch, so the unchecked row must come from what was saved, not from
		// the activity's fields.
		controller.pause().stop().destroy();
		map = launch();
		assertEquals(Arrays.<Integer>asList(), drawnPlaces());
		openTourism(map);
		assertEquals(Arrays.asList(false, false), checks(map));
	}

	@Test
	public void nextStartAddsNewSubcategoriesAndDropsVanishedOnes() throws Exception {
		AtmMapActivity map = launchWithTourism();
		openTourism(map);
		// Checks Viešbučiai, so both rows are saved as checked.
		rows(map).get(1).performClick();
		map.findViewById(R.id.save_state_btn).performClick();

		List<DeletedRecord> deleted = new ArrayList<DeletedRecord>();
		deleted.add(new ObjectMapper().readValue(
				"{\"ID\":1,\"RECORD_ID\":3,\"TABLE_NAME\":\"ATM_TABLE\",\"TIMESTAMP\":\"2013-02-01 10:00:00\"}",
				DeletedRecord.class));
		// Deleting place 3 removes the only Viešbučiai place. The Fortai place then brings a
		// subcategory the saved state never had.
		new AtmServiceImpl(map).deleteAtms(deleted);
		store(place(4, "Turizmas", "Fortai", 54.9100, 23.9300, "Forto g. 4"));
		controller.pause().stop().destroy();
		map = launch();

		openTourism(map);
		Map<String, Boolean> state = new LinkedHashMap<String, Boolean>();
		for (int i = 0; i < rows(map).size(); i++) {
			state.put(names(map).get(i), checks(map).get(i));
		}
		// Two rows are left: Viešbučiai is gone with its last place, Muziejai keeps its saved
		// check and the new Fortai row comes checked.
		assertEquals(2, state.size());
		assertTrue(state.get("Muziejai"));
		assertTrue(state.get("Fortai"));
	}

	@Test
	public void recreationReopensTheOpenCategoryWithItsUnsavedChoicesAndKeepsTheMenu() throws Exception {
		AtmMapActivity map = launchWithTourism();
		openTourism(map);
		rows(map).get(1).performClick(); // not saved
		map.findViewById(R.id.menu_button).performClick();
		// A recreation, so the panel, the control bar, the unsaved hotel check and the open menu
		// must all be restored by the activity itself.
		controller.recreate();
		idle();
		map = controller.get();

		assertEquals(View.VISIBLE, map.findViewById(R.id.answerPanel).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.category_state_control_bar).getVisibility());
		assertEquals(Arrays.asList("Muziejai", "Viešbučiai"), names(map));
		assertEquals(Arrays.asList(true, true), checks(map));
		assertEquals(View.VISIBLE, map.findViewById(R.id.options_menu).getVisibility());
		// Saving after the recreation draws all three places, so the restored checks are the ones
		// that were applied.
		map.findViewById(R.id.save_state_btn).performClick();
		assertEquals(Arrays.asList(1, 2, 3), drawnPlaces());
	}

	@Test
	public void backClosesTheOpenCategoryAndSavesIt() throws Exception {
		AtmMapActivity map = launchWithTourism();
		openTourism(map);
		rows(map).get(1).performClick();
		map.onBackPressed();

		// The first back press is spent closing the list, so the activity goes on; only the second
		// press finishes it.
		assertFalse(map.isFinishing());
		assertEquals(View.GONE, map.findViewById(R.id.answerPanel).getVisibility());
		assertEquals(Arrays.asList(1, 2, 3), drawnPlaces());
		map.onBackPressed();
		assertTrue(map.isFinishing());
	}

	private void openTourism(AtmMapActivity map) {
		categoryButton(Category.TURIZMAS).performClick();
	}

	/** The subcategory rows of the open category. */
	private static List<View> rows(AtmMapActivity map) {
		ViewGroup list = (ViewGroup) map.findViewById(R.id.answer_list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static List<Boolean> checks(AtmMapActivity map) {
		List<Boolean> checks = new ArrayList<Boolean>();
		for (View row : rows(map)) {
			checks.add(((CheckBox) row.findViewById(R.id.answer_check)).isChecked());
		}
		return checks;
	}

	private static List<String> names(AtmMapActivity map) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(map)) {
			names.add(((TextView) row.findViewById(R.id.answer_text)).getText().toString());
		}
		return names;
	}

	/** The ids of the places the map's markers show, once its updater has drawn them. */
	private List<Integer> drawnPlaces() throws InterruptedException {
		// Ten rounds of a 100 ms sleep and a looper drain give the map's updater time to post
		// markers. It never stops early, so it can also show that nothing gets drawn.
		for (int wait = 0; wait < 10; wait++) {
			Thread.sleep(100);
			idle();
		}
		List<Integer> ids = placesOnMap();
		Collections.sort(ids);
		return ids;
	}
}
