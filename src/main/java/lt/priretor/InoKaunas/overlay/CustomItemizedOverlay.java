/*
 * Shows points of interest on a Google Maps view as tappable markers, where each item is either
 * one place or a group of places sharing a point. Items go in through addOverlayItem; populate
 * then lets the base class read them back through createItem and size. On every draw pass, draw
 * assigns each item a scaled marker: the subcategory pin for a single place, or the grouped icon
 * with a count for a group. It also puts an arrow over the item at AtmMapActivity.atmLocation.
 * onTouchEvent flags two-finger moves so that onTap can ignore them. onTap refreshes the user
 * location, centres the map and opens either a list of the grouped places or showDetailsDialog,
 * which loads the full record and wires up its actions. The static paints, context, connectivity
 * manager and toast are shared by all instances, and each constructor sets them again.
 */
package lt.priretor.InoKaunas.overlay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.activity.MyDialog;
import lt.priretor.InoKaunas.dom.Category;
import lt.priretor.InoKaunas.dom.Poi;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.util.DatabaseSimpleAdapter;
import lt.priretor.InoKaunas.view.CustomMapView;

/**
 * Items are kept as AtmOverlayItem in mOverlayItems; their list index is the index the base class
 * passes to createItem and onTap.
 */
public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * customization fields
	 */
	private final double ratio = 0.7;
	/**
	 * Draws the group count as centred white 14 px text.
	 */
	private static Paint paint = new Paint();
	/**
	 * Paints the arrow bitmap at alpha 100, making it partly transparent.
	 */
	private static Paint circleP = new Paint();
	
	/**
	 * domain state fields
	 */
	private ArrayList<AtmOverlayItem> mOverlayItems = new ArrayList<AtmOverlayItem>();
	/**
	 * Static, so it holds the activity given to the most recently constructed overlay; the dialogs
	 * and click handlers use it.
	 */
	private static Context mContext;
	private AtmMapActivity mapActivity;
	private Category bank;
	/**
	 * Kept as a field so the close button in the custom title can dismiss the list dialog built in
	 * onTap.
	 */
	private AlertDialog alertDialog;
	public static final String TAG = "Bankomatai";
	private Location userLocation;
	private ImageView arrowMarker;
	/**
	 * Set by a two-finger move and cleared by the next ACTION_DOWN; onTap returns false while it
	 * is set.
	 */
	private boolean isPinch = false;
	/**
	 * Display density in pixels per dip, used to place the count text.
	 */
	private float scale;
	private AlertDialog.Builder builder;
	/**
	 * Output target reused by every toPixels call in draw.
	 */
	private Point overlayLocation;
	private static ConnectivityManager mgr;
	private static NetworkInfo netInfo;
	private static Toast mToast;

	/**
	 * boundCenterBottom sets the drawable's bounds so its bottom centre sits on the item's point.
	 */
	private CustomItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public CustomItemizedOverlay(Drawable defaultMarker, AtmMapActivity mapActivity, Category bank,
			Location userLocation) {
		// The default marker must be a BitmapDrawable, because scaleDrawable casts it before
		// resizing it to 30 dip.
		this(scaleDrawable(defaultMarker, mapActivity));

		mContext = mapActivity;
		this.mapActivity = mapActivity;
		this.bank = bank;

		arrowMarker = new ImageView(mContext);
		arrowMarker.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.arrow_marker));
		arrowMarker.setVisibility(View.GONE);

		scale = mContext.getResources().getDisplayMetrics().density;

		this.userLocation = userLocation;
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(14);
		paint.setColor(Color.WHITE);

		circleP.setDither(true);
		circleP.setColor(Color.BLUE);
		circleP.setAlpha(100);
		overlayLocation = new Point();
		mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The click handlers read the network state again when the click happens.
		netInfo = mgr.getActiveNetworkInfo();
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
	}

	/**
	 * populate has to follow every change to the list; otherwise the base class keeps an
	 * out-of-date item count, and tap indexes map to the wrong items.
	 */
	public void addOverlayItem(AtmOverlayItem overlay) {
		mOverlayItems.add(overlay);
		populate();
	}

	public void updateUserLocation(Location userLocation) {
		this.userLocation = userLocation;
	}

	protected OverlayItem createItem(int i) {
		return mOverlayItems.get(i);
	}

	public Category getBank() {
		return bank;
	}

	public int size() {
		return mOverlayItems.size();
	}

	/**
	 * Uses poiTemplate only for its id and its already computed distance; everything else comes
	 * from the record reloaded by id. A distance of -1 means unknown.
	 */
	public void showDetailsDialog(final Context context, final Poi poiTemplate, final AtmMapActivity mapActivity) {
		final Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = dialog.getLayoutInflater();
		View view = inflater.inflate(R.layout.atm_details_dialog, null);
		dialog.setContentView(view);

		final Poi poi = new AtmServiceImpl(context).findById(poiTemplate.getId());
		// The loaded record carries no distance, so the caller's value is copied over for the
		// distance label.
		poi.setDistanceFromUserLocation(poiTemplate.getDistanceFromUserLocation());

		((Button) view.findViewById(R.id.close_dialog_btn)).setVisibility(View.VISIBLE);

		((Button) view.findViewById(R.id.close_dialog_btn)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ImageView phoneIcon = (ImageView) view.findViewById(R.id.poi_details_call);
		// Hidden unless the phone number is non-blank after trimming; otherwise the icon keeps its
		// layout visibility.
		if (poi.getPhone() != null && !poi.getPhone().trim().equals("")) {
			phoneIcon.setVisibility(View.VISIBLE);
			phoneIcon.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + poi.getPhone()));
					mapActivity.startActivity(intent);
				}
			});
		}

		ImageView mailIcon = (ImageView) view.findViewById(R.id.poi_details_mail);

		if (poi.getEmail() != null && !poi.getEmail().trim().equals("")) {
			mailIcon.setVisibility(View.VISIBLE);
			final Dialog mailDialog = new Dialog(context);
			View v = inflater.inflate(R.layout.email_dialog, null);
			mailDialog.setContentView(v);
			mailDialog.setTitle(context.getString(R.string.report_window_title));
			mailIcon.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Network state is read again at click time; a null result means there is no
					// active network, and both failure branches show the same toast.
					netInfo = mgr.getActiveNetworkInfo();
					if (netInfo != null) {
						if (netInfo.isConnected()) {
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { poi.getEmail() });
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

		ImageView webIcon = (ImageView) view.findViewById(R.id.poi_details_web);
		// The web icon appears for any URL that is non-null and non-empty.
		if (!(poi.getWebUrl() == null || poi.getWebUrl().equals(""))) {
			webIcon.setVisibility(View.VISIBLE);
			webIcon.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					String url = poi.getWebUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mapActivity.startActivity(intent);
				}
			});
		}

		ImageView pinIcon = (ImageView) view.findViewById(R.id.poi_details_pin);
		pinIcon.setVisibility(View.GONE);
		ImageView report = (ImageView) view.findViewById(R.id.poi_details_report);
		// Closes the details dialog before opening the report form.
		report.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				
				MyDialog mailDialog = new MyDialog(mContext) {
					
					@Override
					protected String setTitle() {
						return mContext.getString(R.string.report_window_title);
					}
					
					@Override
					protected void prepareLogic() {
						// The reason spinner is filled from reasons_array, and its selected text
						// becomes part of the mail subject.
						final Spinner spinner = (Spinner) findViewById(R.id.email_reason);
						ArrayAdapter<CharSequence> arrAdapter = ArrayAdapter.createFromResource(context,
								R.array.reasons_array, android.R.layout.simple_spinner_item);
						arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(arrAdapter);
						final EditText emailText = (EditText) findViewById(R.id.email_text);
						Button sendButton = (Button) findViewById(R.id.send_button);
						sendButton.setOnClickListener(new View.OnClickListener() {
						
							public void onClick(View v) {
								netInfo = mgr.getActiveNetworkInfo();
								if (netInfo != null) {
									if (netInfo.isConnected()) {
										// send email with information about wrong atm's
										// location
										Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
										emailIntent.setType("plain/text");
										emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mContext
														.getString(R.string.report_email) });
										emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[INOKaunas] "
												+ spinner.getSelectedItem());
										// The body lists id, bank, address and coordinates, then
										// the user's text. E6 values are divided by 1E6, so
										// 54897000 becomes 54.897.
										String text = context.getString(R.string.atm_id) + " " + poi.getId() + "\n"
												+ context.getString(R.string.atm_bank) + " "
												+ poi.getAdvancedLocation() + "\n"
												+ context.getString(R.string.atm_address) + " " + poi.getFullAddress()
												+ "\n" + context.getString(R.string.atm_location) + " "
												+ (poi.getLatitudeE6() / 1E6) + " " + (poi.getLongitudeE6() / 1E6)
												+ "\n\n" + context.getString(R.string.additional_info) + "\n";
										emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + emailText.getText());
										context.startActivity(emailIntent);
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
		ImageView directionsIcon = (ImageView) view.findViewById(R.id.poi_details_directions);
		directionsIcon.setVisibility(View.VISIBLE);

		directionsIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Directions need both an active connection and a known user location; the route
				// runs from the user (saddr) to the place (daddr).
				netInfo = mgr.getActiveNetworkInfo();
				if (netInfo != null) {
					if (netInfo.isConnected()) {
						if (userLocation != null) {
							int lat = poi.getLatitudeE6();
							int lon = poi.getLongitudeE6();
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
									Uri.parse("http://maps.google.com/maps?saddr=" + userLocation.getLatitude() + "," +
											userLocation.getLongitude() + "&daddr=" + (lat / 1E6) + "," + (lon / 1E6)));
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

		List<ImageView> ratingStarList = new ArrayList<ImageView>();
		ratingStarList.add((ImageView) view.findViewById(R.id.rating_star1));
		ratingStarList.add((ImageView) view.findViewById(R.id.rating_star2));
		ratingStarList.add((ImageView) view.findViewById(R.id.rating_star3));
		ratingStarList.add((ImageView) view.findViewById(R.id.rating_star4));
		ratingStarList.add((ImageView) view.findViewById(R.id.rating_star5));

		if (poi.getRating() != null) {
			// Walks half steps 0.5 to 5.0. Index (int)(i - 0.5) maps each star to two steps: an
			// odd round(i*2) gives half, an even one gives full. For rating 3.5, stars 1 to 3 end
			// full, star 4 half, and star 5 keeps its default image.
			for (double i = 0.5; i <= 5; i += 0.5) {

				ImageView star = ratingStarList.get((int) (i - 0.5));

				if (poi.getRating() >= i && (((int) Math.round(i * 2)) % 2) == 1) {
					star.setBackgroundResource(R.drawable.star_half);
				} else if (poi.getRating() >= i && (((int) Math.round(i * 2)) % 2) == 0) {
					star.setBackgroundResource(R.drawable.star_full);
				}
			}
		} else {
			for (ImageView star : ratingStarList) {
				star.setVisibility(View.GONE);
			}
		}

		if (poi.getFeedbackUrl() != null) {
			// The whole rl_three row opens the feedback URL, with a scheme added when it is
			// missing.
			view.findViewById(R.id.rl_three).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					String url = poi.getFeedbackUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mapActivity.startActivity(intent);
				}
			});

			Integer rating = poi.getFeedbackCount();
			TextView view1 = ((TextView) view.findViewById(R.id.feedback_count));
			// A null feedback count is shown as 0.
			view1.setText(String.valueOf((rating != null ? rating : 0 )));

		} else {
			view.findViewById(R.id.feedback_raport_panel).setVisibility(View.GONE);
		}

		// With no rating and no feedback link, the row would be empty, so it is hidden.
		if (poi.getRating() == null && poi.getFeedbackUrl() == null) {
			view.findViewById(R.id.rl_three).setVisibility(View.GONE);
		}

		((TextView) view.findViewById(R.id.atm_id)).setText(String.valueOf(poi.getId()));

		((ImageView) view.findViewById(R.id.subcategory_icon)).setImageResource(poi.getSubcategoryData().getPinRes());

		((TextView) view.findViewById(R.id.distance)).setText(poi.getDistanceFromUserLocation() != -1f ? String.format(
				"%.2f km", poi.getDistanceFromUserLocation() / 1000) : "-");

		((TextView) view.findViewById(R.id.title)).setText(String.valueOf(poi.getAdvancedLocation()));
		((TextView) view.findViewById(R.id.addr)).setText(String.valueOf(poi.getAddress()));

		dialog.show();
	}

	/**
	 * super.draw draws the markers; this override then assigns markers and adds the count and
	 * arrow. Returning false asks the map for no immediate redraw.
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);
		for (AtmOverlayItem oi : mOverlayItems) {
			if (AtmOverlayItem.OVERLAY_TYPE.LIST.equals(oi.getType())) {
				int count = 0;
				// count goes up for each neighbouring pair with equal categories. The first
				// mismatch draws the group marker and breaks. Otherwise the check below draws it,
				// so each group is drawn exactly once.
				for (int i = 0; i < oi.getList().size(); i++) {
					if (i + 1 < oi.getList().size()) {
						if (!oi.getList().get(i).getCategory().equals(oi.getList().get(i + 1).getCategory())) {
							Drawable icon = scaleDrawable(mContext.getResources().getDrawable(R.drawable.grouped),
									mContext);
							boundCenterBottom(icon);
							oi.setMarker(icon);
							mapView.getProjection().toPixels(oi.getPoint(), overlayLocation);
							canvas.drawText(String.valueOf(oi.getList().size()), overlayLocation.x,
									(float) overlayLocation.y - (float) ((14) * scale * ratio), paint);
							break;
						}
						count++;
					}
				}
				// Reached when every category matched. For a list of 3 same-category places, count
				// 2 equals size - 1 = 2, and a one-place list gives 0 == 0, so it shows "1".
				if (count == oi.getList().size() - 1) {
					Drawable icon = scaleDrawable(mContext.getResources().getDrawable(R.drawable.grouped), mContext);
					boundCenterBottom(icon);
					oi.setMarker(icon);
					mapView.getProjection().toPixels(oi.getPoint(), overlayLocation);
					canvas.drawText(String.valueOf(oi.getList().size()), overlayLocation.x,
							(float) overlayLocation.y - (float) ((14) * scale * ratio), paint);
				}
			}

			if (AtmOverlayItem.OVERLAY_TYPE.SINGLE.equals(oi.getType())) {
				// A SINGLE item must carry its place; its subcategory decides the pin.
				if (oi.getAtm() == null) {
					throw new IllegalStateException();
				}
				Drawable icon = scaleDrawable(
						mContext.getResources().getDrawable(oi.getAtm().getSubcategoryData().getPinRes()), mContext);

				boundCenterBottom(icon);
				oi.setMarker(icon);
			}

			// AtmMapActivity.atmLocation holds the last tapped point, which onTap sets. The arrow
			// is centred horizontally with its bottom at the top of the marker.
			if (!(AtmMapActivity.atmLocation == null) && AtmMapActivity.atmLocation.equals(oi.getPoint())) {

				mapView.getProjection().toPixels(oi.getPoint(), overlayLocation);

				Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow_marker);
				canvas.drawBitmap(bitmap, overlayLocation.x - bitmap.getWidth() / 2, overlayLocation.y - oi.getMarker(0).getIntrinsicHeight() - bitmap.getHeight(), circleP);
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {

		int iPointerCount;
		// getPointerCount exists only from SDK 5; the call sits in WrapMotionEvent and is reached
		// only on those versions.
		boolean hasMultiTouch = Integer.parseInt(Build.VERSION.SDK) >= 5;

		// no multi-touch if SDK less than 5
		if (!hasMultiTouch)
			iPointerCount = 1;
		// get number of fingers
		else
			iPointerCount = WrapMotionEvent.getPointerCount(e);

		// Only the flag is updated here; the event still goes to the base class so the map handles
		// the gesture.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			isPinch = false;
		if (e.getAction() == MotionEvent.ACTION_MOVE && iPointerCount == 2)
			isPinch = true;
		return super.onTouchEvent(e, mapView);
	}

	@Override
	protected boolean onTap(final int index) {

		if (isPinch) {
			return false;
		}

		// Distances use the activity's current location at tap time, not the one passed at
		// construction.
		updateUserLocation(mapActivity.getUserLocation());

		final AtmOverlayItem item = mOverlayItems.get(index);

		// Any type other than SINGLE is handled as a group of places.
		if (!AtmOverlayItem.OVERLAY_TYPE.SINGLE.equals(item.getType())) {
			final List<Poi> atmsInPlace = item.getList();

			CustomMapView mapView = (CustomMapView) mapActivity.findViewById(R.id.mapView);
			mapView.getController().animateTo(item.getPoint());

			List<Map<String, Object>> listRowsData = new ArrayList<Map<String, Object>>();
			AtmServiceImpl service = new AtmServiceImpl(mapActivity);
			for (Poi atm : atmsInPlace) {
				// The provider name is only a label; the Location is used just for distanceTo.
				Location atmLocation = new Location("gps");
				atmLocation.setLatitude(atm.getLatitudeE6() / 1E6);
				atmLocation.setLongitude(atm.getLongitudeE6() / 1E6);
				// Rows are built in atmsInPlace order, so the dialog's "which" index points back
				// to the same Poi. The map's places hold only their position columns, so each row
				// shows the full record, as the details dialog does.
				atm.setDistanceFromUserLocation(userLocation != null ? userLocation.distanceTo(atmLocation) : -1f);
				Poi full = service.findById(atm.getId());
				full.setDistanceFromUserLocation(atm.getDistanceFromUserLocation());
				listRowsData.add(constructRowMap(full));
			}

			// The from-keys match constructRowMap's keys; "atm" is stored in the row but not bound
			// to a view.
			SimpleAdapter adapter = new DatabaseSimpleAdapter<Poi>(mapActivity, // context
					listRowsData, R.layout.atm_list_item, new String[] { "bank_icon", "address", "distance",
							"description" }, new int[] { R.id.subcategory_icon, R.id.addr, R.id.distance, R.id.title });

			DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// which is the row position, and rows follow atmsInPlace order.
					showDetailsDialog(mContext, atmsInPlace.get(which), mapActivity);
				}
			};
			View v = mapActivity.getLayoutInflater().inflate(R.layout.dialog_caption_layout, null);

			Button closeBtn = (Button) v.findViewById(R.id.dialog_close_button);
			closeBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});

			builder = new AlertDialog.Builder(mapActivity);
			builder.setAdapter(adapter, listener);
			builder.setCustomTitle(v);
			alertDialog = builder.create();
			// The list view exists only after create, so its background is set here.
			alertDialog.getListView().setBackgroundColor(Color.WHITE);
			alertDialog.show();
			// Recording the tapped point makes draw put the arrow over this item.
			if (!AtmMapActivity.atmLocation.equals(item.getPoint())) {
				AtmMapActivity.atmLocation = item.getPoint();
			}

			return true;
		} else {

			final Poi atm = item.getAtm();
			Location atmLocation = new Location("gps");
			atmLocation.setLatitude(atm.getLatitudeE6() / 1E6);
			atmLocation.setLongitude(atm.getLongitudeE6() / 1E6);
			// -1 marks an unknown distance when there is no user location yet.
			atm.setDistanceFromUserLocation(userLocation != null ? userLocation.distanceTo(atmLocation) : -1f);

			CustomMapView mapView = (CustomMapView) mapActivity.findViewById(R.id.mapView);
			mapView.getController().animateTo(new GeoPoint(atm.getLatitudeE6(), atm.getLongitudeE6()));

			showDetailsDialog(mContext, atm, mapActivity);

			if (!AtmMapActivity.atmLocation.equals(item.getPoint())) {
				AtmMapActivity.atmLocation = item.getPoint();
			}

			return true;
		}
	}

	/**
	 * One adapter row per place, keyed by the names the adapter binds.
	 */
	private Map<String, Object> constructRowMap(Poi atm) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("bank_icon", Integer.toString(atm.getSubcategoryData().getPinRes()));
		row.put("address", atm.getFullAddress());
		row.put("atm", atm);
		row.put("distance", atm.getDistanceFromUserLocation() != -1f ? String.format("%.2f km",
				atm.getDistanceFromUserLocation() / 1000) : "-");
		row.put("description", atm.getAdvancedLocation());

		return row;
	}

	/**
	 * 30 dip in pixels sets the height, and the width is 90% of it. At density 1.5 the size is 45,
	 * so the bitmap becomes 40 x 45. Any drawable that is not a BitmapDrawable fails the cast.
	 */
	private static Drawable scaleDrawable(Drawable drawable, Context context) {
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources()
				.getDisplayMetrics());

		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, (int) (size * 0.9), size, true));
	}

	/**
	 * Isolates the SDK 5 call used by onTouchEvent.
	 */
	static class WrapMotionEvent {
		static int getPointerCount(MotionEvent event) {
			return event.getPointerCount();
		}
	}
}
