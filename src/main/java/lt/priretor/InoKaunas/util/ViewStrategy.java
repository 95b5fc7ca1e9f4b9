/*
 * Contract for a component that builds a View for entering answers, reports the entered values
 * keyed by string, checks whether they are complete, and can clear, default or preset them.
 */
package lt.priretor.InoKaunas.util;

import android.view.View;

import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.dom.StateValue;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;

public interface ViewStrategy {
	
	boolean isCorrectlyFilled();

	View createView();

	Map<String, StateValue> getUserInsertedValues();

	void setValueIfPossible(int option, boolean toDeactivate);

	void clearAnswers();

	boolean fulfilled();
	
	void initiateDefaultValues(List<SubcategoryWithState> subcategories);
	
	void fillDefaultAnswer();
}
