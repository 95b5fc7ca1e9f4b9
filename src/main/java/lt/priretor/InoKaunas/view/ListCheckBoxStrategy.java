/*
 * Renders a list of answers as check box rows and keeps each row's Y/N value in a per-row map that
 * acts as the model. The constructor sorts the answers by sort order and copies name, bitmap, code
 * and current value into adapterArgs; createView then builds one row per map. Every toggle,
 * whether from a tap or from setChecked, goes through setSelected, which writes the model and
 * resyncs all buttons from it. getUserInsertedValues reads the model back keyed by code. Methods
 * that touch checkBoxList need createView to have run first, since the list is only created there.
 */
package lt.priretor.InoKaunas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.priretor.InoKaunas.R;
import lt.priretor.InoKaunas.dom.StateValue;
import lt.priretor.InoKaunas.dom.SubcategoryWithState;
import lt.priretor.InoKaunas.util.ItemSelectableList;
import lt.priretor.InoKaunas.util.ViewStrategy;

public class ListCheckBoxStrategy implements ViewStrategy, ItemSelectableList{
	public enum CheckBoxType{CHECKBOX, RADIO, RADIO_COMMENT};
	private final static String TAG = "Bankomatai";
	
	private Context context;
	
	/**
	 * One map per answer, in sort order; index i here matches row i in checkBoxList and
	 * textViewList.
	 */
	private List<Map<String, Object>> adapterArgs;
	private ViewGroup answerContainer;
	private LinearLayout listView;
	private List<CompoundButton> checkBoxList;
	private List<TextView> textViewList;

	private final static String MAP_ANSWER_TEXT = "map_answer_text";
	private final static String MAP_ANSWER_BITMAP = "map_answer_bitmap";
	private final static String MAP_ANSWER_CODE = "map_answer_code";
	private final static String MAP_ANSWER_VALUE = "map_answer_value";
	protected final static String ANSWER_YES = "Y";
	protected final static String ANSWER_NO = "N";
	
	public ListCheckBoxStrategy(Context context, List<SubcategoryWithState> answers) {
		this.context = context;
		adapterArgs = buildMapsList(answers);
	}

