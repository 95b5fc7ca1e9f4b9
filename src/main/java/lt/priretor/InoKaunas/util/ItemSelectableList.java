package lt.priretor.InoKaunas.util;

/**
 * A list whose rows can be selected by position.
 */
public interface ItemSelectableList {

	int getItemsCount();

	void setSelected(int pos, boolean isSelected);

	boolean isSelected(int pos);
}
