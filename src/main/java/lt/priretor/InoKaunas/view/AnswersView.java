/*
 * Shows a list of answer choices inside this layout and moves the user's picks back into the
 * answer objects. initiateAnswersStructure builds the paired base and state objects. setAnswers
 * hands them to a ListCheckBoxStrategy, which renders the rows and holds the live Y/N values.
 * getUserAnswers copies those values back by subcategory code. The delegating methods at the end
 * all act on the strategy created in setAnswers, so setAnswers must run before any of them, or
 * viewStrategy is still null.
 */
package lt.priretor.InoKaunas.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.dom.StateValue;
import lt.priretor.InoKaunas.dom.Subcategory;
import lt.priretor.InoKaunas.dom.SubcategoryState;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;
import lt.priretor.InoKaunas.util.ViewStrategy;

public class AnswersView extends LinearLayout {

	private final static String TAG = "Bankomatai";
	private ViewStrategy viewStrategy;
	private List<SubcategoryWithState> answers;
	
	public AnswersView(Context context) {
		super(context);
	}

	public AnswersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Always yields a check box list. Its constructor sorts the given list in place by sort order
	 * and snapshots each entry's current value.
	 */
	private ViewStrategy createViewStrategy(Activity context, List<SubcategoryWithState> answers) {
		return new ListCheckBoxStrategy(context, answers);
	}

	public void setAnswers(Activity context, List<SubcategoryWithState> answers) {
		// The strategy is built before the sort and null check below, but its constructor already
		// sorts the list the same way, so both see one order.
		viewStrategy = this.createViewStrategy(context, answers);
		Collections.sort(answers, new Comparator<SubcategoryWithState>() {
			@Override
			public int compare(SubcategoryWithState lhs, SubcategoryWithState rhs) {
				return Integer.valueOf(lhs.getSubcategoryBase().getSortorder())
						.compareTo(rhs.getSubcategoryBase().getSortorder());
			}
		});
		// Throws IllegalStateException on a null or empty list; otherwise links each state object
		// back to its base subcategory.
		this.answers = verifyAndCorrectAnswersStructure(answers);
		// Replaces any view from an earlier call, so calling setAnswers again shows only the new
		// set.
		this.removeAllViews();
		View view = viewStrategy.createView();
		if (view != null) {
			this.addView(view);
		}
	}

	public List<SubcategoryWithState> getUserAnswers(){
		Map<String, StateValue> values = viewStrategy.getUserInsertedValues();
		// Values are keyed by code, so two answers that share a code collapse into one key and
		// make the sizes differ. That, or an empty result, throws with both lists spelled out.
		if(values.size() != answers.size() || values.size() == 0){
			String answ = "";
			for(SubcategoryWithState sub : answers){
				answ += sub.getSubcategoryBase().getName() + ", ";
			}
			throw new IllegalStateException("values = " + values.size() + ": [" + values.keySet() + "]; answers  = " + answers.size() + "[" + answ + "]");
		}
		
		// Writes each value into the answer's state object in place, so the returned list is the
		// same one given to setAnswers, now updated.
		for(int i=0; i<answers.size(); i++){
			StateValue value = values.get(answers.get(i).getSubcategoryBase().getCode());
			if(value != null){
				answers.get(i).getStateData().setUserEnteredValue(value.getUserEnteredValue());
			}else{
				throw new IllegalStateException();
			}
		}
		
		return answers;
	}
	
	public List<SubcategoryState> extractUserInput(List<SubcategoryWithState> answers) {
		List<SubcategoryState> userInput = new ArrayList<SubcategoryState>();
		for(SubcategoryWithState ans : answers){
			userInput.add(ans.getStateData());
		}
		return userInput;
	}

	public List<SubcategoryWithState> verifyAndCorrectAnswersStructure(
			List<SubcategoryWithState> answers) {
		if(answers == null || answers.size() == 0){
			throw new IllegalStateException();
		}
		for(SubcategoryWithState answer : answers){
			answer.getStateData().setSubcategory(answer.getSubcategoryBase());
		}
		return answers;
	}

	public List<SubcategoryWithState> initiateAnswersStructure(Activity context, List<Subcategory> answers) {
		return initiateAnswersStructureWithValues(context, answers, null);
	}
	
	public List<SubcategoryWithState> initiateAnswersStructureWithValues(Activity context, List<Subcategory> answers, List<SubcategoryState> initial){
		// Initial values are matched to answers by position, so the two lists must be the same
		// length.
		if(initial != null && answers.size() != initial.size()){
			throw new IllegalArgumentException();
		}
		
		List<SubcategoryWithState> answered = new ArrayList<SubcategoryWithState>();
		for(int i=0; i<answers.size(); i++){
			Subcategory base = answers.get(i);
			SubcategoryState value = new SubcategoryState();
			value.setSubcategory(base);
			if(initial != null){
				value.setUserEnteredValue(initial.get(i).getUserEnteredValue());
			}
			SubcategoryWithState full = new SubcategoryWithState();
			full.setSubcategoryBase(base);
			full.setStateData(value);
			answered.add(full);
		}
		// With no initial values, a throwaway strategy supplies defaults. Its constructor sorts
		// answered by sort order first, so the lowest sort order gets Y and every other entry gets
		// N. Example: sort orders 3, 1, 2 end as 1=Y, 2=N, 3=N, and the list is returned in that
		// sorted order.
		if(initial == null){
			ViewStrategy strat = createViewStrategy(context, answered);
			strat.initiateDefaultValues(answered);
		}
		return answered;
	}

	private List<SubcategoryState> assignValuesToAnsweredItemInstances(List<SubcategoryState> objects, List<String> values) {
		for(int i=0; i<objects.size(); i++){
			objects.get(i).setUserEnteredValue(values.get(i));
		}
		return objects;
	}
	
	public boolean fulfilled() {
		return viewStrategy.fulfilled();
	}

	public boolean isCorrectlyFilled() {
		return viewStrategy.isCorrectlyFilled();
	}

	public void clearAnswers() {
		this.viewStrategy.clearAnswers();
	}

	public void fillDefaultAnswer() {
		this.viewStrategy.fillDefaultAnswer();
	}

	public void selectIfPossible(int index, boolean value) {
		this.viewStrategy.setValueIfPossible(index, value);
	}
	
}
