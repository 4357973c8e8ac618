package com.cyreren.tmark;

import android.os.Bundle;
import android.view.View;

public class AutoUpdateAlert extends AbstractFullscreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_update_alert);
	}
	
	/**
	 * OK sets RESULT_OK and cancel RESULT_CANCELED, so a caller can tell them apart by result code.
	 */
	public void ok(View view){
		setResult(RESULT_OK);
		onBackPressed();
	}
	
	public void cancel(View view){
		setResult(RESULT_CANCELED);
		onBackPressed();
	}
}