	@Override
	public View createView() {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout outerAnswerContainer = (LinearLayout)inflater.inflate(R.layout.answer_area_answer_container_relative, null, true);
		outerAnswerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		answerContainer = (ViewGroup) outerAnswerContainer.findViewById(R.id.answer_container);
		listView = (LinearLayout) answerContainer.findViewById(R.id.answer_list);
				
		checkBoxList = new ArrayList<CompoundButton>();
		textViewList = new ArrayList<TextView>();
		for(int pos=0; pos<adapterArgs.size(); pos++){ 
			final int position = pos;
			View convertView = inflater.inflate(R.layout.answer_area_list_check_box, null, true);
			final CompoundButton check = (CompoundButton) convertView.findViewById(R.id.answer_check);
			// The listener is cleared before the initial state is set, so that state is not
			// written back through setSelected while checkBoxList is still being filled.
			check.setOnCheckedChangeListener(null);
			// The stored value must be non-null here, since equals is called on it; only an exact
			// Y starts checked.
			boolean checked = adapterArgs.get(position).get(MAP_ANSWER_VALUE).equals(ANSWER_YES);
			check.setChecked(checked);
			
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Captures the row index so each listener updates its own map entry.
				private int pos = position;
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean flag) {
					setSelected(pos, flag);
				}
			});
			checkBoxList.add(check);
			
			// The first row hides its separator, so separators appear only between rows.
			if(position == 0){
				((LinearLayout)convertView.findViewById(R.id.separator)).setVisibility(View.GONE);
			}
			textViewList.add((TextView) convertView.findViewById(R.id.answer_text));
			((TextView) convertView.findViewById(R.id.answer_text)).setText((String)adapterArgs.get(position).get(MAP_ANSWER_TEXT));
			((ImageView) convertView.findViewById(R.id.answer_image)).setImageBitmap((Bitmap)adapterArgs.get(position).get(MAP_ANSWER_BITMAP));
			
			// Clicking anywhere on the row toggles its check box
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// performClick toggles the check box and so fires its listener, which updates
					// the model.
					check.performClick();
				}
			});
			
			listView.addView(convertView);
		}
		return outerAnswerContainer;
	}

	@Override
	public Map<String, StateValue> getUserInsertedValues() {
		Map<String, StateValue> values = new HashMap<String, StateValue>();
		
		for(int i=0; i<adapterArgs.size(); i++){
			Map<String, Object> data = adapterArgs.get(i);
			// A repeated code overwrites the earlier entry, so the map can hold fewer entries than
			// there are rows.
			values.put((String)data.get(MAP_ANSWER_CODE), new StateValue((String)data.get(MAP_ANSWER_VALUE)));
		}
		return values;
	}

	@Override
	public void initiateDefaultValues(List<SubcategoryWithState> answered) {
		// Sets every answer to N and then the first to Y, leaving exactly one selected; an empty
		// list is left untouched.
		for(SubcategoryWithState answer : answered){
			answer.getStateData().setUserEnteredValue(ANSWER_NO);
		}
		if(answered.size() > 0){
			answered.get(0).getStateData().setUserEnteredValue(ANSWER_YES);
		}
	}

	private List<Map<String, Object>> buildMapsList(List<SubcategoryWithState> answers){
		// Sorts the caller's list in place, so the caller also sees the new order.
		Collections.sort(answers, new Comparator<SubcategoryWithState>() {
			public int compare(SubcategoryWithState lhs, SubcategoryWithState rhs) {
				return new Integer(lhs.getSubcategoryBase().getSortorder()).compareTo(rhs.getSubcategoryBase().getSortorder());
			};
		});
		List<Map<String, Object>> mapsList = new ArrayList<Map<String, Object>>();
		for(SubcategoryWithState answer : answers){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(MAP_ANSWER_TEXT, answer.getSubcategoryBase().getName());
			map.put(MAP_ANSWER_BITMAP, answer.getSubcategoryBase().getBitmap());
			map.put(MAP_ANSWER_CODE, answer.getSubcategoryBase().getCode());
			// The value is copied once here; later edits go to this map, not to the answer
			// objects.
			map.put(MAP_ANSWER_VALUE, answer.getStateData().getUserEnteredValue());
			mapsList.add(map);
		}
		return mapsList;
	}

	@Override
	public int getItemsCount() {
		return adapterArgs.size();
	}

	@Override
	public void setSelected(int pos, boolean isSelected) {
		// Out-of-range positions throw IllegalStateException rather than an index exception.
		if(pos < 0 || pos >= getItemsCount()){
			throw new IllegalStateException();
		}
		Map<String, Object> arg = adapterArgs.get(pos);
		if(isSelected){
			arg.put(MAP_ANSWER_VALUE, ANSWER_YES);
		}else{
			arg.put(MAP_ANSWER_VALUE, ANSWER_NO);
		}
		this.notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Sets each button from its model entry. A button already in that state fires no listener,
		// so the toggle that led here causes no further calls. The case-insensitive match treats y
		// as checked too.
		for(int i = 0; i<checkBoxList.size(); i++){
			CompoundButton button = checkBoxList.get(i);
			button.setChecked(ANSWER_YES.equalsIgnoreCase((String)(adapterArgs.get(i).get(MAP_ANSWER_VALUE))));
		}
	}

	@Override
	public boolean isSelected(int pos) {
		if(pos < 0 || pos >= getItemsCount()){
			throw new IllegalStateException();
		}
		return adapterArgs.get(pos).get(MAP_ANSWER_VALUE).equals(ANSWER_YES);
	}

	@Override
	public boolean fulfilled() {
		boolean result = true;
		result = result && isCorrectlyFilled();
		// isCorrectlyFilled always returns true, so the result rests on the count. Example: three
		// rows with two Y give 2 < 3 and false; an empty list gives 0 < 0 and stays true.
		int foundMarked = 0;
		for (Map.Entry<String, StateValue> entry : getUserInsertedValues().entrySet()) {
			if(entry.getValue().getUserEnteredValue().equals(ANSWER_YES)){
				foundMarked++;
			}
		}
		// Fulfilled only when every answer is marked
		if(foundMarked < getUserInsertedValues().size()){
			result = false;
		}
		return result;
	}

	@Override
	public boolean isCorrectlyFilled() {
		return true;
	}

	@Override
	public void clearAnswers() {
		// setChecked fires each changed button's listener, so the model is set to N as well;
		// buttons already unchecked fire nothing.
		for(CompoundButton button : checkBoxList){
			button.setChecked(false);
		}		
	}

	@Override
	public void fillDefaultAnswer() {
		// Checks every row, which through the listeners marks every model entry Y.
		for(CompoundButton button : checkBoxList){
			button.setChecked(true);
		}		
	}

	@Override
	public void setValueIfPossible(int index, boolean value) {
		// Bounds are checked against the buttons rather than the model, so this works only after
		// createView.
		if(index <0 || index >= checkBoxList.size()){
			throw new IllegalStateException();
		}
		checkBoxList.get(index).setChecked(value);
	}
}
