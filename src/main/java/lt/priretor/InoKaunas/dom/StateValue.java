/*
 * Mutable holder for one user-entered string value.
 */
package lt.priretor.InoKaunas.dom;

public class StateValue {
	private String userEnteredValue;

	public StateValue(String userEnteredValue) {
		this.userEnteredValue = userEnteredValue;
	}

	public String getUserEnteredValue() {
		return userEnteredValue;
	}

	public void setUserEnteredValue(String userEnteredValue) {
		this.userEnteredValue = userEnteredValue;
	}

	/**
	 * The printed label is AnswerValue rather than the class name.
	 */
	@Override
	public String toString() {
		return "AnswerValue [userEnteredValue=" + userEnteredValue + "]";
	}
}
