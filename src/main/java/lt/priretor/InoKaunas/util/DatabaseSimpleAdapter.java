package lt.priretor.InoKaunas.util;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter over rows built from database objects of type T.
 */
public class DatabaseSimpleAdapter<T> extends SimpleAdapter {

	public DatabaseSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
