package lt.priretor.InoKaunas.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.dom.Poi;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file for your application
	private static final String DATABASE_NAME = "click.db";
	
	private static final String TAG = "Bankomatai";
	
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 6;

	private Context context;
	
	// the DAO object we use to access the Poi table
	private Dao<Poi, Integer> atmDao;

	public DatabaseHelper(Context context) {
		// Table mappings come from the bundled raw config rather than from annotation scanning.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}

	private boolean isDataBaseExist() {
        // The same path where the open helper creates the file.
        final File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }
	
	private void copyDataBase() throws IOException {
        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open("databases/" + DATABASE_NAME);

        // Path to the just created empty db
        File outFileName = context.getDatabasePath(DATABASE_NAME);

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer byte to inputfile to outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0){
          myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
	
	/**
	 * Copies the asset database only on the first run, when no file exists yet, and again after a
	 * failed copy.
	 */
	public void deployDbIfNecessary() {
        if (!isDataBaseExist()) {
            // Opening first makes SQLite create the databases directory and an empty file.
            // onCreate adds no tables, and the copy then overwrites that file.
            SQLiteDatabase readDb = this.getWritableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                context.deleteDatabase(DATABASE_NAME);
            } catch (RuntimeException e) {
                // The file of the failed copy is removed, so the next deploy copies it again.
                context.deleteDatabase(DATABASE_NAME);
            }
            finally {
                readDb.close();
            }
        }
    }
	
	/**
	 * This is called when the database is first created. The tables come
	 * from the bundled database, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,	ConnectionSource connectionSource) {
	}

	/**
	 * This is called when your application is upgraded and it has a higher version
	 * number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

	}

	/**
	 * Built once on first call and then reused.
	 */
	public Dao<Poi, Integer> getAtmDao() throws SQLException {
		if (atmDao == null) {
			atmDao = getDao(Poi.class);
		}
		return atmDao;
	}
}
