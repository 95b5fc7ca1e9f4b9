/*
 * Lets the user search a locally stored set of places by typing words, and lists the matches in
 * rows that expand into a details panel when tapped. onResume starts a background SearchList that
 * reloads places from AtmServiceImpl into atmsByCity. Each keystroke starts a new SearchList over
 * that cached list, and any earlier search task is cancelled first. Matching places become row
 * maps through constructRowMap and are streamed into listRowsData, which CustomAdapter shares and
 * draws. From the details panel the user can dial, email, open a web page, send a report or ask
 * for directions, or the pin can return the place's coordinates to the caller.
 */
package lt.priretor.InoKaunas.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.ormlite.DatabaseHelper;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.util.HasDatabaseHelper;
import lt.priretor.InoKaunas.util.PrefManager;

public class OfflineSearch extends OrmLiteBaseActivity<DatabaseHelper> implements HasDatabaseHelper<DatabaseHelper>
{

	private static final String TAG = "Bankomatai";
	/**
	 * Assigned nowhere in this class; only settings is read, by being set in onCreate.
	 */
	private SharedPreferences.Editor editor;
    private SharedPreferences settings;

    // place object
	private static final String MAP_POI = "poi";
	// place coordinates
	private static final String MAP_LATITUDE_E6 = "latitude map poi";
	private static final String MAP_LONGITUDE_E6 = "longitude map poi";
	// place id
	private static final String MAP_POI_ID = "atm_id";
	// place address
	private static final String MAP_ADDRESS = "poi address";
	// icon resource
	private static final String MAP_POI_ICON = "poi_icon";
	// distance to user location
	private static final String MAP_DISTANCE = "distance to user";
	// place description
	private static final String MAP_DESCRIPTION = "description";
	// selection state of the list row
	private static final String SELECTION_STATE = "Selection state";
	// number of user feedbacks to particular place
	private static final String MAP_FEEDBACK_COUNT = "feedback count";

	// Unique id of bankomat which its id is in intent putExtra method
	public static final String INTENT_ID = "id";

	// Intent parameters to pass to the Map
	public static final String INTENT_LATITUDE = "latitude";
	public static final String INTENT_LONGITUDE = "longitude";

	// User location passed by the calling activity
	private static Location userLocation;

	// A line used for searching places
	EditText searchBox;
	ListView list;
	ImageButton erase;
	/**
	 * Same list object that CustomAdapter keeps as args, so rows added here appear after
	 * notifyDataSetChanged. SearchList also locks on it to keep two searches from scanning at
	 * once.
	 */
	List<Map<String, Object>> listRowsData;
	CustomAdapter adapter;
	// A toast showing amount of particular type of places has been found
	Toast mToast;
	// Column values of particular places
	List<Poi> atmsByCity;
	AtmServiceImpl dbHelper;
	// Internet states
	private ConnectivityManager mgr;
	private NetworkInfo netInfo;
	// Activity context for gui related methods
	Context mContext;
	// Current search text
	String criteria = "";
	/**
	 * Holds the most recent search so that the next keystroke or a lifecycle callback can cancel
	 * it before another starts.
	 */
	AsyncTask<String, List<Map<String, Object>>, Boolean> task = null;
	// Animation during search
	ImageView img;
	AnimationDrawable frameAnimation;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before setContentView, so that the layout's strings resolve against the locale
        // that getPrefs installs.
        getPrefs();
		
		setContentView(R.layout.offline_search_view);
	
		// This toast informs users the amount of places found
		mToast = Toast.makeText(OfflineSearch.this,
				"",
				Toast.LENGTH_SHORT);
		// Mechanism for monitoring data connection states: on or off
		mgr = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Active network state, read again by each action that needs the network
		netInfo = mgr.getActiveNetworkInfo();
		// Accessing activity context in some methods below
		mContext = OfflineSearch.this;
		
