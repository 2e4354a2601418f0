package com.evriren;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The engine's on-screen text input. The engine knows the field by its view id.
 */
public class MyTextField extends EditText {
	public MyTextField(Context context, int fieldId) {
		super(context);
		setId(fieldId);
		setSingleLine(true);
	}

	/** Ends editing: hides the keyboard and hands the text to the engine on the game thread. */
	public void finishEditing(final boolean byReturnKey) {
		clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
		final String text = getText().toString();
		AMTActivity activity = AMTActivity.get();
		if (activity != null) activity.runInGameThread(() -> AMTRoot.onTextFieldEditingFinished(getId(), text, byReturnKey));
	}
}
