package com.evriren;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The engine's on-screen text input. The engine knows the field by its view id.
 */
public class MyTextField extends EditText {
	private boolean mEditingFinished = false;

	public MyTextField(Context context, int fieldId) {
		super(context);
		setId(fieldId);
		setSingleLine(true);
		// The keyboard's action (Done, Go, Next, Send) and the Enter key are the return key.
		setOnEditorActionListener((view, actionId, event) -> {
			finishEditing(true);
			return true;
		});
	}

	/**
	 * Ends editing once: hides the keyboard, hands the text to the engine on the game thread and
	 * takes the field off its layout, since the engine asks for a new field each time.
	 */
	public void finishEditing(final boolean byReturnKey) {
		if (mEditingFinished) return;
		mEditingFinished = true;
		clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
		final String text = getText().toString();
		AMTActivity activity = AMTActivity.get();
		if (activity != null) activity.runInGameThread(() -> AMTRoot.onTextFieldEditingFinished(getId(), text, byReturnKey));
		if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
	}
}
