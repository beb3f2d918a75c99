/*
 * Runnable that focuses a view and then asks the input method to show the soft keyboard for it.
 */
package com.melvovio.subscription.library;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Puts the focus on the view and opens the keyboard for it.
 */
public class ShowKeyboardRunnable implements Runnable {
	private final Context context;
	private final View view;

	public ShowKeyboardRunnable(final int type, final Context context, final View view) {
		this.context = context;
		this.view = view;
	}

	@Override
	public void run() {
		// Focus comes first because showSoftInput acts on the view being served by the input
		// method. If the service is null, only the focus changes.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
