/*
 * Builds the about dialog for MyDialog. The caption is the main_about string. The content is one
 * text view that joins the about text, this package's version name and the latest update date kept
 * in PrefManager. prepareLogic has nothing to wire.
 */
package lt.priretor.InoKaunas.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.util.PrefManager;

/**
 * About the app: its text, the version name and the date of the latest database update.
 */
public class AboutDialog extends MyDialog {

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected String setTitle() {
		return getContext().getString(R.string.main_about);
	}

	@Override
	protected View fillContent() {
		Context context = getContext();
		View view = View.inflate(context, R.layout.about_view, null);
		String version;
		try {
			// Looks up the app's own package. A NameNotFoundException would mean the running app
			// isn't installed, so it is rethrown unchecked.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The date is formatted in the device's default locale and time zone, seconds included.
		String updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new PrefManager(context).getLatestUpdateDate());
		((TextView) view.findViewById(R.id.textview)).setText(context.getString(R.string.about_app_text)
				+ "\n\n" + context.getString(R.string.priretor_application_version) + " " + version
				+ "\n" + context.getString(R.string.date) + " " + updated);
		return view;
	}

	@Override
	protected void prepareLogic() {
	}
}
