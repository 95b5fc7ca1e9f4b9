/*
 * Shows the settings from the preference XML and wires its update row. A click starts
 * UpdateActivity with the user's location, if the intent that opened the settings carried one
 * under userLocation. The update's answer comes back through onActivityResult, which shows it as a
 * toast and opens the map again with that same location. HTTPPoster sends a JSON body by POST
 * through the client RestClient builds.
 */
package lt.priretor.InoKaunas.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

import java.io.IOException;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.util.RestClient;

/**
 * Settings: language, satellite view and the database update.
 */
public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Key of the update row in the preference XML; findPreference finds the row by it.
	 */
	private static final String PREF_UPDATE = "pref update";

	public enum Lang {
		ENGLISH, LITHUANIAN
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_layout);
		findPreference(PREF_UPDATE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Location location = getIntent().getParcelableExtra("userLocation");
				// GeoPoint takes whole micro-degrees, so 54.8985 becomes 54898500; the cast
				// truncates toward zero.
				UpdateActivity.callMe(PreferencesActivity.this, location == null ? null
						: new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null data means the update screen put no result, so there is no toast and the map isn't
		// reopened.
		if (requestCode == UpdateActivity.REQUEST_CODE && data != null) {
			Toast.makeText(this, data.getStringExtra(UpdateActivity.INTENT_UPDATE_RESULT), Toast.LENGTH_LONG).show();
			AtmMapActivity.callMe(this, (Location) getIntent().getParcelableExtra("userLocation"));
		}
	}

	/**
	 * Posts JSON to the content server.
	 */
	public static class HTTPPoster {

		/**
		 * The response keeps its body in memory, so it can be read after the connection closes.
		 */
		public static HttpResponse doPost(String url, JSONObject json) throws ClientProtocolException, IOException {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
			try (CloseableHttpClient client = RestClient.createClient()) {
				CloseableHttpResponse response = client.execute(post);
				if (response.getEntity() != null) {
					// Buffering reads the whole body now, before try-with-resources closes the
					// client and its connection.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				return response;
			}
		}
	}
}
