/*
 * Turns a spinner into a multi-select. setItems must run first, because it sets the items, the
 * flag array and the listener that every other method uses. A click opens a dialog of check boxes:
 * each tick flips one flag, and OK cancels the dialog, so onCancel builds the summary text and
 * reports the flags. The spinner itself only ever holds a one-entry adapter showing that summary.
 */
package com.obrivio.socialproximity.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner that opens a list of check boxes. When the list is closed, the spinner shows the
 * picked items (or the default text when none is picked) and tells its listener which are picked.
 */
public class MultipleChoiceSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
	private List<String> items;
	/**
	 * One flag per item at the same index; setItems sizes it from items.size().
	 */
	private boolean[] selected;
	private String defaultText;
	private MultiSpinnerListener listener;

	public MultipleChoiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the index in items of the row that was ticked or unticked.
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Also runs when the back key closes the dialog, so every way of closing reports the
		// picks.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				// Example: items [a, b, c] with a and c ticked give "a, c"; the separator is added
				// only once the text is non-empty.
				text.append(text.length() == 0 ? "" : ", ").append(items.get(i));
			}
		}
		show(text.length() == 0 ? defaultText : text.toString());
		// The listener gets this same array, so a kept reference sees later ticks.
		listener.onItemsSelected(selected, getId());
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Passing the flags makes the dialog reopen with the earlier picks already ticked.
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel rather than dismiss, so the cancel listener set below runs and OK ends
				// the same way as the back key.
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(this);
		builder.show();
		// Returning true without calling super means the spinner's own dropdown never opens.
		return true;
	}

	/**
	 * Sets the items to choose from, none of them picked, and tells the listener so.
	 */
	public void setItems(List<String> items, String defaultText, MultiSpinnerListener listener) {
		this.items = items;
		this.defaultText = defaultText;
		this.listener = listener;
		// A fresh array drops all earlier picks; items and listener must not be null.
		this.selected = new boolean[items.size()];
		show(defaultText);
		listener.onItemsSelected(selected, getId());
	}

	private void show(String text) {
		// A one-element adapter makes the spinner show exactly this text as its only entry.
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { text }));
	}

	/**
	 * The view id lets one listener serve several spinners and tell them apart.
	 */
	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected, int spinnerViewId);
	}
}