		// Animation during search
		img = (ImageView) findViewById(R.id.animation_img);
		img.setImageResource(R.drawable.loading);
		// The cast needs R.drawable.loading to be a frame animation; any other drawable type
		// throws ClassCastException here.
		frameAnimation = (AnimationDrawable) img.getDrawable();
		// Hide image until a search starts
		img.setVisibility(View.INVISIBLE);
		
		// Receive extras
		Bundle extras = getIntent().getExtras();
		
		// Extract location data
		if (extras != null) {
			userLocation = (Location) extras.get("location");
		}
				
		searchBox = (EditText) findViewById(R.id.search_box);
		list = (ListView) findViewById(R.id.atms_by_city);
		erase = (ImageButton) findViewById(R.id.search_erase);
		dbHelper = new AtmServiceImpl(this);
		dbHelper.deployDbIfNecessary();		        
        atmsByCity = new ArrayList<Poi>();
		listRowsData = new ArrayList<Map<String, Object>>();
		adapter = new CustomAdapter(this, 
				listRowsData, R.layout.atm_list_item);
		// The adapter is attached while the list is still empty; rows arrive later through
		// SearchList's progress updates.
		list.setAdapter(adapter);
		
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        { 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Change view during click listener
            	adapter.setSelectedItem(position);
            }    
        });
		
        searchBox.addTextChangedListener(new TextWatcher() {
			
			// Called before the text is changed
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Not needed
			}
			
			// Hide or show the button to erase written text
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				erase.setVisibility(s.length() > 0
						? View.VISIBLE : View.GONE);
				
				
				// The empty first argument tells SearchList not to reload from the database.
				// Typing therefore filters the cached atmsByCity only.
				criteria = s.toString();
				
				// Make sure we don't stack asynctask jobs
				if (task != null) {
					task.cancel(true);
				}
				task = new SearchList().execute("", criteria);
				
			}
			
			// Called after the text is changed
			@Override
			public void afterTextChanged(Editable s) {
				// Not needed
			}
		});
         
	}
	
	/**
	 * Packs one place into the key/value row that getView reads. The icon resource id is stored as
	 * a String and parsed back with Integer.valueOf when bound. A distance of -1 shows as "-". Any
	 * other distance is divided by 1000 and formatted to two decimals, for example 1234 becomes
	 * "1.23 km", or "1,23 km" while getPrefs has made Lithuanian the default locale. Every row
	 * starts NOT_SELECTED.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> constructRowMap (Poi atm, int id) 
	{
		Map<String, Object> row = new HashMap<String, Object>();

		row.put(MAP_POI_ID, id);
		
		row.put(MAP_POI_ICON, Integer.toString(atm
				.getSubcategoryData().getPinRes()));
		
		row.put(MAP_ADDRESS, atm.getFullAddress());
		row.put(MAP_POI, atm);
		row.put(MAP_DISTANCE, atm.getDistanceFromUserLocation() != -1 ? 
				String.format("%.2f km", atm.getDistanceFromUserLocation()/1000f) : "-");
		row.put(MAP_DESCRIPTION, atm.getAdvancedLocation());
		row.put(SELECTION_STATE, SelectionState.NOT_SELECTED);
		
		row.put(MAP_FEEDBACK_COUNT, atm.getFeedbackCount());
		
		row.put(MAP_LATITUDE_E6, atm.getLatitudeE6());
		row.put(MAP_LONGITUDE_E6, atm.getLongitudeE6());
		return row;
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		if (task != null) {
			task.cancel(true);
		}
		// Posting defers the search until after onResume returns. The "readAtms" flag makes it
		// reload places first, so database changes show up. It reuses the last typed criteria.
		new Handler().post(new Runnable() {
		    public void run() {
				// Initialize the AsyncTask class
				task = new SearchList().execute("readAtms", criteria);
		    }
		});
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (task != null) {
			task.cancel(true);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (task != null) {
			task.cancel(true);
		}
		Intent resultIntent = new Intent();
		// Sets RESULT_CANCELED with an empty intent each time the activity stops.
		setResult(RESULT_CANCELED, resultIntent);
	}
	
	
	/**
	 * Runs one search. It clears the list, optionally reloads places, then filters them word by
	 * word and publishes matching rows in growing batches. Results flow to the UI thread through
	 * onProgressUpdate, and onPostExecute reports the count.
	 */
	public class SearchList extends AsyncTask < String,
												List<Map<String, Object>>,
												Boolean>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			img.setVisibility(View.VISIBLE);
			frameAnimation.start();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// While one search holds this lock, a later search cannot start scanning atmsByCity
			// until the earlier one leaves the block. Cancelled searches leave at the next
			// isCancelled check.
			synchronized (listRowsData) {
				List<Map<String, Object>> tempList = new ArrayList<Map<String,Object>>();
				// this call empties listview
				publishProgress(null);
				int filtered = 0;
				if (params[0].equals("readAtms")) {
					readAtms();
				}
				// A place matches when every search word is a prefix of some word in its address,
				// city or description. With empty criteria, "".split gives one empty keyword,
				// which every word starts with, so every place is listed.
				for (int atmCounter = 0; atmCounter < atmsByCity.size(); atmCounter++) {
					// Checked once per place. A cancelled search returns false, so the rows it has
					// already published stay until the next search clears them.
					if (isCancelled()) {
						return false;
					}
					// Get single bankomat values
					String cityName = atmsByCity.get(atmCounter).getCity();
					String atmAddress = atmsByCity.get(atmCounter).getAddress();
					String descr = ""; 
					if (atmsByCity.get(atmCounter).getAdvancedLocation() == null)
						descr = "";
					else
						descr = atmsByCity.get(atmCounter).getAdvancedLocation();
					
					// Merge address, city and description
					String cityAndAddress = atmAddress + ", "
							+ cityName + ", "
							+ descr;
					
					// All to lower case
					cityAndAddress = cityAndAddress.toLowerCase();
					// Replace Lithuanian specific symbols
					cityAndAddress = cityAndAddress.replaceAll("ą", "a");
					cityAndAddress = cityAndAddress.replaceAll("č", "c");
					cityAndAddress = cityAndAddress.replaceAll("[ęė]", "e");
					cityAndAddress = cityAndAddress.replaceAll("į", "i");
					cityAndAddress = cityAndAddress.replaceAll("š", "s");
					cityAndAddress = cityAndAddress.replaceAll("[ųū]", "u");
					cityAndAddress = cityAndAddress.replaceAll("ž", "z");
					// Split into words on non-word characters
					String[] address = cityAndAddress.split("\\W");
					
					// All to lower case
					String criteria = params[1].toLowerCase();
					// Replacing Lithuanian specific symbols
					criteria = criteria.replaceAll("ą", "a");
					criteria = criteria.replaceAll("č", "c");
					criteria = criteria.replaceAll("[ęė]", "e");
					criteria = criteria.replaceAll("į", "i");
					criteria = criteria.replaceAll("š", "s");
					criteria = criteria.replaceAll("[ųū]", "u");
					criteria = criteria.replaceAll("ž", "z");
					// Split into words on non-word characters
					String[] keywords = criteria.split("\\W");

					// number of words matched
					int match = 0;
					
					// Scan cityAndAddress with the search parameters
					for (int word = match; word < keywords.length; word++) {						
						for (int atmWord = 0; atmWord < address.length; atmWord++) {
							// Match if cityAndAddress starts with search parameters
							if (address[atmWord].startsWith
									(keywords[word].toLowerCase())) {
								// If success, move to the next search parameters
								match++;
								if (match == keywords.length) {
									// Populate list array with the row of this place
									tempList.add(constructRowMap(
											atmsByCity.get(atmCounter), atmsByCity.get(atmCounter).getId()));
									filtered++;
									
									// Batching keeps the UI responsive with few notify calls. For
									// example, with 37 matches, rows 1 to 5 are published one by
									// one, rows 6 to 10, 11 to 20 and 21 to 30 are published at
									// 10, 20 and 30, and rows 31 to 37 go out in the final publish
									// below. Past 100, rows are published only at every hundredth
									// match.
									if (filtered <= 5) {
										publishProgress(tempList);
										tempList = new ArrayList<Map<String,Object>>();
									} else if (filtered % 10 == 0
											&& filtered <= 100) {
										publishProgress(tempList);
										tempList = new ArrayList<Map<String,Object>>();
									} else if (filtered % 100 == 0) {
										publishProgress(tempList);
										tempList = new ArrayList<Map<String,Object>>();
									} 
								}
								// This ends the word matching
								break;
							}
						}
					}
				}
				// Flushes whatever accumulated since the last threshold. This may be an empty
				// list, which just triggers a redraw.
				publishProgress(tempList);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(List<Map<String, Object>>... atm) {
			// A null array comes from the publishProgress(null) call at the start of
			// doInBackground, and marks the start of a new search.
			if (atm == null) {
				listRowsData.clear();
			} else {
				listRowsData.addAll(atm[0]);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Always true when this runs, because a cancelled task returns false and AsyncTask
			// does not deliver onPostExecute after a cancel.
			if (result) {
				adapter.notifyDataSetChanged();
				// adapter.getCount() equals the total rows published, so the toast reports the
				// number of matches, and nothing is shown for zero.
				if (adapter.getCount() != 0) {
					mToast.setText(getString(R.string.atms_found)
							+ " " + String.valueOf(adapter.getCount())
							+ " " + getString(R.string.atms_atms));
					mToast.show();
				}
				

				img.setVisibility(View.INVISIBLE);
				frameAnimation.stop();
			}
		}
		
		/**
		 * Runs on the background thread inside the listRowsData lock. It replaces the cached
		 * places with the service's result for the current userLocation, which may be null.
		 */
		private void readAtms() {
			atmsByCity.clear();			
			atmsByCity.addAll(dbHelper.getAtmsByDistance(userLocation));
		}
	}
	
	/**
	 * Sorts in place with the given collator by repeated swapping: pass i compares position i with
	 * every later entry and swaps whenever the pair is out of order, so position i ends up holding
	 * the smallest remaining string. For example, ["b","a","c"] becomes ["a","b","c"] after the
	 * first pass. The cost is quadratic in list size.
	 */
	public static void sortStrings(final Collator collator, List<String> a)
	{

	for (int i = 0; i < a.size(); i++) {
	    for (int j = i + 1; j < a.size(); j++) {
	        if (collator.compare(a.get(i), a.get(j)) > 0) {
	            String T = a.get(i);
	            a.set(i, a.get(j));
	            a.set(j, T);
	        }
	    }
	}
	}
	

	/**
	 * Passes empty from/to arrays, so SimpleAdapter binds nothing itself; getView fills every
	 * field. Each row's SELECTION_STATE drives which layout is used: the compact atm_list_item, or
	 * the expanded atm_details_dialog.
	 */
	private class CustomAdapter extends SimpleAdapter {
		
		private List<Map<String, Object>> args;
		private Context context;
		CustomAdapter(final Context context, final List<Map<String, Object>> data, final int resource) {
			super(context, data, resource, new String[] {}, new int[] {});
			// The list is empty when the activity builds the adapter, so this loop matters only
			// for prefilled data.
			for (Map<String, Object> map : data) {
				map.put(SELECTION_STATE, SelectionState.NOT_SELECTED);
			}
			args = data;
			this.context = context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SelectionState selState = (SelectionState) args.get(position).get(SELECTION_STATE);
			LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// If convertView is null, inflate the layout for the row state
			if (convertView == null) {
				switch (selState) {
				case SELECTION_NOT_HANDLED:
				case SELECTED:
					convertView = inflater.inflate(
								R.layout.atm_details_dialog, null, true);
					args.get(position).put(SELECTION_STATE, SelectionState.SELECTED);
					break;
				case UNSELECTION_NOT_HANDLED:
				case NOT_SELECTED:
					convertView = inflater.inflate(
							R.layout.atm_list_item, null, true);
					args.get(position).put(SELECTION_STATE, SelectionState.NOT_SELECTED);
					break;
				default:
					throw new IllegalStateException();
				}
			// else if convertView has item
			} else {
				switch (selState) {
				case SELECTION_NOT_HANDLED:
					convertView = inflater.inflate(
							R.layout.atm_details_dialog, null, true);
					args.get(position).put(SELECTION_STATE, SelectionState.SELECTED);
					break;
				case SELECTED:
					break;
				case NOT_SELECTED:
					break;
				case UNSELECTION_NOT_HANDLED:
					convertView = inflater.inflate(
							R.layout.atm_list_item, null, true);
					args.get(position).put(SELECTION_STATE, SelectionState.NOT_SELECTED);
					break;
				default:
					throw new IllegalStateException();
				}
			}
			
			// The pending states are settled above, so reaching one here means the state machine
			// was broken. Only a selected row wires up the details controls.
			switch ((SelectionState) args.get(position).get(SELECTION_STATE)) {
			case SELECTION_NOT_HANDLED:
				throw new IllegalStateException();
			case SELECTED:	
				Button closeButton  = 
						(Button) convertView.findViewById(R.id.close_dialog_btn);
				closeButton.setVisibility(View.INVISIBLE);
				
				final Poi poi = (Poi) args.get(position).get(MAP_POI);
				ImageView phoneIcon = (ImageView) convertView.findViewById(R.id.poi_details_call);
				// The dial icon shows only for a non-blank phone number. ACTION_DIAL opens the
				// dialer with the number filled in and does not place the call.
				if (poi.getPhone() != null 
						&& !poi.getPhone().trim().equals("")) {
					phoneIcon.setVisibility(View.VISIBLE);
					phoneIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent
									(Intent.ACTION_DIAL, Uri.parse("tel:"
												+ poi.getPhone()));
							startActivity(intent);
						}
					});
				}
				
				ImageView mailIcon = (ImageView) convertView.findViewById(R.id.poi_details_mail);
				if (poi.getEmail() != null 
						&& !poi.getEmail().trim().equals("")) {
					mailIcon.setVisibility(View.VISIBLE);
					
					final Dialog mailDialog = new Dialog(context);
					
					View v = inflater.inflate(
								R.layout.email_dialog, null);
					mailDialog.setContentView(v);
					mailDialog.setTitle(context.getString(R.string.report_window_title));
					
					// The click needs a connected network. It then opens an email composer
					// addressed to the place's address.
					mailIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A null netInfo means there is no active network; it is treated as
							// offline.
							netInfo = mgr.getActiveNetworkInfo();
							if (netInfo != null) {
								if (netInfo.isConnected()) {
									Intent emailIntent =   
										new Intent(android.content.Intent.ACTION_SEND);  
									emailIntent.setType("plain/text");  
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
											new String[] { poi.getEmail() });  
									context.startActivity(emailIntent);
									mailDialog.dismiss();
								} else {
									mToast.setText(mContext.getString(R.string.offline_search_no_internet));
									mToast.show();
								}
							} else {
								mToast.setText(mContext.getString(R.string.offline_search_no_internet));
								mToast.show();
							}
						}
					});
				}
				
				ImageView webIcon = (ImageView) convertView.findViewById(R.id.poi_details_web);
				// Unlike phone and email, the URL is not trimmed before the empty check.
				if (poi.getWebUrl() != null 
						&& !poi.getWebUrl().equals("")) {
					webIcon.setVisibility(View.VISIBLE);
					webIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = poi.getWebUrl();
							if (!url.startsWith("http://") && !url.startsWith("https://")) {
								url = "http://" + url;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
					});
				}
				
				ImageView pinIcon = (ImageView) convertView.findViewById(R.id.poi_details_pin);
				pinIcon.setVisibility(View.VISIBLE);
				pinIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Returns the chosen place to the caller as integer E6 coordinates plus
						// its id, then closes this activity.
						Intent resultIntent = new Intent();
						// Coordinates are integer microdegrees.
						resultIntent.putExtra(INTENT_LATITUDE, (int) args.get(position).get(MAP_LATITUDE_E6));
						resultIntent.putExtra(INTENT_LONGITUDE, (int) args.get(position).get(MAP_LONGITUDE_E6));
						resultIntent.putExtra(INTENT_ID, ((Poi) args.get(position).get(MAP_POI)).getId());
						setResult(RESULT_OK, resultIntent);
						OfflineSearch.this.finish();
					}
				});
				
				ImageView report = (ImageView) convertView.findViewById(R.id.poi_details_report);
				
				report.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Anonymous subclass supplying the title, the content view and the send
						// logic for a report email to the address in R.string.report_email.
						MyDialog mailDialog = new MyDialog(mContext) {
							
							@Override
							protected String setTitle() {
								return mContext.getString(R.string.report_window_title);
							}
							
							@Override
							protected void prepareLogic() {
								final Spinner spinner = (Spinner) findViewById(R.id.email_reason);
								ArrayAdapter<CharSequence> arrAdapter = ArrayAdapter.createFromResource(
							               CustomAdapter.this.context, R.array.reasons_array, android.R.layout.simple_spinner_item);
								arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner.setAdapter(arrAdapter);
								final EditText emailText = (EditText) findViewById(R.id.email_text);
								Button sendButton = (Button) findViewById(R.id.send_button);
								sendButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										netInfo = mgr.getActiveNetworkInfo();
										if (netInfo != null) {
											if (netInfo.isConnected()) {
												Intent emailIntent =   
													new Intent(android.content.Intent.ACTION_SEND);  
												emailIntent.setType("plain/text");  
												emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
														{ mContext.getString(R.string.report_email) });
												// The subject is a fixed tag followed by the reason
												// picked in the spinner.
												emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[INOKaunas] "
														+ spinner.getSelectedItem());  

												// Coordinates are converted from E6 integers to
												// degrees, for example 54906265 / 1E6 = 54.906265.
												// The user's free text is appended after the fixed
												// header.
												String text = CustomAdapter.this.context.getString(R.string.atm_id) + " " + poi.getId()
														+ "\n" + CustomAdapter.this.context.getString(R.string.atm_bank) + " " 
														+ poi.getAdvancedLocation() + "\n"
														+ CustomAdapter.this.context.getString(R.string.atm_address) + " "
														+ poi.getFullAddress() + "\n"
														+ CustomAdapter.this.context.getString(R.string.atm_location) + " "
														+ (poi.getLatitudeE6() / 1E6) + " "
														+ (poi.getLongitudeE6() / 1E6)
														+ "\n\n"
														+ CustomAdapter.this.context.getString(R.string.additional_info)
														+ "\n";  
												emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
														text + emailText.getText());  
												CustomAdapter.this.context.startActivity(emailIntent);
												dismiss();
											} else {
												mToast.setText(mContext.getString(R.string.offline_search_no_internet));
												mToast.show();
											}
										} else {
											mToast.setText(mContext.getString(R.string.offline_search_no_internet));
											mToast.show();
										}
									}
								});
							}
							
							@Override
							protected View fillContent() {
								return View.inflate(mContext, R.layout.email_dialog, null);
							}
						};
						mailDialog.show();
					}
				});
				
				ImageView directionsIcon = (ImageView) convertView.findViewById(R.id.poi_details_directions);
				directionsIcon.setVisibility(View.VISIBLE);
				directionsIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						netInfo = mgr.getActiveNetworkInfo();
						if (netInfo != null) {
							if (netInfo.isConnected()) {
								// Directions need both a connected network and a known user
								// location. Each missing condition shows its own toast.
								if (userLocation != null) {
									int lat = (int) args.get(position).get(MAP_LATITUDE_E6);
									int lon = (int) args.get(position).get(MAP_LONGITUDE_E6);
									// Builds a maps URL from the user's position to the place, for
									// example saddr=54.69,25.28&daddr=54.906265,23.898042.
									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW, 
											Uri.parse("http://maps.google.com/maps?saddr=" 
													+ userLocation.getLatitude()
													+ ","
													+ userLocation.getLongitude()
													+ "&daddr=" 
													+ (lat / 1E6) 
													+ "," 
													+ (lon / 1E6)));
									mContext.startActivity(intent);
								} else {
									mToast.setText(mContext.getString(R.string.no_courrent_location));
									mToast.show();
								}
							} else {
								mToast.setText(mContext.getString(R.string.offline_search_no_internet));
								mToast.show();
							}
						} else {
							mToast.setText(mContext.getString(R.string.offline_search_no_internet));
							mToast.show();
						}
					}
				});				
								
				List<ImageView> stars = new ArrayList<ImageView>();				
				stars.add((ImageView) convertView.findViewById(R.id.rating_star1));
				stars.add((ImageView) convertView.findViewById(R.id.rating_star2));
				stars.add((ImageView) convertView.findViewById(R.id.rating_star3));
				stars.add((ImageView) convertView.findViewById(R.id.rating_star4));
				stars.add((ImageView) convertView.findViewById(R.id.rating_star5));
			
				if (poi.getRating() != null) {
					// Steps i through 0.5, 1.0, and so on up to 5.0, and maps each pair of steps
					// to one star, so index (int)(i - 0.5) gives 0,0,1,1,…,4,4. An odd i*2 marks a
					// half step. For a rating of 3.5, stars 0 to 2 end up full, star 3 is half,
					// and star 4 keeps its layout default.
					for (double i = 0.5; i <= 5; i = i + 0.5) {
						ImageView star = stars.get((int) (i - 0.5));
						if (poi.getRating() >= i && ((int) Math.round(i * 2.0)) % 2 == 1) {
							star.setBackgroundResource(R.drawable.star_half);
						} else if (poi.getRating() >= i && ((int) Math.round(i * 2.0)) % 2 == 0){
							star.setBackgroundResource(R.drawable.star_full);
						}
					}
				} else {
					for (ImageView star: stars) {
						star.setVisibility(View.GONE);
					}
				}
				// Handle views only if feedback url is present
				if (poi.getFeedbackUrl() != null) {
					convertView.findViewById(R.id.rl_three).setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							String url = poi.getFeedbackUrl();
							if (!url.startsWith("http://") && !url.startsWith("https://")) {
								url = "http://" + url;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
					});
					Object rating = args.get(position).get(MAP_FEEDBACK_COUNT);
					TextView view = (TextView) convertView.findViewById(R.id.feedback_count);
					if (rating == null)
						rating = Integer.valueOf(0);
					view.setText(String.valueOf(rating));
				} else {
					convertView.findViewById(R.id.feedback_raport_panel).setVisibility(View.GONE);
				}
				// With neither a rating nor a feedback URL, the whole rating area is hidden.
				if (poi.getRating() == null && poi.getFeedbackUrl() == null) {
					convertView.findViewById(R.id.rl_three).setVisibility(View.GONE);
				}
				break;
			case UNSELECTION_NOT_HANDLED:
				throw new IllegalStateException();
			case NOT_SELECTED:
				break;
			default:
				throw new IllegalStateException();	
			}	
			// Bind custom list_item elements
			TextView idTextView = (TextView) convertView
            		.findViewById(R.id.atm_id);
			idTextView.setText(String
				    .valueOf(args.get(position).get(MAP_POI_ID)));
			
            // Bind icon from constructRowMap()
            ImageView iconImageView = (ImageView) convertView
            		.findViewById(R.id.subcategory_icon);
			
            iconImageView.setImageResource(Integer.valueOf((String) args.get(position)
            				.get(MAP_POI_ICON)));
		
            // Populate distance
            TextView distanceTextView = (TextView) convertView
            		.findViewById(R.id.distance);
        	distanceTextView.setText(String
                    .valueOf(args.get(position).get(MAP_DISTANCE)));
		
	        // Place description
	        TextView bankTextView = (TextView) convertView
	        		.findViewById(R.id.title);
	        bankTextView.setText(String.valueOf(args.get(position).get(MAP_DESCRIPTION)));
	
	        // Populate full address
	        TextView addressTextView = (TextView) convertView
	        		.findViewById(R.id.addr);
	        addressTextView.setText(String.valueOf(args.get(position).get(MAP_ADDRESS)));
			return convertView;
		}
		
		/**
		 * Queues state changes that getView settles. A SELECTED row becomes
		 * UNSELECTION_NOT_HANDLED and a still-pending selection becomes NOT_SELECTED. The tapped
		 * row then becomes SELECTION_NOT_HANDLED, even if it was the selected one, so tapping an
		 * open row keeps it open. For example, with row 1 open, tapping row 2 collapses row 1 and
		 * expands row 2.
		 */
		public void setSelectedItem(int position) {
			for (Map<String, Object> map : args) {
				SelectionState state = (SelectionState) map.get(SELECTION_STATE);
				if (state == SelectionState.SELECTED) {
					map.put(SELECTION_STATE, SelectionState.UNSELECTION_NOT_HANDLED);
				}
				if (state == SelectionState.SELECTION_NOT_HANDLED) {
					map.put(SELECTION_STATE, SelectionState.NOT_SELECTED);
				}
			}
			args.get(position).put(SELECTION_STATE, SelectionState.SELECTION_NOT_HANDLED);
			notifyDataSetChanged();
		}
		
	    @Override
	    public int getViewTypeCount() {
	        // Two types let ListView recycle expanded and compact rows separately. It then hands
	        // getView a convertView of the matching layout.
	        return 2;
	    }

	    @Override
	    public int getItemViewType(int position) {
	    	SelectionState state = (SelectionState) args.get(position).get(SELECTION_STATE);
	        // Pending selection already counts as type 1, so a row about to expand is never given
	        // a compact view to reuse.
	        return (state == SelectionState.SELECTED || state == SelectionState.SELECTION_NOT_HANDLED) ? 1 : 0;
	    }
		
	}

	/**
	 * Clearing the text fires onTextChanged, which hides the erase button and reruns the search
	 * with empty criteria, listing every cached place.
	 */
	public void cleanSearchField(View v)
	{
		searchBox.setText("");
	}

	/**
	 * The NOT_HANDLED values mark rows whose layout must change on the next getView. SELECTED and
	 * NOT_SELECTED are the settled states.
	 */
	private enum SelectionState {
		SELECTION_NOT_HANDLED, SELECTED, UNSELECTION_NOT_HANDLED, NOT_SELECTED
	}

    /**
     * Sets the process default locale and the base context's resource configuration from the
     * stored language. This also affects later String.format output. Any language other than
     * ENGLISH or LITHUANIAN throws.
     */
    private void getPrefs(){
        PrefManager prfMgr = new PrefManager(this);
        PreferencesActivity.Lang curLang = prfMgr.getLanguage();
        Locale locale;

        switch (curLang) {
            case ENGLISH:

                locale = Locale.ENGLISH;
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                break;

            case LITHUANIAN:
                locale = new Locale("lt", "LT");
                Locale.setDefault(locale);
                Configuration config1 = new Configuration();
                config1.locale = locale;
                getBaseContext().getResources().updateConfiguration(config1, getBaseContext().getResources().getDisplayMetrics());
                break;

            default:
                throw new IllegalStateException();
        }
    }

	/**
	 * Fixed positions, in decimal degrees, for six cities.
	 */
	private enum Coordinates {

		VILNIUS(54.694628, 25.280088), KAUNAS(54.906265, 23.898042),
			KLAIPEDA(55.719932, 21.128825), SIAULIAI(55.937910, 23.310957),
			PANEVEZYS(55.733945, 24.360964), ALYTUS(54.404685, 24.043552);

		private double lat;
		private  double lon;
		private String strName;
		private Coordinates (double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}
		public double getLat () {
			return lat;
		}
		public double getLon () {
			return lon;
		}
		public String getStrName() {
			return strName;
		}

	}

}
