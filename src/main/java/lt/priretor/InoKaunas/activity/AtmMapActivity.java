/*
 * Shows places of interest from the local database as clustered pins on a map, filtered by
 * per-category subcategory choices that persist in preferences. onCreate wires views and buttons;
 * onStart reconciles saved subcategory state with the database, applies selections returned by
 * offline search, reloads all places, rebuilds the category buttons and location overlay, and
 * starts a watcher thread. The watcher waits until the map centre stops moving, then messages the
 * UI-thread handler, which redraws clusters for the visible area. activeCategory, stateManager,
 * atmsModel and the static atmLocation are shared by these paths.
 */
package lt.priretor.InoKaunas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;
import android.widget.ZoomButtonsController.OnZoomListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.activity.PreferencesActivity.Lang;
import lt.priretor.InoKaunas.config.Config;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.dom.Subcategory;
import lt.priretor.InoKaunas.dom.SubcategoryState;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;
import lt.priretor.InoKaunas.ormlite.DatabaseHelper;
import lt.priretor.InoKaunas.overlay.CustomItemizedOverlay;
import lt.priretor.InoKaunas.overlay.CustomMyLocationOverlay;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.util.MyApp;
import lt.priretor.InoKaunas.util.PrefManager;
import lt.priretor.InoKaunas.util.PrefName;
import lt.priretor.InoKaunas.util.RestClient;
import lt.priretor.InoKaunas.util.SubcategoriesStateHolder;
import lt.priretor.InoKaunas.util.SubcategoriesStateManager;
import lt.priretor.InoKaunas.view.AnswersView;
import lt.priretor.InoKaunas.view.CustomMapView;
import lt.priretor.InoKaunas.widget.CategoryButton;

public class AtmMapActivity extends OrmLiteMapActivity<DatabaseHelper>
{
	public static int mapActivityType = 0;
	public static String SERVER = Config.SERVER;
	private static final String TAG = "BANKOMATAI";
	/**
	 * Shared comparator that orders places by ascending stored distance from the user;
	 * sortAtmsByDistance must have set those distances first.
	 */
	public static final AtmComparator ATM_COMPARATOR = new AtmComparator();

	/**
	 * Marks the place picked in offline search; the pair of minimum int values stands for no
	 * picked place, and onCreate resets it to that pair. buildAtmMap replaces it with the centre
	 * of the cluster holding that place.
	 */
	public static GeoPoint atmLocation = new GeoPoint(Integer.MIN_VALUE,
			Integer.MIN_VALUE);
	private ViewGroup optionsMenu;
	private LinearLayout bankFilterButtons;
	private FrameLayout categoryRowsLayout;
	private RelativeLayout categoryStateControlBar;
	private ImageView selectedCategory;
	private ImageView barArrow;
	private AboutDialog aboutDialog;
	private SponsorsDialog sponsorsDialog;
	/**
	 * Category whose subcategory panel is open, or null when the category button row is shown
	 * instead; showSubcategoryList sets it and hideSubcategoryList clears it.
	 */
	private Category activeCategory;
	private CustomMapView mapView;
	private Location userLocation;
	private GeoPoint userGeoPoint;
	private MapController controller;
	private MyLocationOverlay myLocationOverlay;
	private ConnectivityManager mgr;
	private NetworkInfo netInfo;
	private Toast mToast;

	private Toast locationCenterredToast;

	/**
	 * Every place from the database, refilled in onStart and sorted in place by distance, so its
	 * order changes over time.
	 */
	private List<Poi> atmsModel;
	private TextView locTextView;
	private TextView yourCurrentAddresTextView;
	private Thread mapViewUpdater;
	/**
	 * Loop flag of mapViewUpdater; volatile because the UI thread writes it while the watcher
	 * thread reads it.
	 */
	private volatile boolean running = false;

	public GeoPoint getUserGeoPoint()
	{
		return userGeoPoint;
	}

	public Location getUserLocation()
	{
		return userLocation;
	}

	/**
	 * Last map centre seen by refreshOverlays on the watcher thread; a cancelled offline search
	 * also animates back to it.
	 */
	private GeoPoint oldMapCenter = new GeoPoint(0, 0);
	/**
	 * Zoom level recorded in onPause and restored when offline search is cancelled; -1 until the
	 * first pause.
	 */
	private int oldZoomLevel = -1;

	private boolean isSatView;

	/** The language the screen was built in. */
	private Lang builtLanguage;

	private RelativeLayout addressView;

	private SharedPreferences settings;
	private static final int REQUEST_CODE = 1;
	/**
	 * Subcategories to switch on or off that come back from offline search; onStart applies them
	 * and onStop clears the holder.
	 */
	private SubcategoriesStateHolder stateHolder;
	/**
	 * Holds the subcategory state of every category; rebuilt in onStart before any method that
	 * reads it can run.
	 */
	private SubcategoriesStateManager stateManager;
	private boolean isMenuExpanded;

	private static final String SAVE_ACTIVE_CATEGORY = "save active category";
	private static final String SAVE_ACTIVE_SUBCATEGORIES_STATE = "save active subcategories state";
	private static final String SAVE_IS_MENU_EXPANDED = "save is menu expanded";

