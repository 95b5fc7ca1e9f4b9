package lt.priretor.InoKaunas.util;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * A context that holds an ORMLite helper, so services and DAOs built from it reach the database.
 */
public interface HasDatabaseHelper<H extends OrmLiteSqliteOpenHelper> {

	H getHelper();
}
