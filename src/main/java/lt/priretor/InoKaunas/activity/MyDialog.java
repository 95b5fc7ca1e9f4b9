package lt.priretor.InoKaunas.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import lt.priretor.InoKaunas.R;

/**
 * A dialog with the app's caption: its title is setTitle(), its content fillContent(), both built
 * when the dialog is created, so subclasses may set their own fields in their constructors first.
 * prepareLogic() then wires the content. The caption's close button cancels the dialog.
 */
public abstract class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
	}

	protected abstract String setTitle();

	protected abstract View fillContent();

	protected abstract void prepareLogic();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		((TextView) findViewById(R.id.dialog_title)).setText(setTitle());
		((ViewGroup) findViewById(R.id.dialog_root)).addView(fillContent());
		findViewById(R.id.dialog_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		prepareLogic();
	}
}