	/**
	 * Created during construction on the main thread, so handleMessage runs there; refreshOverlays
	 * on the watcher thread sends it a message once the map stops moving, and it adds clusters
	 * built for the current view.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			mapView.addMapOverlays(buildAtmMap(atmsModel));
		}
	};

	private AnswersView answersPanel;

	private ConnectivityManager cm;

	public AtmMapActivity()
	{
	}

	private void setRunning(boolean b)
	{
		running = b;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		saveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);

	}

	/**
	 * Writes the open category's name and its panel answers into the bundle, or null for both so
	 * loadActivityState sees no open category. It also always writes the full state of every
	 * category to preferences, which is why onPause calls it with a bundle it then throws away.
	 */
	private void saveInstanceState(Bundle savedInstanceState)
	{
		if (activeCategory != null)
		{
			savedInstanceState.putString(SAVE_ACTIVE_CATEGORY,
					activeCategory.name());
			savedInstanceState.putSerializable(
					SAVE_ACTIVE_SUBCATEGORIES_STATE,
					(Serializable) answersPanel.getUserAnswers());
		}
		else
		{
			savedInstanceState.putString(SAVE_ACTIVE_CATEGORY, null);
			savedInstanceState.putSerializable(
					SAVE_ACTIVE_SUBCATEGORIES_STATE, null);
		}
		PrefManager prefManager = new PrefManager(AtmMapActivity.this);
		prefManager.setSubcategoriesState(this.stateManager
				.getAllSubcategories());

		savedInstanceState.putBoolean(SAVE_IS_MENU_EXPANDED, isMenuExpanded);
	}

	/**
	 * Loads the per-category state from preferences and reconciles it with the database.
	 * Subcategories no longer in the database are dropped, kept ones take the database's sortorder,
	 * and new ones are appended with empty state. Matching relies on Subcategory.equals.
	 */
	private SubcategoriesStateManager loadOrCreateSubcategoryState()
	{
		// Worked example of the merge below: stored {A, B, C} and database {B, C, D} give
		// differencesInDb {D} (new) and differencesInPref {A} (removed); A is dropped, B and C
		// keep their state, and D is appended empty.
		SubcategoriesStateManager stateManager;
		PrefManager prefManager = new PrefManager(AtmMapActivity.this);
		Map<Category, List<SubcategoryWithState>> subcategoriesStates = prefManager
				.getSubcategoriesState();

		if (subcategoriesStates != null)
		{
			// subcategories state were restored
			// check if subcategories are same no matter which data cache source
			// was used
			for (Category cat : Category.values())
			{
				// The list is edited in place below, so the changes land in subcategoriesStates
				// without putting it back.
				List<SubcategoryWithState> subcategsFromPrefsOfCatWithState = subcategoriesStates
						.get(cat);
				List<Subcategory> subcategsFromPrefsOfCat = new ArrayList<Subcategory>();
				for (SubcategoryWithState state : subcategsFromPrefsOfCatWithState)
				{
					subcategsFromPrefsOfCat.add(state.getSubcategoryBase());
				}
				List<Subcategory> subcategsFromDbOfCat = new AtmServiceImpl(
						AtmMapActivity.this).getSubcategories(cat);
				List<Subcategory> differencesInDb = new ArrayList<Subcategory>();
				List<Subcategory> differencesInPref = new ArrayList<Subcategory>();

				differencesInDb.addAll(subcategsFromDbOfCat);
				differencesInPref.addAll(subcategsFromPrefsOfCat);

				// get new subcategories from db
				differencesInDb.removeAll(subcategsFromPrefsOfCat);

				// get removed subcategories that are not already in db
				differencesInPref.removeAll(subcategsFromDbOfCat);

				// Removes stored entries whose subcategory the database no longer has, through the
				// iterator so the list can shrink while it is walked.
				for (Iterator<SubcategoryWithState> iter = subcategsFromPrefsOfCatWithState
						.iterator(); iter.hasNext();)
				{
					SubcategoryWithState subcateg = iter.next();
					for (Subcategory removedSubcategory : differencesInPref)
					{
						if (subcateg.getSubcategoryBase().equals(
								removedSubcategory))
						{
							iter.remove();
							break;

						}
					}

				}
				// The kept subcategories take the database's sortorder, so they stay in order beside
				// the new ones.
				for (SubcategoryWithState kept : subcategsFromPrefsOfCatWithState)
				{
					// After the removal every kept entry equals some database subcategory, so
					// indexOf finds a valid position.
					kept.getSubcategoryBase().setSortorder(subcategsFromDbOfCat.get(
							subcategsFromDbOfCat.indexOf(kept.getSubcategoryBase())).getSortorder());
				}
				// Passing null values builds rows with no answers, so new subcategories start
				// unselected.
				List<SubcategoryWithState> addedSubcategs = this.answersPanel
						.initiateAnswersStructureWithValues(
								AtmMapActivity.this, differencesInDb, null);

				// add array of new subcategories where state is empty to
				// loadedPefValues form prefs where we
				// removed non existing subcategories

				subcategsFromPrefsOfCatWithState.addAll(addedSubcategs);
			}
		}
		else
		{
			// subcategories state were not saved in prefs
			// init from scratch
			subcategoriesStates = new HashMap<Category, List<SubcategoryWithState>>();
			// Nothing stored yet: every category starts from its database subcategories with empty
			// answers.
			for (Category cat : Category.values())
			{
				List<Subcategory> baseSubcategories = new AtmServiceImpl(
						AtmMapActivity.this).getSubcategories(cat);

				List<SubcategoryState> userInputValues = null;

				subcategoriesStates.put(cat, this.answersPanel
						.initiateAnswersStructureWithValues(
								AtmMapActivity.this, baseSubcategories,
								userInputValues));
			}
		}
		stateManager = new SubcategoriesStateManager(AtmMapActivity.this,
				subcategoriesStates);

		return stateManager;
	}

