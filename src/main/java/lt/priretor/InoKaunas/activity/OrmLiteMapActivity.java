package lt.priretor.InoKaunas.activity;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import lt.priretor.InoKaunas.util.HasDatabaseHelper;

/**
 * A MapActivity that holds an ORMLite helper from onCreate to onDestroy, as OrmLiteBaseActivity
 * does for plain activities.
 */
public abstract class OrmLiteMapActivity<H extends OrmLiteSqliteOpenHelper> extends MapActivity
		implements HasDatabaseHelper<H> {

	private volatile H helper;

	@Override
	public H getHelper() {
		if (helper == null) {
			throw new IllegalStateException("The helper exists only between onCreate and onDestroy");
		}
		return helper;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (helper == null) {
			// The helper class is the type argument that the subclass gives.
			helper = (H) OpenHelperManager.getHelper(this);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
		helper = null;
	}
}
