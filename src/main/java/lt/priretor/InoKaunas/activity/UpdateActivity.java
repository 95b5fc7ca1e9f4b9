/*
 * Runs a one-shot sync of the local database with a remote service and returns a status message to
 * the caller. callMe starts it for a result with a map position, onCreate decodes that position,
 * starts SyncTask and shows the progress dialog created in onCreateDialog. In the background the
 * task posts handset details from collectHandsetInfo, then asks the server for changes since the
 * newest local created, updated and deleted dates and applies them through AtmServiceImpl.
 * onPostExecute turns the outcome into a message under INTENT_UPDATE_RESULT and finishes the
 * activity. The cancel button stops the task and finishes without setting a result.
 */
package lt.priretor.InoKaunas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.maps.GeoPoint;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.config.Config;
import lt.priretor.InoKaunas.dto.AtmsPackage;
import lt.priretor.InoKaunas.ormlite.DatabaseHelper;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.util.HasDatabaseHelper;
import lt.priretor.InoKaunas.util.PrefManager;
import lt.priretor.InoKaunas.util.RestClient;
import lt.priretor.InoKaunas.util.RuntimeIOException;
import lt.priretor.InoKaunas.util.SyncResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends  OrmLiteBaseActivity<DatabaseHelper> implements HasDatabaseHelper<DatabaseHelper> {
	private static final String SERVER = Config.SERVER;

	/**
	 * Extra key under which the caller receives the human-readable sync outcome.
	 */
	public static final String INTENT_UPDATE_RESULT = "intent_result_problem";
	public static final String INTENT_LATITUDE = "Intent_latitude";
	public static final String INTENT_LONGITUDE = "Intent_longitude";
	private static final String TAG = "Bankomatai";
    public static final int REQUEST_CODE = 22;

	private static final int DIALOG_TASKING = 18;
    /**
     * Pattern used both for the date segments of the update URL and for the database date sent
     * with handset info.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final DateFormat df = new SimpleDateFormat(DATE_FORMAT);
	
	private ConnectivityManager cm;
	private DisplayMetrics dm;
	private TelephonyManager telephonyManager;
	private AtmServiceImpl service;

	/**
	 * Position in degrees, filled in onCreate from the micro-degree extras and sent with handset
	 * info.
	 */
	public Double lat;
	public Double lon;

	private static enum AsyncTaskMessage {
		OK, CONNECTION_EXCEPTION
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Extras hold micro-degrees as ints, so 54897000 becomes 54.897; absent extras give 0 and
		// so 0.0.
		lat = extras.getInt(INTENT_LATITUDE)/1E6;
		lon = extras.getInt(INTENT_LONGITUDE)/1E6;

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		dm = getResources().getDisplayMetrics();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		service = new AtmServiceImpl(this);
        // The task is started before the dialog is shown; onCreateDialog stores the ProgressDialog
        // in the dialog field that onPostExecute and onProgressUpdate use.
        syncTask = new SyncTask(this);
        syncTask.execute((Void)null);
        showDialog(DIALOG_TASKING);
	}

    public static void callMe(Activity context, GeoPoint gp) {
		Intent intent = new Intent(context, UpdateActivity.class);

        // A null GeoPoint sends zeros, which onCreate turns into 0.0 for both coordinates.
        intent.putExtra(INTENT_LATITUDE, gp != null? gp.getLatitudeE6() : 0);
        intent.putExtra(INTENT_LONGITUDE, gp != null? gp.getLongitudeE6() : 0);

		context.startActivityForResult(intent, REQUEST_CODE);
	}

    private SyncTask syncTask;

    public class SyncTask extends AsyncTask<Void, String, Object[]> {

		Context context;

		public SyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			// Slot 0 holds the AsyncTaskMessage status and slot 1 the SyncResult, which is set
			// only on success.
			Object[] result = new Object[2];
			try {
				SyncResult syncRes = synchronizeDb();
				result[0] = AsyncTaskMessage.OK;
				result[1] = syncRes;
			} catch (RuntimeIOException e) {
				result[0] = AsyncTaskMessage.CONNECTION_EXCEPTION;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Object[] result) {
			AsyncTaskMessage status = (AsyncTaskMessage) result[0];
			if (dialog != null) {
				dialog.dismiss();
			}
			Intent intent = new Intent();
			// On a connection failure the message depends on current connectivity: server
			// unreachable if a network is up or connecting, otherwise a prompt to connect.
			if (status == AsyncTaskMessage.CONNECTION_EXCEPTION){
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					intent.putExtra(INTENT_UPDATE_RESULT, context.getString(R.string.server_unreachable));
				} else {
					intent.putExtra(INTENT_UPDATE_RESULT, context.getString(R.string.please_connect));
				}
			} else if (status == AsyncTaskMessage.OK) {
				SyncResult syncResult = (SyncResult) result[1];
				if (syncResult == null) throw new IllegalStateException();
				// Concatenates the inserted, updated and deleted counts, each after its label
				// string and a space.
				String okMessage = context.getString(R.string.inserted) + " " + syncResult.getInsertedCount() 
											+ context.getString(R.string.updated) + " " + syncResult.getUpdatedCount()
											+ context.getString(R.string.deleted) + " " + syncResult.getDeletedCount();
				intent.putExtra(INTENT_UPDATE_RESULT, okMessage);
			} else {
				throw new RuntimeException("Unknown status got from SyncTask: status = " + status);
			}
			// Reached on both success and connection failure, so the caller always gets RESULT_OK
			// and tells the cases apart by the message.
			UpdateActivity.this.setResult(Activity.RESULT_OK, intent);
			UpdateActivity.this.finish();
		}

		private SyncResult synchronizeDb(){
			publishProgress(getString(R.string.updating));

            try {
				String url = "http://" + SERVER + "/mcpService/api/content/handset/";

                // Handset info is posted first; any failure here is only printed, and the sync
                // goes on regardless.
                HttpResponse re = PreferencesActivity.HTTPPoster.doPost(url, collectHandsetInfo());
                EntityUtils.toString(re.getEntity());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
        	} catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            AtmServiceImpl atmService = new AtmServiceImpl(UpdateActivity.this);
                    
            Date latestCreated = atmService.getLatestCreatedDate();
			// With no local record the literal text null is sent in that path segment; otherwise
			// the formatted date has its space replaced by %20 so it fits in the URL.
			String latestCreatedStr = "null";
			if (latestCreated != null) {
				latestCreatedStr = df.format(latestCreated).replace(" ", "%20");
			}
            Date latestUpdated = atmService.getLatestUpdatedDate();
			String latestUpdatedStr = "null";
			if (latestUpdated != null) {
				latestUpdatedStr = df.format(latestUpdated).replace(" ", "%20");
			}
            Date latestDeleted = atmService.getLatestDeletedDate();
			String latestDeletedStr = "null";
			if (latestDeleted != null) {
				latestDeletedStr = df.format(latestDeleted).replace(" ", "%20");
			}
			
			// Three path segments follow the fixed prefix, in order: latest created, latest
			// updated, latest deleted.
			String url = "http://" + SERVER + "/mcpService/api/content/updates/inokaunas" + "/" + latestCreatedStr + "/" + latestUpdatedStr + "/" + latestDeletedStr;
			JSONObject json = RestClient.connect(url);
			
			// A null reply from RestClient is treated as a connection problem, which
			// doInBackground reports as CONNECTION_EXCEPTION.
			if (json == null){
				throw new RuntimeIOException();
			}
			
			SyncResult result = new SyncResult();
			ObjectMapper mapper = new ObjectMapper();
			try {
				AtmsPackage updatePackage = mapper.readValue(json.toString(), AtmsPackage.class);
				
				publishProgress(context.getString(R.string.pricessing_insert));
				// Only the first table in each of the insert, update and delete lists is applied,
				// in that order, and each count is stored in the result.
				result.setInsertedCount(atmService.insertAtms(updatePackage.getRecordsToInsert().get(0).getTable()));

				publishProgress(context.getString(R.string.pricessing_update));
				result.setUpdatedCount(atmService.updateAtms(updatePackage.getRecordsToUpdate().get(0).getTable()));

				publishProgress(context.getString(R.string.pricessing_delete));
				result.setDeletedCount(atmService.deleteAtms(updatePackage.getRecordsToDelete().get(0).getTable()));
			} catch (JsonParseException e) {
				// cannot do anything if JSON parsing gets messed
				throw new IllegalStateException(e);
			} catch (JsonMappingException e) {
				// cannot do anything if JSON parsing gets messed
				throw new IllegalStateException(e);
			} catch (IOException e) {
				// cannot do anything if JSON parsing gets messed
				throw new IllegalStateException(e);
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Shows the latest phase text after the localized status label.
			dialog.setMessage(context.getString(R.string.status) + " " + progress[0]);
		}

		protected void onPostExecute(String result) {

			dismissDialog(DIALOG_TASKING);
			Toast.makeText(context, context.getString(R.string.status) + " " + result, Toast.LENGTH_SHORT).show();
		}
	}

	
	private ProgressDialog dialog;
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TASKING:
			// Indeterminate and not cancellable with back, so the cancel button is the only way
			// out while syncing.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("");
			((ProgressDialog) dialog).setCancelable(false);
			
			((ProgressDialog) dialog).setIndeterminate(true);

			this.dialog = (ProgressDialog) dialog;
			
			((ProgressDialog) dialog).setTitle(getString(R.string.updating_title));
			((ProgressDialog) dialog).setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (syncTask != null) {
						// Cancelling interrupts the task, and finish then closes the activity
						// without setting a result.
						syncTask.cancel(true);
					}
					dialog.dismiss();
					
					UpdateActivity.this.finish();
				}
			});
			break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Depends on dm and telephonyManager from onCreate, so it must run after onCreate. Collects
	 * device, screen, operator, app version, last local update date and position into one JSON
	 * object for the handset post.
	 */
	public JSONObject collectHandsetInfo() throws PackageManager.NameNotFoundException, JSONException {
        JSONObject j = new JSONObject();
        PrefManager prefs = new PrefManager(this);
        
        j.put("Manufacturer", Build.MANUFACTURER);
        j.put("Model", Build.MODEL);
        j.put("Firmware", Build.VERSION.RELEASE);
        j.put("Screen resolution", dm.widthPixels + " x " + dm.heightPixels);
        
        // network operator
        j.put("Operator id", telephonyManager.getNetworkOperator());
        j.put("Operator name", telephonyManager.getNetworkOperatorName());
        j.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        j.put("Build", "2011-09-01");
        j.put("db", df.format(prefs.getLatestUpdateDate()));

        j.put("latitude", lat);
        j.put("longitude", lon);
        
        return j;

    }


}
