/*
 * An image button tied to one Category that shows the category's "on" image on a transparent
 * background at a fixed 48 dp square for use in a LinearLayout.
 */
package lt.priretor.InoKaunas.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.dom.Category;

public class CategoryButton extends ImageButton {
	private static final String TAG = "Bankomatai";

	private Category category;
	private Context context;

	public CategoryButton(Context context) {
		super(context);
	}

    public CategoryButton(Category category, Context context) {
		this(context);
		this.category = category;
		this.context = context;
		setImageResource(category.getButtonOnId());
		setBackgroundResource(R.drawable.transparent_pixel);
		setAdjustViewBounds(true);
		// Padding is given in raw pixels, unlike the dp-based size below.
		setPadding(8, 8, 8, 8);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 48 dp size is converted to pixels through the display density, so a density of 2.0
		// gives 96 px, truncated by the int cast.
		lp.width = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
				.getDisplayMetrics());
		lp.height = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
				.getDisplayMetrics());
		setLayoutParams(lp);
	}

	public Category getBank() {
		return category;
	}

	/**
	 * Replacing the category does not change the image already set by the constructor.
	 */
	public void setBank(Category bank) {
		this.category = bank;
	}

}
