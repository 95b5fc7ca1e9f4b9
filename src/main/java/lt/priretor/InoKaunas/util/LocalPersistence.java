package lt.priretor.InoKaunas.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects in the app's private files.
 */
public class LocalPersistence {

	public static void writeObjectToFile(Context context, Object object, String filename) {
		try (ObjectOutputStream out = new ObjectOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	/**
	 * Null when there is no such file or it can't be read back.
	 */
	public static Object readObjectFromFile(Context context, String filename) {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}
}
