/*
 * Launches the map through AppTestBase's launch(), counts the CategoryButton children in the bank
 * button row, checks that click.db was deployed and holds no ATMs, then prints the screen's texts
 * and renders its decor view into a PNG file. The second test first runs a database deploy whose
 * assets lack the database, then launches normally and expects a working, empty database.
 */
package lt.priretor.InoKaunas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lt.priretor.InoKaunas.activity.AtmMapActivity;
import lt.priretor.InoKaunas.ormlite.DatabaseHelper;
import lt.priretor.InoKaunas.serviceImpl.AtmServiceImpl;
import lt.priretor.InoKaunas.widget.CategoryButton;

/**
 * The app's start, also the README's start command: it prints the texts the map screen
 * shows and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

	@Test
	public void launcherOpensTheMapWithSixCategoriesOnTheDeployedDatabase() throws Exception {
		AtmMapActivity map = launch();

		LinearLayout row = (LinearLayout) map.findViewById(R.id.bank_button_row);
		// Only CategoryButton children are counted; any other view in the row adds 0.
		int buttons = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			buttons += row.getChildAt(i) instanceof CategoryButton ? 1 : 0;
		}
		assertEquals(6, buttons);
		// The deployed database file must exist and answer queries, with zero ATM rows.
		assertTrue(map.getDatabasePath("click.db").exists());
		assertEquals(0, new AtmServiceImpl(map).getAllAtms().size());

		View screen = map.getWindow().getDecorView();
		System.out.println("Map screen texts: " + texts(screen));
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap rejects a width or
		// height of 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Map screen picture: " + png.getAbsolutePath());
	}

	@Test
	public void aFailedCopyOfTheBundledDatabaseIsMadeAgainOnTheNextStart() throws Exception {
		// The first copy fails: the assets it reads hold no database.
		new DatabaseHelper(new ContextWrapper(app()) {
			// Serving the system AssetManager makes deployDbIfNecessary read assets that do not
			// include the app's database.
			@Override
			public AssetManager getAssets() {
				return AssetManager.getSystem();
			}
		}).deployDbIfNecessary();

		AtmMapActivity map = launch();
		// The launch after the failed copy must still leave a database that can be queried and is
		// empty.
		assertEquals(0, new AtmServiceImpl(map).getAllAtms().size());
	}
}
