/*
 * Reuses the menu screen as a popup: after the parent's setup, it shows the close button and hides
 * the language choice.
 */
package com.cyreren.tmark;

import android.os.Bundle;
import android.view.View;

/**
 * <p>PopUpMenuActivity class.</p>
 *
 */
public class PopUpMenuActivity extends MenuActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeBtn.setVisibility(View.VISIBLE);
		rgLang.setVisibility(View.GONE);
	}
}
