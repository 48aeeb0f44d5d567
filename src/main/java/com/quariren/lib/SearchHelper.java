/*
 * Binds a search EditText to a clear button. The button is shown only while the text is non-empty,
 * and tapping it clears the text. Text-change, after-change and editor-action events are forwarded
 * to optional listeners, which can be set at any time because they are read when each event fires.
 * recentChanged re-sends the current text to the after-change listener.
 */
package com.quariren.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class SearchHelper {

	EditText inputSearch;
	ImageButton searchClearBtn;
	private OnTextChangedListener onTextChangedListener = null;
	private OnAfterTextChangedListener onAfterTextChangedListener = null;
	private OnEditorActionListener onEditorActionListener = null;

	public interface OnTextChangedListener {
		public void onTextChanged(CharSequence s, int start, int before,
				int count);
	}

	public interface OnAfterTextChangedListener {
		public void onAfterTextChanged(Editable s);
	}

	public interface OnEditorActionListener {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event);
	}

	public SearchHelper(EditText associateEditText, ImageButton clearButton) {
		this.inputSearch = associateEditText;
		// The watcher reads searchClearBtn when it fires, and that field is only assigned further
		// down in this constructor. The button's initial visibility therefore comes from the
		// layout.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// Abstract Method of TextWatcher Interface.
				if (cs.length() > 0)
					searchClearBtn.setVisibility(View.VISIBLE);
				else
					searchClearBtn.setVisibility(View.GONE);

				if (onTextChangedListener != null)
					onTextChangedListener.onTextChanged(cs, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Abstract Method of TextWatcher Interface.

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (onAfterTextChangedListener != null)
					onAfterTextChangedListener.onAfterTextChanged(s);
			}
		});
		inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// With no listener this returns false, so the editor's default action handling
				// still runs.
				if (onEditorActionListener != null)
					return onEditorActionListener.onEditorAction(v, actionId,
							event);

				return false;
			}
		});

		this.searchClearBtn = clearButton;
		searchClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing fires the watcher with length 0, which hides the button and passes the
				// empty text to both listeners.
				inputSearch.setText("");
			}
		});
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		this.onTextChangedListener = listener;
	}

	public void setOnAfterTextChangedListener(OnAfterTextChangedListener l) {
		this.onAfterTextChangedListener = l;
	}

	public void setOnEditorActionListener(OnEditorActionListener l) {
		this.onEditorActionListener = l;
	}

	/**
	 * Blank text is skipped. For example, with "ab" in the field, the after-change listener is
	 * called with that Editable.
	 */
	public void recentChanged() {
		if (inputSearch.getText().toString().isEmpty())
			return;
		if (onAfterTextChangedListener != null)
			onAfterTextChangedListener.onAfterTextChanged(inputSearch.getText());
	}
}
