/*
 * Holds what a user set for one subcategory: the Subcategory, an entered value (yes and no
 * constants are given) and a list of removed Poi objects. The list is transient and comes back
 * empty after deserialization.
 */
package lt.priretor.InoKaunas.dom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubcategoryState implements Serializable {

	public static final String USER_VALUE_YES = "Y";

	public static final String USER_VALUE_NO = "N";

	private Subcategory subcategory;

	private String userEnteredValue;

	/**
	 * Not serialized; readObject restores it as an empty list, since a transient field would
	 * otherwise be null after reading.
	 */
	private transient List<Poi> removedPois = new ArrayList<Poi>();

	public SubcategoryState() {

	}

	public SubcategoryState(Subcategory subcategory, String userEnteredValue,
			List<Poi> removedPois) {
		super();
		this.subcategory = subcategory;
		this.userEnteredValue = userEnteredValue;
		this.removedPois = removedPois;
	}

	/**
	 * Shares the same Subcategory and removedPois list with base rather than copying them, so
	 * changes to the list show through both objects.
	 */
	public SubcategoryState(SubcategoryState base) {
		this(base.getSubcategory(), base.getUserEnteredValue(), base.getRemovedPois());
	}

	/**
	 * Throws if the list is null. Only the three-argument constructor can store null, because
	 * setRemovedPois substitutes an empty list instead.
	 */
	public List<Poi> getRemovedPois() {
		if (removedPois == null) {
			throw new IllegalStateException();
		}
		return removedPois;
	}

	public void setRemovedPois(List<Poi> removedPois) {
		this.removedPois = removedPois == null ? new ArrayList<Poi>() : removedPois;
	}

	public Subcategory getSubcategory() {
		return subcategory;
	}

	public void setSubcategory(Subcategory subcategory) {
		this.subcategory = subcategory;
	}

	public String getUserEnteredValue() {
		return userEnteredValue;
	}

	public void setUserEnteredValue(String userEnteredValue) {
		if (userEnteredValue.equals(USER_VALUE_YES) && userEnteredValue.equals(USER_VALUE_NO)) {
			throw new IllegalStateException("Entered: " + userEnteredValue);
		}
		this.userEnteredValue = userEnteredValue;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.removedPois = new ArrayList<Poi>();
	}

	@Override
	public String toString() {
		return "SubcategoryState [subcategory=" + subcategory
				+ ", userEnteredValue=" + userEnteredValue + "]";
	}

}
