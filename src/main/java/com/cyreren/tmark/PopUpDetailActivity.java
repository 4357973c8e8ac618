/*
 * Hosts a detail fragment, passed in the intent, inside a scrolling container on a full-screen
 * popup screen. On first creation it takes the fragment from the detail extra, gives it the args
 * bundle as its arguments and adds it to the ScrollView under the tag detail. closeMenu finishes
 * the screen.
 */
package com.cyreren.tmark;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ScrollView;

/**
 * <p>PopUpDetailActivity class.</p>
 *
 */
public class PopUpDetailActivity extends AbstractFullscreenActivity {
	protected ScrollView scrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_popup_detail);
		scrollView = (ScrollView)findViewById(R.id.container);
		// A recreated screen gets its fragment back from the saved state.
		if (savedInstanceState != null)
			return;
		
		// The caller sends the fragment object itself as a Serializable extra.
		Fragment fragment = (Fragment) (getIntent().getSerializableExtra("detail"));
		
		FragmentManager fragMan = getSupportFragmentManager();
	    FragmentTransaction fragTransaction = fragMan.beginTransaction();
		
	    fragment.setArguments(getIntent().getBundleExtra("args"));
	    fragTransaction.add(scrollView.getId(), fragment, "detail");
	    fragTransaction.commit();
	}
	
	public void closeMenu(View view) {
		finish();
	}	
}