	/**
	 * Falls back to the default layout, closing the panel without saving and marking the database
	 * update as verified, when no category is open or PrefManager reports the database updated;
	 * otherwise it makes the open category's panel visible.
	 */
	private void createActivityState()
	{
		PrefManager prefManager = new PrefManager(AtmMapActivity.this);
		if (activeCategory == null || prefManager.getDatabaseUpdated())
		{
			// set default state
			prefManager.setDatabaseUpdateVerified();
			this.hideSubcategoryList(false);
		}
		else
		{
			this.answersPanel.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Restores the open category, its panel answers and the menu state saved by saveInstanceState.
	 */
	private void loadActivityState(Bundle bundle)
	{

		String activeCategoryStr = bundle.getString(SAVE_ACTIVE_CATEGORY);
		if (activeCategoryStr != null)
		{
			// Category.valueOf throws IllegalArgumentException for a name that matches no
			// constant.
			activeCategory = Category.valueOf(activeCategoryStr);
		}
		else
		{
			activeCategory = null;
		}
		if (activeCategory != null)
		{
			List<SubcategoryWithState> activeSubcategoriesState = (List<SubcategoryWithState>) bundle
					.getSerializable(SAVE_ACTIVE_SUBCATEGORIES_STATE);

			// showSubcategoryList fills the panel from stateManager first; the saved answers then
			// replace those rows, so unsaved edits survive recreation.
			this.showSubcategoryList(activeCategory);
			this.answersPanel.setAnswers(this, activeSubcategoriesState);
			this.answersPanel.setVisibility(View.VISIBLE);

		}
		// Defaults to a closed menu when the key is missing.
		this.isMenuExpanded = bundle.getBoolean(SAVE_IS_MENU_EXPANDED, false);
		if (this.isMenuShown())
		{
			this.showMenu();
		}
		else
		{
			this.hideMenu();
		}
	}

	private boolean isMenuShown()
	{
		return this.isMenuExpanded;
	}

	private void hideMenu()
	{
		this.optionsMenu.setVisibility(View.GONE);
		this.isMenuExpanded = false;
	}

	/**
	 * Rebuilds the subcategory panel and the ATM overlays on the map. Refresh
	 * occures when user changes subcategories list.
	 */
	private void refreshActivityState()
	{
		Category oldCategory = activeCategory;
		this.hideSubcategoryList(false);
		if (activeCategory != null)
		{
			this.showSubcategoryList(oldCategory);
		}
		// are there overlays on map
		// if yes hide it
		// then build new one
		Iterator<Overlay> it = mapView.getOverlays().iterator();
		while (it.hasNext())
		{
			Overlay ovr = it.next();
			if (ovr instanceof CustomItemizedOverlay)
			{
				it.remove();
			}
		}
		// Sorting before clustering decides which place seeds each cluster, because buildAtmMap
		// walks the list in order.
		sortAtmsByDistance(atmsModel);
		mapView.addMapOverlays(buildAtmMap(atmsModel));
	}

	private void showMenu()
	{
		this.optionsMenu.setVisibility(View.VISIBLE);
		this.isMenuExpanded = true;
	}

	// select or deselect all subcategories of every category and apply it to state
	private void selectAllSubcategories(boolean isSelecting)
	{
		if (activeCategory != null)
		{
			// close the active category, saving its current state first
			this.hideSubcategoryList(true);
		}
		// The answers panel is reused as a scratch editor for each category: load its state, fill
		// or clear every row, then store the result back through stateManager.
		for (Category cat : Category.values())
		{
			List<SubcategoryWithState> subcategories = stateManager
					.getSubcategories(cat);
			// A category with no subcategories has nothing to (un)check.
			if (subcategories.isEmpty())
				continue;
			this.answersPanel.setAnswers(this, subcategories);
			if (isSelecting)
			{
				this.answersPanel.fillDefaultAnswer();
			}
			else
			{
				this.answersPanel.clearAnswers();
			}
			stateManager.updateSubcategories(cat, answersPanel.getUserAnswers(),
					atmsModel);
		}
	}

	/**
	 * Opens the subcategory's category in the panel, selects or clears the row whose name matches,
	 * and stores the category's new state; any open category is saved and closed first.
	 */
	private void selectSubcategoryIfPossible(Subcategory subcategory,
			boolean select)
	{
		if (activeCategory != null)
		{
			// close the active category, saving its current state first
			this.hideSubcategoryList(true);
		}
		List<SubcategoryWithState> subcategories = stateManager
				.getSubcategories(subcategory.getCategory());
		// The panel sorts the list into its row order, in which the index is then found.
		this.answersPanel.setAnswers(this, subcategories);
		// Stays null when no subcategory of that name is in the list.
		Integer index = null;
		for (int i = 0; i < subcategories.size(); i++)
		{
			SubcategoryWithState sub = subcategories.get(i);
			if (sub.getSubcategoryBase().getName()
					.equals(subcategory.getName()))
			{
				index = i;
				break;
			}

		}
		this.answersPanel.selectIfPossible(index, select);
		stateManager.updateSubcategories(subcategory.getCategory(),
				answersPanel.getUserAnswers(), atmsModel);
	}

	/**
	 * Show list of subcategories to user and shows filter state
	 * 
	 * @param cat
	 *            category for subcategory filter
	 */
	private void showSubcategoryList(Category cat)
	{
		// update subcategories list
		List<SubcategoryWithState> subcategs = stateManager
				.getSubcategories(cat);
		// Only a category with subcategories opens the panel; otherwise a toast explains why and
		// activeCategory keeps its value.
		if (subcategs.size() > 0)
		{
			activeCategory = cat;
			// displays subcategories and other filter
			answersPanel.setVisibility(View.VISIBLE);
			answersPanel.setAnswers(this, subcategs);
			categoryStateControlBar.setVisibility(View.VISIBLE);
			categoryRowsLayout.setVisibility(View.INVISIBLE);
			selectedCategory.setImageResource(cat.getSelectedIcon());
			barArrow.setImageResource(cat.getArrow());
		}
		else
		{
			mToast.setText(getString(R.string.no_subcategories_for) + " "
					+ cat.getFullName() + " " + getString(R.string.category));
			mToast.show();
			categoryStateControlBar.setVisibility(View.GONE);
			categoryRowsLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Hides subcategory list and determines if its state must be saved or not
	 * 
	 * @param saveChanges
	 *            whether the state of the active category must be saved
	 */
	private void hideSubcategoryList(boolean saveChanges)
	{
		categoryStateControlBar.setVisibility(View.GONE);
		categoryRowsLayout.setVisibility(View.VISIBLE);
		if (saveChanges)
		{
			// Must run before activeCategory is cleared below, since it names the category being
			// saved.
			stateManager.updateSubcategories(activeCategory,
					this.answersPanel.getUserAnswers(), atmsModel);
		}
		activeCategory = null;
		this.answersPanel.setVisibility(View.GONE);
		// The refresh runs only after the panel is hidden and activeCategory is null.
		if (saveChanges)
		{
			// if changes were accepted then it means that state of visible bank
			// pins were changed
			refreshActivityState();
			showAtmsFilterChange();
		}
	}

	private void showAtmsFilterChange()
	{

	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		stateHolder = new SubcategoriesStateHolder();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Applies the chosen locale before the layout is inflated, so the views load strings in
		// that language.
		getPrefs();
		// Recorded so onStart can tell when the language has been changed in settings.
		builtLanguage = new PrefManager(this).getLanguage();
		setContentView(R.layout.mapview);

		DatabaseHelper helper = new DatabaseHelper(this);
		helper.deployDbIfNecessary();

		// Checks server reachability in the background; the outcome is stored as an app
		// preference.
		new VerifyServerState().execute();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		atmsModel = new ArrayList<Poi>();
		answersPanel = (AnswersView) findViewById(R.id.answerPanel);
		mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = mgr.getActiveNetworkInfo();
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		locationCenterredToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		bankFilterButtons = (LinearLayout) findViewById(R.id.bank_button_row);
		categoryRowsLayout = (FrameLayout) findViewById(R.id.category_row_layout);
		categoryStateControlBar = (RelativeLayout) findViewById(R.id.category_state_control_bar);
		selectedCategory = (ImageView) findViewById(R.id.selected_category);
		selectedCategory.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				AtmMapActivity.this.hideSubcategoryList(true);
			}
		});
		barArrow = (ImageView) findViewById(R.id.bar_arrow);
		locTextView = (TextView) findViewById(R.id.location_text_view);
		yourCurrentAddresTextView = (TextView) findViewById(R.id.your_current_addres_text_view);
		mapView = (CustomMapView) findViewById(R.id.mapView);
		controller = mapView.getController();
		mapView.setBuiltInZoomControls(true);
		ZoomButtonsController zbc = mapView.getZoomButtonsController();
		// Replaces the default zoom handling: each button press steps the zoom through the
		// controller and schedules a cluster redraw.
		zbc.setOnZoomListener(new OnZoomListener()
		{

			public void onZoom(boolean zoomIn)
			{
				if (zoomIn)
				{
					controller.zoomIn();
				}
				else
				{
					controller.zoomOut();
				}
				// Created inside the zoom callback on the UI thread, so the redraw posted from the
				// timer thread runs back on the UI thread.
				final Handler handler = new Handler();

				final Timer t = new Timer();

				// The redraw is delayed 320 ms after the zoom step, so buildAtmMap measures pixel
				// distances with the projection at the new zoom.
				t.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						// The timer's thread ends with its one task.
						t.cancel();
						handler.post(new Runnable()
						{
							public void run()
							{
								mapView.addMapOverlays(buildAtmMap(atmsModel));
							}
						});
					}
				}, 320);
			}

			public void onVisibilityChanged(boolean visible)
			{
			}
		});

		atmLocation = new GeoPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);

		addressView = (RelativeLayout) findViewById(R.id.current_location_display_view);
		// Tapping the address strip slides it off screen and hides it.
		addressView.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				AtmMapActivity.runSlideOutAnimationOn(AtmMapActivity.this,
						addressView);
			}
		});
		Button buttonMyLocation = (Button) findViewById(R.id.my_place_button);
		buttonMyLocation.setOnClickListener(new OnClickListener()
		{

			// Centres on the last location fix and shows its address; without a fix only a toast
			// appears.
			public void onClick(View v)
			{
				userLocation = myLocationOverlay.getLastFix();
				if (userLocation != null)
				{

					// Converts degrees to the map's microdegrees, e.g. a latitude of 54.9 becomes
					// 54900000.
					userGeoPoint = new GeoPoint((int) (userLocation.getLatitude() * 1E6),
							(int) (userLocation.getLongitude() * 1E6));
					controller.animateTo(userGeoPoint);
					updateLocationDisplay(userLocation);
					// Slides the address strip in; runSlideInAnimationOn then fades it out over
					// four seconds.
					AtmMapActivity.runSlideInAnimationOn(AtmMapActivity.this,
							addressView);
				}
				else
				{
					mToast.setText(getString(R.string.unknown_location));
					mToast.show();
				}
			}
		});
		Button offlineSearch = (Button) findViewById(R.id.offline_search);
		offlineSearch.setOnClickListener(new OnClickListener()
		{

			// Passes the current location, which may be null, to offline search; onActivityResult
			// handles the answer under REQUEST_CODE.
			public void onClick(View v)
			{
				Intent intent = new Intent(AtmMapActivity.this,
						OfflineSearch.class);
				intent.putExtra("location", userLocation);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		ImageButton saveStateBtn = (ImageButton) findViewById(R.id.save_state_btn);
		saveStateBtn.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				AtmMapActivity.this.hideSubcategoryList(true);
			}
		});
		ImageButton cancelStateBtn = (ImageButton) findViewById(R.id.cancel_state_btn);
		cancelStateBtn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes without saving: stateManager is not updated, so edits made in the panel
				// are lost.
				AtmMapActivity.this.hideSubcategoryList(false);
			}
		});
		optionsMenu = (ViewGroup) findViewById(R.id.options_menu);
		((Button) findViewById(R.id.menu_button))
				.setOnClickListener(new OnClickListener()
				{

					public void onClick(View button)
					{
						if (AtmMapActivity.this.isMenuShown())
						{
							AtmMapActivity.this.hideMenu();
						}
						else
						{
							AtmMapActivity.this.showMenu();
						}
					}
				});
		((ImageButton) findViewById(R.id.select_deselect_all_btn))
				.setOnClickListener(new OnClickListener()
				{

					// Toggles every row of the panel on screen only; stateManager is updated when
					// the panel is closed with saving.
					public void onClick(View v)
					{
						if (AtmMapActivity.this.answersPanel.fulfilled())
						{
							AtmMapActivity.this.answersPanel.clearAnswers();
						}
						else
						{
							AtmMapActivity.this.answersPanel.fillDefaultAnswer();
						}
					}
				});
		// A language changed in settings is detected in onStart when this screen returns.
		findViewById(R.id.option_settings).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						Intent i = new Intent(AtmMapActivity.this,
								PreferencesActivity.class);
						i.putExtra("userLocation", userLocation);
						startActivity(i);

						AtmMapActivity.this.hideMenu();
					}
				});
		findViewById(R.id.option_uncheck_subcategories).setOnClickListener(
				new OnClickListener()
				{

					// The button label doubles as the toggle state: its text is compared with the
					// two string resources, the matching action runs on all categories, and the
					// label then flips to the other text.
					public void onClick(View v)
					{
						Button btn = (Button) v;
						if (btn.getText().equals(
								getString(R.string.uncheck_subcategories)))
						{
							AtmMapActivity.this.selectAllSubcategories(false);
							AtmMapActivity.this.hideMenu();
							AtmMapActivity.this.refreshActivityState();

							btn.setText(getString(R.string.check_subcategories));
						}
						else if (btn.getText().equals(
								getString(R.string.check_subcategories)))
						{
							AtmMapActivity.this.selectAllSubcategories(true);
							AtmMapActivity.this.hideMenu();
							AtmMapActivity.this.refreshActivityState();
							btn.setText(getString(R.string.uncheck_subcategories));
						}
					}
				});
		findViewById(R.id.option_sponsors).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						// The flag is stored before the dialog opens, so onCreate shows it again
						// until the user cancels it and the cancel listener clears the flag.
						new PrefManager(AtmMapActivity.this)
								.setShowingSponsorsDialog(true);
						showSponsorsDialog();
						AtmMapActivity.this.hideMenu();
					}
				});
		findViewById(R.id.option_about).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						new PrefManager(AtmMapActivity.this)
								.setShowingAboutDialog(true);
						showAboutDialog();
						AtmMapActivity.this.hideMenu();
					}
				});

		// Dialogs whose flag is still set are shown again each time the screen is created.
		if (new PrefManager(this).isShowingAboutDialog())
		{
			showAboutDialog();
		}
		if (new PrefManager(this).isShowingSponsorsDialog())
		{
			showSponsorsDialog();
		}
		mapView.setMapActivity(this);
	}
	
	private void startAR(){		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.layar.com/open/lietuvosbankomatai"));
		startActivity(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Cleared first, since the state checks below run before the list is read again from the
		// database.
		atmsModel.clear();

		getPrefs();
		// A language chosen in the settings since the screen was built: it is built again in it.
		if (builtLanguage != new PrefManager(this).getLanguage())
		{
			recreate();
		}
		// Rebuilt on every start so database changes are merged into the stored subcategory state.
		this.stateManager = loadOrCreateSubcategoryState();

		// 1st. apply changes made with offline search
		for (Subcategory sub : stateHolder.getMustActivate())
		{
			this.selectSubcategoryIfPossible(sub, true);
		}
		for (Subcategory sub : stateHolder.getMustDeactivate())
		{
			this.selectSubcategoryIfPossible(sub, false);
		}

		// Runs after the offline search selections, which close any open category on their way.
		this.createActivityState();

		mapView.setSatellite(isSatView);

		atmsModel = readAtmsData();
		stateManager.resetTime();
		// Hands each category's state to stateManager together with the freshly read places.
		for (Category cat : Category.values())
		{

			stateManager.updateSubcategories(cat,
					stateManager.getSubcategories(cat), atmsModel);
		}

		// create bank filter buttons
		bankFilterButtons.removeAllViews();
		for (final Category cat : Category.values())
		{
			CategoryButton btn = new CategoryButton(cat, this);
			btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (AtmMapActivity.this.activeCategory == null)
					{
						AtmMapActivity.this.showSubcategoryList(cat);
					}
					else
					{
						AtmMapActivity.this.hideSubcategoryList(true);
					}
				}
			});
			bankFilterButtons.addView(btn);
			// Each category button is followed by an inflated separator view.
			View.inflate(this, R.layout.toolbar_seoarator, bankFilterButtons);

		}

		// A new overlay is built on every start; older instances are removed below so the map
		// holds exactly one.
		myLocationOverlay = new CustomMyLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();

		Iterator<Overlay> it = mapView.getOverlays().iterator();
		while (it.hasNext())
		{
			Overlay ovr = it.next();
			if (ovr instanceof CustomMyLocationOverlay)
			{
				it.remove();
			}
		}
		mapView.getOverlays().add(myLocationOverlay);

		// Runs once the first location fix is known: stores the location, updates the address
		// strip, sorts places by distance, and, when the recentre preference is set, centres and
		// zooms the map; the UI work goes through runOnUiThread.
		Runnable runnableRefresh = new Runnable()
		{

			public void run()
			{
				userLocation = AtmMapActivity.this.myLocationOverlay.getLastFix();
				AtmMapActivity.this.mapView.setUserLocation(userLocation);
				AtmMapActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						AtmMapActivity.this.updateLocationDisplay(userLocation);
						AtmMapActivity.runFadeOutAnimationOn(
								AtmMapActivity.this, addressView);
					}
				});

				userGeoPoint = new GeoPoint((int) (userLocation.getLatitude() * 1E6),
						(int) (userLocation.getLongitude() * 1E6));

				// The places list and the map are used on the UI thread, so they are sorted and moved
				// there too.
				AtmMapActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						AtmMapActivity.this.sortAtmsByDistance(atmsModel);

						if (((MyApp) MyApp.getContext())
								.getAppPrefBoolean(PrefName.IS_MAP_RECENTER, false))
						{
							AtmMapActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									AtmMapActivity.this.updateLocationDisplay(userLocation);
									AtmMapActivity.runFadeOutAnimationOn(
											AtmMapActivity.this, addressView);
								}
							});

							// Centres on the user and zooms so that the third-nearest place, or
							// the farthest when fewer exist, fits on screen.
							controller.setCenter(userGeoPoint);
							if (!atmsModel.isEmpty())
							{
								Poi farthestvisibleAtm;
								if (atmsModel.size() >= 3)
								{
									farthestvisibleAtm = atmsModel.get(2);
								}
								else
								{
									farthestvisibleAtm = atmsModel
											.get(atmsModel.size() - 1);
								}
								// The span is twice the offset plus a margin: a place 3000
								// microdegrees north gives a latitude span of 3000 × 2.1 = 6300,
								// leaving it just inside the top edge.
								controller.zoomToSpan((int) (Math
										.abs(farthestvisibleAtm.getLatitudeE6()
												- userGeoPoint.getLatitudeE6()) * 2.1),
										(int) (Math
												.abs(farthestvisibleAtm
														.getLongitudeE6()
														- userGeoPoint
																.getLongitudeE6()) * 2.1));

							}
							else
							{
								// Without places a fixed street-level zoom is used.
								controller.setZoom(15);
							}
						}
						((MyApp) MyApp.getContext())
								.setAppPref(PrefName.IS_MAP_RECENTER, false);
					}
				});
			}

		};

		myLocationOverlay.runOnFirstFix(runnableRefresh);

		// Watcher thread: every 100 ms it compares the map centre with the last one seen, and
		// while they differ it keeps calling refreshOverlays until the centre holds still. During
		// a pan each call returns false; once two samples 100 ms apart match, one redraw message
		// is sent.
		mapViewUpdater = new Thread(new Runnable()
		{
			public void run()
			{
				while (running)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						// Restores the interrupt flag; the loop ends once running is false.
						Thread.currentThread().interrupt();
					}
					while ((!oldMapCenter.equals(mapView.getMapCenter()))
							&& (!refreshOverlays()))
					{

					}
				}
			}
		});
		setRunning(true);
		mapViewUpdater.start();

	}

	/**
	 * Called on the watcher thread: records the centre, waits 100 ms and posts a redraw only if
	 * the centre has not moved meanwhile; returns whether it posted.
	 */
	public boolean refreshOverlays()
	{
		boolean result = false;

		oldMapCenter = mapView.getMapCenter();
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		if (oldMapCenter.equals(mapView.getMapCenter()))
		{
			handler.sendMessage(handler.obtainMessage());
			result = true;
		}
		return result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		myLocationOverlay.enableMyLocation();

	}

	/**
	 * Called by the framework between onStart and onResume, so the restored category and menu
	 * state override what onStart just built.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		loadActivityState(bundle);
	}

	/**
	 * Stops location updates and the watcher thread; interrupting wakes the thread from its sleep
	 * so it sees running is false.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		myLocationOverlay.disableMyLocation();
		setRunning(false);
		boolean retry = true;
		while (retry)
		{
			mapViewUpdater.interrupt();
			retry = false;
		}
		if (aboutDialog != null)
		{
			if (aboutDialog.isShowing())
				aboutDialog.dismiss();
		}
		if (sponsorsDialog != null)
		{
			if (sponsorsDialog.isShowing())
				sponsorsDialog.dismiss();
		}
		// Its selections were applied in onStart, so the next start begins with an empty holder.
		stateHolder.clear();

	}

	public void showAboutDialog()
	{

		aboutDialog = new AboutDialog(this);

		aboutDialog.show();
		// Cancelling clears the stored flag, so the dialog is not reopened on the next create.
		aboutDialog.setOnCancelListener(new OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				new PrefManager(AtmMapActivity.this).setShowingAboutDialog(
						false);
			}
		});

	}

	public void showSponsorsDialog()
	{

		sponsorsDialog = new SponsorsDialog(this);

		sponsorsDialog.show();
		sponsorsDialog.setOnCancelListener(new OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				new PrefManager(AtmMapActivity.this).setShowingSponsorsDialog(
						false);
			}
		});

	}

	/**
	 * Records the zoom for a cancelled search and writes subcategory state to preferences through
	 * saveInstanceState.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		myLocationOverlay.disableMyLocation();
		oldZoomLevel = mapView.getZoomLevel();
		saveInstanceState(new Bundle());

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		myLocationOverlay.disableMyLocation();
		setRunning(false);
		boolean retry = true;
		while (retry)
		{
			mapViewUpdater.interrupt();
			retry = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reapplies the stored locale, since a configuration change can reset the resources'
		// locale.
		super.onConfigurationChanged(newConfig);
		this.getPrefs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_CODE:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Coordinates arrive as microdegree ints; an id of -1 means the result carries no
				// place, which is treated as an error.
				int latitude = data.getIntExtra(OfflineSearch.INTENT_LATITUDE, 0);
				int longitude = data.getIntExtra(OfflineSearch.INTENT_LONGITUDE, 0);
				int id = data.getIntExtra(OfflineSearch.INTENT_ID, -1);
				if (id == -1)
					throw new IllegalStateException();
				Poi poi = new AtmServiceImpl(this).findById(id);
				// Switches on the found place's subcategory so its pin is visible when onStart
				// applies the holder.
				stateHolder.addToMustActivate(poi.getSubcategoryData());
				atmLocation = new GeoPoint(latitude, longitude);
				controller.animateTo(atmLocation);
				// The static marker is set to the place's coordinates before zooming to street
				// level; buildAtmMap later moves it to its cluster's centre.
				controller.setZoom(19);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				// Cancelling returns to the centre and zoom in effect before the search.
				controller.animateTo(oldMapCenter);
				controller.setZoom(oldZoomLevel);
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Required by MapActivity; this screen never shows a route.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	private List<Poi> readAtmsData()
	{
		AtmServiceImpl dbHelper = new AtmServiceImpl(this);
		dbHelper.deployDbIfNecessary();
		return dbHelper.getAllAtms();
	}

	/**
	 * Stores each place's distance from the user in metres via Location.distanceTo, then sorts
	 * nearest first. Without a location every distance is -1, and because Collections.sort is
	 * stable the database order is kept.
	 */
	private void sortAtmsByDistance(List<Poi> atmsModel)
	{

		for (Poi atm : atmsModel)
		{
			Location atmLocation = new Location("gps");
			atmLocation.setLatitude(atm.getLatitudeE6() / 1E6);
			atmLocation.setLongitude(atm.getLongitudeE6() / 1E6);
			atm.setDistanceFromUserLocation(userLocation != null ? userLocation
					.distanceTo(atmLocation) : -1);
		}
		Collections.sort(atmsModel, ATM_COMPARATOR);

	}

	/**
	 * Greedily groups visible places into clusters and keys each cluster by the mean position of
	 * its members. A place strictly inside the visible span joins the first cluster whose seed
	 * point lies within 150 screen pixels, otherwise it seeds a new one. HashMap iteration order
	 * is unspecified, so which nearby cluster a place joins can vary.
	 */
	public Map<GeoPoint, List<Poi>> buildAtmMap(List<Poi> atmsModel)
	{

		Map<GeoPoint, List<Poi>> temp = new HashMap<GeoPoint, List<Poi>>();
		Map<GeoPoint, List<Poi>> atmMap = new HashMap<GeoPoint, List<Poi>>();

		final int distance = 150; // pixels
		Point p1 = new Point();
		Point p2 = new Point();

		GeoPoint mapCenter = mapView.getMapCenter();
		int latitudeSpan = mapView.getLatitudeSpan();
		int longitudeSpan = mapView.getLongitudeSpan();

		// Visible bounds in microdegrees, e.g. centre latitude 54900000 with span 20000 gives
		// bottom 54890000 and top 54910000.
		int bottomY = mapCenter.getLatitudeE6() - latitudeSpan / 2;
		int topY = mapCenter.getLatitudeE6() + latitudeSpan / 2;

		int leftX = mapCenter.getLongitudeE6() - longitudeSpan / 2;
		int rightX = mapCenter.getLongitudeE6() + longitudeSpan / 2;

		for (int i = 0; i < atmsModel.size(); i++)
		{

			Poi atm = atmsModel.get(i);
			GeoPoint g = new GeoPoint(atm.getLatitudeE6(),
					atm.getLongitudeE6());

			if (g.getLatitudeE6() > bottomY && g.getLatitudeE6() < topY
					&& g.getLongitudeE6() > leftX
					&& g.getLongitudeE6() < rightX)
			{

				if (!temp.isEmpty())
				{
					boolean added = false;
					mapView.getProjection().toPixels(g, p1);

					for (GeoPoint key : temp.keySet())
					{
						mapView.getProjection().toPixels(key, p2);

						// Straight-line pixel distance between the new place and a cluster's seed
						// on the current projection.
						double c = Math.sqrt(Math.pow(Math.abs(p2.x - p1.x), 2d)
								+ Math.pow(Math.abs(p2.y - p1.y), 2d));

						if (distance > c)
						{
							List<Poi> atmList = temp.get(key);
							atmList.add(atm);
							added = true;
							break;
						}
					}
					if (!added)
					{
						List<Poi> atmList = new ArrayList<Poi>();
						atmList.add(atm);
						temp.put(g, atmList);
					}
				}
				else
				{
					List<Poi> atmList = new ArrayList<Poi>();
					atmList.add(atm);
					temp.put(g, atmList);
				}
			}
		}
		{
			for (Entry<GeoPoint, List<Poi>> entry : temp.entrySet())
			{
				// Sums are long because about 40 latitudes near 54900000 already exceed the int
				// range.
				long lat = 0, lon = 0;

				List<Poi> lst = entry.getValue();
				Collections.sort(lst, ATM_COMPARATOR);
				for (Poi atm : lst)
				{
					lat += atm.getLatitudeE6();
					lon += atm.getLongitudeE6();
				}
				// Example: members at (54900000, 23900000) and (54900100, 23900300) average to
				// (54900050, 23900150).
				long newLat = lat / lst.size();
				long newLon = lon / lst.size();

				GeoPoint gp = new GeoPoint((int) newLat, (int) newLon);

				// If the searched place belongs to this cluster, the marker moves to the cluster
				// centre so it matches the cluster's key.
				for (Poi poi : lst)
				{
					if (atmLocation.getLatitudeE6() == poi.getLatitudeE6()
							&& atmLocation.getLongitudeE6() == poi
									.getLongitudeE6())
					{
						atmLocation = gp;
					}
				}
				atmMap.put(gp, lst);
			}

		}
		return atmMap;
	}

	/**
	 * Sets animation on view fade out
	 * 
	 * @param ctx
	 *            activity where to apply
	 * @param target
	 *            View target view
	 * @return Animation queued animation
	 */
	public static Animation runFadeOutAnimationOn(Activity ctx,
			final View target)
	{
		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.fade_out);
		// Stretched to four seconds; the view is visible while fading and removed from layout at
		// the end.
		animation.setDuration(4000);
		animation.setAnimationListener(new AnimationListener()
		{

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
				target.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation animation)
			{
				target.setVisibility(View.GONE);
			}
		});
		target.startAnimation(animation);
		return animation;
	}

	/**
	 * Sets animation on view slide in . Starts animation , and when it finish it
	 * queues fade out animation
	 * 
	 * @param ctx
	 *            activity where to apply
	 * @param target
	 *            View target view
	 * @return Animation queued animation
	 */
	public static Animation runSlideInAnimationOn(final Activity ctx,
			final View target)
	{
		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.slide_in_left);
		animation.setAnimationListener(new AnimationListener()
		{

			public void onAnimationRepeat(Animation animation)
			{

			}

			public void onAnimationStart(Animation animation)
			{
				target.setVisibility(View.VISIBLE);
			}

			public void onAnimationEnd(Animation animation)
			{

				// Chaining here makes every slide-in end with the four-second fade-out.
				runFadeOutAnimationOn(ctx, target);
			}
		});
		target.startAnimation(animation);
		return animation;
	}

	/**
	 * Sets animation on view slide out. At the end of the animation sets view
	 * visibility to GONE
	 * 
	 * @param ctx
	 *            activity where to apply
	 * @param target
	 *            View target view
	 * @return Animation queued animation
	 */
	public static Animation runSlideOutAnimationOn(Activity ctx,
			final View target)
	{
		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.slide_out_right);
		animation.setAnimationListener(new AnimationListener()
		{

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				target.setVisibility(View.GONE);
			}
		});
		target.startAnimation(animation);
		return animation;
	}

	public static class AtmComparator implements Comparator<Poi>
	{

		/**
		 * Nearest first; unknown distances of -1 sort ahead of every known one and compare equal
		 * to each other.
		 */
		public int compare(Poi o1, Poi o2)
		{
			return (o1.getDistanceFromUserLocation() == o2
					.getDistanceFromUserLocation() ? 0 : o1
					.getDistanceFromUserLocation() > o2
					.getDistanceFromUserLocation() ? 1 : -1);
		}

	}

	/**
	 * Reverse-geocodes the location on the calling thread and shows the first address's lines
	 * joined by spaces, or the raw latitude and longitude when no address is found. A null
	 * location or an IOException leaves the text unchanged.
	 */
	private void updateLocationDisplay(Location location)
	{
		if (location != null)
		{
			Resources res = this.getResources();
			Configuration conf = res.getConfiguration();
			Geocoder geoCoder = new Geocoder(this, conf.locale);

			try
			{
				List<Address> addresses = geoCoder.getFromLocation(location
						.getLatitude(), location.getLongitude(), 1);
				String add = "";
				if (addresses.size() > 0)
				{
					yourCurrentAddresTextView.setText(getString(R.string.your_address));
					for (int i = 0; i <= addresses.get(0)
							.getMaxAddressLineIndex(); i++)
						add += addresses.get(0).getAddressLine(i) + " ";

					locTextView.setText(add);
				}
				else
				{
					yourCurrentAddresTextView.setText(getString(R.string.your_location));
					locTextView.setText(location.getLatitude() + " "
							+ location.getLongitude());
				}

			}
			catch (IOException e)
			{

				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the satellite setting and applies the stored language to the default locale and the
	 * base context's resources; a language outside the two handled ones throws.
	 */
	private void getPrefs()
	{
		setIsSatView(settings.getBoolean("satPref", false));
		Lang lang = new PrefManager(this).getLanguage();
		switch (lang)
		{
		case ENGLISH:
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		case LITHUANIAN:
			locale = new Locale("lt", "LT");
			Locale.setDefault(locale);
			config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

			break;
		default:
			throw new IllegalStateException();
		}
	}

	public boolean getIsSatView()
	{
		return isSatView;
	}

	public void setIsSatView(boolean isSatView)
	{
		this.isSatView = isSatView;
	}

	/**
	 * Marks the database update as verified through PrefManager before starting this screen.
	 */
	public static void callMe(Activity context, Location loc)
	{
		Intent intent = new Intent(context, AtmMapActivity.class);
		intent.putExtra("userLocation", loc);
		new PrefManager(context).setDatabaseUpdateVerified();
		context.startActivity(intent);
	}

	/**
	 * The hardware menu key toggles this screen's own options menu; returning false keeps the
	 * system menu from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		((Button) findViewById(R.id.menu_button)).performClick();
		super.onCreateOptionsMenu(menu);
		return false;
	}

	/**
	 * Check if user activates back button. If category is active, then closes
	 * category and saves its state. If menu is opened then hides menu. Only if
	 * none of these cases are fulfilled it calls super method.
	 */

	@Override
	public void onBackPressed()
	{
		// One press can both save and close the open category and close the menu.
		boolean isBackHandled = false;
		if (activeCategory != null)
		{
			this.hideSubcategoryList(true);
			isBackHandled = true;
		}
		if (isMenuShown())
		{
			((Button) findViewById(R.id.menu_button)).performClick();
			isBackHandled = true;
		}
		if (!isBackHandled)
		{
			super.onBackPressed();
		}
	}

	/**
	 * Classifies server reachability as true (server answered), false (device online but server
	 * did not answer) or null (device offline).
	 */
	public class VerifyServerState extends AsyncTask<Void, Void, Boolean>
	{

		public boolean isOnline()
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected())
			{
				return true;
			}
			return false;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			String url = "http://" + SERVER + "/mcpService/api/content/sample";
			boolean isConnectedToServer = RestClient.testConnection(url);
			Boolean result = true;
			if (!isConnectedToServer)
			{
				if (isOnline())
				{
					result = false;
				}
				else
				{
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{

			// Offline results leave the stored preference as it was; otherwise it is stored as the
			// text "true" or "false".
			if (result != null)
			{
				((MyApp) MyApp.getContext()).setAppPref(
						PrefName.IS_SERVER_REACHABLE, String.valueOf(result));
			}
		}
	}
}
