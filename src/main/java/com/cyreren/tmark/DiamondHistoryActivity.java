/*
 * Shows a product's diamond history as a vertical pager: one page per diamond event from the
 * launching intent, then one page per time capsule read from the local store, each with its own
 * background image. DiamondHistoryPagerAdapter picks a layout per event id and passes the event
 * map to DiamondHistoryFragment, which also reads the static maps diamondDesc, diamondDetail and
 * productDesc, so onCreate must fill them before pages are built. While scrolling, two stacked
 * image views cross-fade; on selection, changeBackground sets the front image and changeControls
 * rebuilds the button bar. Adding, editing or deleting a capsule goes through other screens and
 * TimeCapsuleEventService, whose observers restart this activity with the current page and
 * background choices in the intent so the lists are read again.
 */
package com.cyreren.tmark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreren.tmark.service.HttpObservable.HttpObserver;
import com.cyreren.tmark.service.TimeCapsuleEventService;
import com.cyreren.tmark.view.VerticalViewPager;
import com.cyreren.tmark.widget.CustomProgressDialog;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class DiamondHistoryActivity extends AbstractFullscreenActivity{

	/**
	 * Request codes sent with startActivityForResult and matched again in onActivityResult; both
	 * lead to the same reload when the result is RESULT_OK.
	 */
	private static final int REQUEST_ADD_TIME_CAPSULE = 1;
	private static final int REQUEST_EDIT_TIME_CAPSULE = 2;
	/**
	 * These maps are static so the static nested DiamondHistoryFragment can read them; onCreate
	 * fills them from intent extras.
	 */
	private static Map<String, Object> diamondDesc;
	private static Map<String, Object> diamondDetail;
	private static Map<String, Object> productDesc;
	/**
	 * Background drawables per diamond event: the row index is event_id minus one, and onCreate
	 * picks one entry of that row at random for each page.
	 */
	private static final int[][] EVENT_BG = {
		{R.drawable.bg_source_01, R.drawable.bg_source_02, R.drawable.bg_source_03},
		{R.drawable.bg_cut_polish_01, R.drawable.bg_cut_polish_02, R.drawable.bg_cut_polish_03},
		{R.drawable.bg_tmark},
		{R.drawable.bg_authentication_01, R.drawable.bg_authentication_02, R.drawable.bg_authentication_03, 
			R.drawable.bg_authentication_04},
		{R.drawable.bg_design_lnlay_01, R.drawable.bg_design_lnlay_02, R.drawable.bg_design_lnlay_03},
		{R.drawable.bg_jewellery_01, R.drawable.bg_jewellery_02, R.drawable.bg_jewellery_03}
	};
	
	private TextView actionBarTitle;
    private VerticalViewPager mViewPager;
    private DiamondHistoryPagerAdapter mDiamondHistoryPagerAdapter;
    private List<Map<String, Object>> diamondEvents;
    private ImageView bgViewPager;
    /**
     * capsule_event_id of the capsule page on screen, or 0 on a diamond event page; changeControls
     * sets it, and the edit and delete paths send it.
     */
    private int timeCapsuleEventId = 0;
    private LinearLayout controlLayout;
    private ImageButton fControlShare;
    private ImageButton fControlAddMoments;
    private ImageButton fControlBack;
    private ImageButton fControlDel;
    private ImageButton fControlEdit;
    private TextView tvSerialNo;
    private ImageView backBgViewPager;
	private String productId;
	private int productStatus;
	private boolean productHasImage;
	private List<Map<String, Object>> timeCapsuleEvents;
	private TimeCapsuleEventService timeCapsuleEventService;
	private Animation fadeIn;
	/**
	 * Scroll tracking for the cross-fade: oldScrollPosition detects when a drag moves onto another
	 * position, and curViewPagerState holds the last scroll state.
	 */
	private float oldPositionOffset;
	private int oldScrollPosition;
	private int curViewPagerState;
	private ProgressDialog progressDialog;
	/**
	 * Drawable ids, one per diamond event page; its length is the index where capsule pages begin
	 * in getItem, changeBackground and changeControls. It is put back in the intent on restart so
	 * the random picks stay the same.
	 */
	private int[] backgrounds;
	/**
	 * Index of the selected page, kept up to date by onPageSelected and sent as defaultPage when
	 * the activity restarts.
	 */
	private int pageNumber = 0;
	/**
	 * Decoded capsule images, parallel to timeCapsuleEvents; an entry is null when its image bytes
	 * could not be decoded.
	 */
	private Bitmap[] timeCapsuleBackgrounds = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before the views so the delayed task below can hide the scroll hints 700 ms
		// later, well before their 2-second animation ends.
		final Handler handler = new Handler();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diamond_history);
		
		final ImageView scrollBarUp = (ImageView) findViewById(R.id.scrollbar_up);
		final ImageView scrollBarDown = (ImageView) findViewById(R.id.scrollbar_down);
		
		scrollBarUp.setVisibility(View.VISIBLE);
		// moveAndFade(0, 40, 0, 0) builds TranslateAnimation(0, 0, 40, 0), so the up arrow moves
		// from 40 px below its place up to it; the down arrow gets -40 and moves down.
		scrollBarUp.startAnimation(moveAndFade(0, 40, 0, 0));
		scrollBarDown.setVisibility(View.VISIBLE);
		scrollBarDown.startAnimation(moveAndFade(0, -40, 0, 0));
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				scrollBarUp.setVisibility(View.INVISIBLE);
				scrollBarDown.setVisibility(View.INVISIBLE);
			}
		}, 700);
		
		controlLayout = (LinearLayout)findViewById(R.id.layout_control);
		
		timeCapsuleEventService = new TimeCapsuleEventService(this);
		// On a successful capsule reload, the activity restarts on its own intent with defaultPage
		// and backgrounds added, so the next onCreate reads the new capsule list from the store
		// but keeps the same page and images; overridePendingTransition(0, 0) hides the swap.
		HttpObserver getTimeCapsuleEventObserver = new HttpObserver(){
			@Override
			public void success(Object result) {
				Intent intent = getIntent();
				intent.putExtra("defaultPage", pageNumber);
				intent.putExtra("backgrounds", backgrounds);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);
			}

			@Override
			public void fail(Object result) {
			}
			
			@Override
			public void complete(){
				super.complete();
				progressDialog.dismiss();
			}
		};
		
		timeCapsuleEventService.addGetTimeCapsuleEventObserver(getTimeCapsuleEventObserver);
	
		// After a capsule is deleted, a product with status 0 restarts on backgrounds.length - 1,
		// the last diamond event page; for any other status the screen is left.
		HttpObserver removeTimeCapsuleEventObserver = new HttpObserver(){
			@Override
			public void success(Object result) {
				if (productStatus == 0 ){
					Intent intent = getIntent();
					if (backgrounds != null)
						intent.putExtra("defaultPage", backgrounds.length - 1);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				}else{
					onBackPressed();
				}
			}
			
			@Override
			public void fail(Object result) {
				buildAlert(getString(R.string.err_txt_delete_time_capsule), getString(R.string.back), "setListener");
			}
			
			@Override
			public void complete(){
				super.complete();
				progressDialog.dismiss();
			}
		};
		
		timeCapsuleEventService.addRemoveTimeCapsuleEventObserver(removeTimeCapsuleEventObserver);
		
		// Assigned before any request can start, since both observers call
		// progressDialog.dismiss() in complete().
		progressDialog = new CustomProgressDialog(this);
		
		
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in); 
		
		bgViewPager = (ImageView) findViewById(R.id.bg_pager);
		backBgViewPager = (ImageView) findViewById(R.id.back_bg_pager);
		
		fControlShare = (ImageButton)findViewById(R.id.fControl_share);
		fControlBack = (ImageButton)findViewById(R.id.fControl_back);
		fControlAddMoments = (ImageButton)findViewById(R.id.fControl_addMoments);
		fControlEdit = (ImageButton)findViewById(R.id.edit_time_capsule_button);
		fControlEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DiamondHistoryActivity.this, EditTimeCapsuleActivity.class);
				intent.putExtra("productId", productId);
				intent.putExtra("capsule_event_id", timeCapsuleEventId);
				// remove all previous fragments
				List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
				// Each removal is committed in its own transaction, so the pager has no old
				// fragments when the edit screen returns and the activity is restarted or
				// recreated.
				for (Fragment frag : fragmentList) {
					getSupportFragmentManager().beginTransaction().remove(frag).commit();
				}
				startActivityForResult(intent, REQUEST_EDIT_TIME_CAPSULE);
			}
		});
		fControlDel = (ImageButton)findViewById(R.id.fControl_del);
		
		// Product data comes only from intent extras; productStatus defaults to 0, which enables
		// adding moments and the four-button bar in changeControls.
		productId = getIntent().getStringExtra("productId");
		productStatus = getIntent().getIntExtra("productStatus", 0);
		productDesc = (Map<String, Object>) getIntent().getSerializableExtra("productDesc");
		productHasImage = getIntent().getBooleanExtra("productHasImage", false);
		
		tvSerialNo = (TextView)findViewById(R.id.serial_no);
		diamondDetail = (Map<String, Object>) getIntent().getSerializableExtra("diamondDetail");
		if(diamondDetail != null){
			String serialNo = (String)diamondDetail.get("serial_no");
			tvSerialNo.setText(serialNo);
			
			// Delete first scan record if scan record is invalid
			Map<String, Object> first_event = ((List<Map<String, Object>>)diamondDetail.get("events")).get(0);
			// Numeric values in these maps are Double objects, so they are unboxed to double and
			// then cut to int before comparing; event 1 has the origin and supplier page.
			if((int)(double)(Double)first_event.get("event_id") == 1){
				Map<String, Object> desc = ((List<Map<String, Object>>)diamondDetail.get("diamond_desc")).get(0);
				// Only the first diamond description is checked, whatever the language; the record
				// is dropped when both origin and supplier are null or empty.
				if ((desc.get("origin") == null || "".equals(desc.get("origin"))) && (desc.get("supplier") == null || "".equals(desc.get("supplier"))))
					((List<Map<String, Object>>)diamondDetail.get("events")).remove(0);
			}
			
				// This is the same list the removal above changed, so a dropped first event never
				// gets a page.
				diamondEvents = (List<Map<String, Object>>)diamondDetail.get("events");
				
				Locale appLocale = getResources().getConfiguration().locale;
				List<Map<String, Object>> diamondDescriptions = (List<Map<String, Object>>)diamondDetail.get("diamond_desc");
				// TMarkApplication.chooseLang picks the description matching the app locale from
				// the list of language variants.
				diamondDesc = (Map<String, Object>) TMarkApplication.chooseLang(appLocale, diamondDescriptions);
		}
		
		mDiamondHistoryPagerAdapter = new DiamondHistoryPagerAdapter(getSupportFragmentManager());
		
		// Present only when the activity was restarted by an observer; otherwise one random
		// drawable is chosen per page from the row of its event id.
		backgrounds = getIntent().getIntArrayExtra("backgrounds");
		Random random = new Random();
		if (backgrounds == null && diamondEvents != null && !diamondEvents.isEmpty()){
			backgrounds = new int[mDiamondHistoryPagerAdapter.getCount()];
			for (
				int i = 0;
				i < mDiamondHistoryPagerAdapter.getCount();
				i++
			) {
				Map<String, Object> event = diamondEvents.get(i);
				int event_id = 0;
				if (event.get("event_id") != null)
					event_id = (int)(double)(Double)event.get("event_id");
				int r = random.nextInt(EVENT_BG[event_id - 1].length);
				backgrounds[i] = EVENT_BG[event_id - 1][r];
			}
		}
		
		// Capsules come from the local store, not from the server; their base64 image field is
		// decoded once here rather than on each page change.
		timeCapsuleEvents = timeCapsuleEventService.getTimeCapsuleEventsDb(productId);
		if (timeCapsuleEvents != null && !timeCapsuleEvents.isEmpty()){
			timeCapsuleBackgrounds = new Bitmap[timeCapsuleEvents.size()];
			for (int i=0; i<timeCapsuleEvents.size(); i++){
				byte[] decodedString = Base64.decode((String)timeCapsuleEvents.get(i).get("image"), Base64.DEFAULT);
				// decodeByteArray returns null for bytes it cannot read, and changeBackground then
				// paints the page black.
				Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				timeCapsuleBackgrounds[i] = decodedByte;
			}
		}
		
		mViewPager = (VerticalViewPager) findViewById(R.id.diamond_history_pager);
        mViewPager.setAdapter(mDiamondHistoryPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	@Override
            public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// While a finger drags, moving onto another position clears the back image so the
				// next block loads the image of the new neighbour.
				if (curViewPagerState == ViewPager.SCROLL_STATE_DRAGGING) {
					if (oldScrollPosition != position)
						backBgViewPager.setImageDrawable(null);
				}

				// position is the upper page of the pair in view. If it is the selected page, the
				// user moves toward the next one: the back view shows position + 1 and the front
				// fades as the offset grows. Otherwise the user moves back: the back view shows
				// position and the front alpha follows the offset, going from 1 toward 0.
				if (position == pageNumber) {
					int size = mDiamondHistoryPagerAdapter.getCount();
					if (backBgViewPager.getDrawable() == null && position + 1 < size)
						changeBackground(position + 1, backBgViewPager, false);
					bgViewPager.setAlpha(1 - positionOffset);
				} else {
					if (backBgViewPager.getDrawable() == null)
						changeBackground(position, backBgViewPager, false);
					bgViewPager.setAlpha(positionOffset);
				}
				oldPositionOffset = positionOffset;
				oldScrollPosition = position;
			}
        	
        	@Override
            public void onPageSelected(int position) {
        		pageNumber = position;
        		// Only the front view updates the button bar; the back view is just used for
        		// cross-fading.
        		changeBackground(position, bgViewPager, true);
            }
        	
        	@Override
            public void onPageScrollStateChanged(int state) {
        		// When scrolling stops, the back layer is cleared and the front layer is made
        		// fully opaque again, ready for the next drag.
        		if (state == ViewPager.SCROLL_STATE_IDLE){
        			backBgViewPager.setImageDrawable(null);
        			bgViewPager.setAlpha(1.0f);
        			oldPositionOffset = 0.0f;
        		}
        		curViewPagerState = state;
            }
        });
        // A defaultPage of -1 means the last page, counted with the current adapter size.
        pageNumber = getIntent().getIntExtra("defaultPage", 0);
        if (pageNumber == -1)
        	pageNumber = mDiamondHistoryPagerAdapter.getCount() - 1;
        // Sets the front image and controls for the starting page directly, rather than waiting
        // for a page-selected callback.
        changeBackground(pageNumber, bgViewPager, true);
		mViewPager.setCurrentItem(pageNumber);
	}
	
	/**
	 * Builds a 2-second animation that moves from (x1, y1) to (x2, y2) while fading from opaque to
	 * transparent; the argument order differs from TranslateAnimation's, which takes both x values
	 * first. AnimationSet(false) lets each part keep its own interpolator.
	 */
	private AnimationSet moveAndFade(float x1, float y1, float x2, float y2){
		Animation amTranslate = new TranslateAnimation(x1, x2, y1, y2);
		amTranslate.setDuration(2000);
		Animation amFadeOut = new AlphaAnimation(1.0f, 0.0f);  
		amFadeOut.setDuration(2000);  
		
		AnimationSet amSet = new AnimationSet(false);
		amSet.addAnimation(amTranslate);
		amSet.addAnimation(amFadeOut);
		
		return amSet;
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // On a confirmed add or edit, the capsules are fetched through the service with a progress
        // dialog, and its success observer restarts the activity; after an add, pageNumber is
        // first set to the last page of the current count.
        if ((requestCode == REQUEST_ADD_TIME_CAPSULE || requestCode == REQUEST_EDIT_TIME_CAPSULE) &&
        		resultCode == Activity.RESULT_OK){
        	if (requestCode == REQUEST_ADD_TIME_CAPSULE)
        		pageNumber = mDiamondHistoryPagerAdapter.getCount() - 1;
			progressDialog.show();
			timeCapsuleEventService.getTimeCapsuleEvents(productId);
		}else if(requestCode == REQUEST_ADD_TIME_CAPSULE || requestCode == REQUEST_EDIT_TIME_CAPSULE){
			Log.d("test1234", "recreating fragments");
			recreate();
		} else if(requestCode == AlertMessageActivity.ALERT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
        	progressDialog.show();
        	timeCapsuleEventService.removeTimeCapsuleEvent(productId, timeCapsuleEventId);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog does not stay attached to a finished activity.
		progressDialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Positions below backgrounds.length show a diamond event drawable aligned to the end edge;
	 * later positions map to capsule images, centered. For example, with 5 event pages and 2
	 * capsules, position 6 shows timeCapsuleBackgrounds[1]. If neither case fits, the view keeps
	 * its image.
	 */
	private void changeBackground(int position, ImageView iv, boolean changeControl){
		int bg_length = 0;
		if (backgrounds != null)
			bg_length = backgrounds.length;
		if (position < bg_length){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
			params.gravity = Gravity.END;
			iv.setLayoutParams(params);
			iv.setImageResource(backgrounds[position]);
		} else if ((timeCapsuleEvents != null && !timeCapsuleEvents.isEmpty())) {
			int pos = position - bg_length;
			if (timeCapsuleBackgrounds[pos] != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
				params.gravity = Gravity.CENTER;
				iv.setLayoutParams(params);
				iv.setImageBitmap(timeCapsuleBackgrounds[pos]);
			} else {
				iv.setImageDrawable(ContextCompat.getDrawable(this, android.R.color.black));
			}
		}
		if (changeControl)
			changeControls(bg_length, position);
	}
	
	/**
	 * On a diamond event page only the serial number and share are shown. On a capsule page the
	 * bar is rebuilt: back and delete for a product whose status is not 0, plus add moments and
	 * share when it is 0. Edit is shown only for a capsule whose status is 0 or missing.
	 */
	private void changeControls(int bg_length, int position){
		if (position < bg_length) {
			tvSerialNo.setVisibility(View.VISIBLE);
			controlLayout.setWeightSum(2);
			fControlShare.setVisibility(View.VISIBLE);
			fControlShare.setScaleType(ScaleType.FIT_END);
			// a capsule page of a transferred product leaves share out of the bar
			if (fControlShare.getParent() == null)
				controlLayout.addView(fControlShare);
			fControlAddMoments.setVisibility(View.GONE);
			fControlEdit.setVisibility(View.GONE);
			fControlDel.setVisibility(View.GONE);
			// Reset so the edit and delete actions do not target a capsule left over from an
			// earlier page.
			timeCapsuleEventId = 0;
		} else if (timeCapsuleEvents != null && !timeCapsuleEvents.isEmpty()) {
			int pos = position - bg_length;
			// The capsule index is the page index minus the count of diamond event pages, as in
			// changeBackground.
			timeCapsuleEventId = (int)(double)(Double)timeCapsuleEvents.get(pos).get("capsule_event_id");
			int event_status = 0;
			if (timeCapsuleEvents.get(pos).get("status") != null)
				event_status = (int)(double)(Double)timeCapsuleEvents.get(pos).get("status");
			tvSerialNo.setVisibility(View.GONE);
			if (productStatus == 0)
				fControlAddMoments.setVisibility(View.VISIBLE);
			else fControlAddMoments.setVisibility(View.GONE);
			if (event_status == 0)
				fControlEdit.setVisibility(View.VISIBLE);
			else fControlEdit.setVisibility(View.GONE);
			// Buttons are re-added in display order, and the weight sum equals the number of
			// buttons added: 2 with back and delete, 4 with add moments and share as well.
			controlLayout.removeAllViews();
			if (productStatus != 0) {
				controlLayout.setWeightSum((float) 2);
				fControlDel.setScaleType(ScaleType.FIT_END);
				controlLayout.addView(fControlBack);
				controlLayout.addView(fControlDel);
				fControlDel.setVisibility(View.VISIBLE);
			} else {
				controlLayout.setWeightSum((float) 4);
				fControlDel.setScaleType(ScaleType.FIT_CENTER);
				fControlShare.setScaleType(ScaleType.FIT_END);
				controlLayout.addView(fControlBack);
				controlLayout.addView(fControlAddMoments);
				controlLayout.addView(fControlDel);
				controlLayout.addView(fControlShare);
				fControlDel.setVisibility(View.VISIBLE);
				fControlShare.setVisibility(View.VISIBLE);
			}
		} else {
			// Past the last page and with no capsules, only add moments is hidden; the rest of the
			// bar stays as it was.
			fControlAddMoments.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Serializable because the share of the design page passes this fragment itself as the intent
	 * extra "detail" to PopUpDetailActivity.
	 */
	public static class DiamondHistoryFragment extends Fragment implements Serializable{
		
		public static final String EVENT = "event";
		private Map<String, Object> event;
		/**
		 * Dates are printed as year, month and day separated by " | "; the format is static and
		 * shared by all pages.
		 */
		private static final DateFormat df = new SimpleDateFormat("yyyy | MM | dd");
		private int resource;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final Bundle args = getArguments();
			// The layout id comes from the adapter, which chooses it from the event id.
			resource = args.getInt("layout");
			View rootView = inflater.inflate(resource, container, false);
			
			event = (Map<String, Object>) args.getSerializable(EVENT);
			// -1 means no event at all (the placeholder page), 0 a capsule or an event without an
			// id, and positive values are diamond events.
			int event_id = -1;
			if (event != null && event.get("event_id") != null)
				event_id = (int)(double)(Double)event.get("event_id");
			else if (event != null) event_id = 0;
			
			// Diamond event pages get an upper-cased localized title and a date reformatted from
			// TMarkApplication.df; a date that fails to parse leaves the field as laid out.
			if (event_id > 0) {
				
				List<Map<String, Object>> eventDescriptions = (List<Map<String, Object>>)event.get("event_desc");
				 Locale appLocale = getResources().getConfiguration().locale;
				 Map<String, Object> eventDesc = (Map<String, Object>) TMarkApplication.chooseLang(appLocale, eventDescriptions);
				 
				TextView tvTitle = (TextView) rootView.findViewById(R.id.title);
				tvTitle.setText(((String)eventDesc.get("description")).toUpperCase());
				
				TextView tvDate = (TextView) rootView.findViewById(R.id.date);
				try {
					tvDate.setText(df.format(TMarkApplication.df.parse((String)event.get("event_date"))));
				} catch (Exception e) {
				}
			}
			
			TextView tvEventDate = null;
			TextView tvEventDesc = null;

			// Layouts 2 and 5 take no further binding, so those pages show only the title and date
			// set above.
			switch (event_id) {
			case 0:
				// timecapsule
				tvEventDate = (TextView) rootView.findViewById(R.id.date);
				try {
					tvEventDate.setText(df.format(TMarkApplication.df
							.parse((String) event.get("event_dt"))));
				} catch (Exception e) {
				}
				tvEventDesc = (TextView) rootView.findViewById(R.id.event_desc);
				tvEventDesc.setText(event.get("event_decs").toString()
						.toUpperCase());

				TextView tvEventNote = (TextView) rootView
						.findViewById(R.id.event_note);
				if (!"".equals(event.get("event_note")))
					tvEventNote.setText((String) event.get("event_note"));

				TextView txtEventNameDiamond = (TextView) rootView
						.findViewById(R.id.txt_event_name_diamond);
				TextView tvEventNameDiamond = (TextView) rootView
						.findViewById(R.id.event_name_diamond);
				if (!"".equals(event.get("event_name_diamond"))) {
					txtEventNameDiamond.setVisibility(View.VISIBLE);
					tvEventNameDiamond.setText(event.get("event_name_diamond")
							.toString().toUpperCase());
				}
				break;
			case 1:
				TextView tvOrigin = (TextView) rootView.findViewById(R.id.origin);
				String origin = (String)diamondDesc.get("origin");
				// A missing origin keeps its space but becomes invisible with text size 1, while a
				// missing supplier removes both the value and its title.
				if(origin == null){
					tvOrigin.setTextSize(1);
					tvOrigin.setVisibility(View.INVISIBLE);
				}else{
					tvOrigin.setText(origin);
				}
				
				TextView tvSupplier = (TextView)rootView.findViewById(R.id.supplier);
				TextView supplier_title = (TextView)rootView.findViewById(R.id.supplier_title);
				String supplier = (String)diamondDesc.get("supplier");
				if(supplier == null){
					supplier_title.setVisibility(View.GONE);
					tvSupplier.setVisibility(View.GONE);
				}else{
					tvSupplier.setText(supplier);
				}
				
				break;
			case 3:
				TextView sn = (TextView)rootView.findViewById(R.id.serial_no);
				sn.setText((String)diamondDetail.get("serial_no"));
				break;
			// Each certificate field is hidden together with its title when null or empty; the
			// certificate number gets a "no. " prefix.
			case 4:
				TextView subTitle = (TextView)rootView.findViewById(R.id.sub_title);
				String c_type = (String)diamondDetail.get("c_type");
				if(c_type == null || c_type.isEmpty()){
					subTitle.setTextSize(2);
					subTitle.setVisibility(View.INVISIBLE);
				}else{
					subTitle.setText(c_type);
				}
				
				TextView certNo = (TextView)rootView.findViewById(R.id.cert_no);
				String cert_no = (String)diamondDetail.get("cert_no");
				if(cert_no == null || cert_no.isEmpty()){
					certNo.setVisibility(View.GONE);
				}else{
					certNo.setText("no. " + cert_no);
				}
				
				TextView tvShape = (TextView)rootView.findViewById(R.id.tv_cutting);
				TextView cutting_title = (TextView)rootView.findViewById(R.id.cutting_title);
				String cutting = (String)diamondDesc.get("cutting");
				if(cutting == null || cutting.isEmpty()){
					cutting_title.setVisibility(View.GONE);
					tvShape.setVisibility(View.GONE);
				}else{
					tvShape.setText(cutting);
				}
				
				TextView clarity_title = (TextView)rootView.findViewById(R.id.clarity_title);
				TextView tvClarity = (TextView)rootView.findViewById(R.id.tv_clarity);
				String clarity = (String)diamondDetail.get("clarity");
				if(clarity == null || clarity.isEmpty()){
					clarity_title.setVisibility(View.GONE);
					tvClarity.setVisibility(View.GONE);
				}else{
					tvClarity.setText(clarity);
				}
				
				TextView color_title = (TextView)rootView.findViewById(R.id.color_title);
				TextView tvColor = (TextView)rootView.findViewById(R.id.tv_color);
				String color = (String)diamondDetail.get("color");
				if(color == null || color.isEmpty()){
					color_title.setVisibility(View.GONE);
					tvColor.setVisibility(View.GONE);
				}else{
					tvColor.setText(color);
				}
				
				TextView carat_title = (TextView)rootView.findViewById(R.id.carat_title);
				TextView tvCarat = (TextView)rootView.findViewById(R.id.tv_carat);
				String carat = null;
				// A missing carat unboxes a null Double, throwing NullPointerException; the catch
				// leaves carat null so the carat row is hidden.
				try{
					carat = Double.toString((Double)diamondDetail.get("carat"));
				}catch(NullPointerException e){
				}
				if(carat == null || carat.isEmpty()){
					carat_title.setVisibility(View.GONE);
					tvCarat.setVisibility(View.GONE);
				}else{
					tvCarat.setText(carat);
				}
				
				break;
			case 6:
				TextView tvCollection = (TextView)rootView.findViewById(R.id.sub_title);
				tvCollection.setText((String)productDesc.get("collection"));
				
				TextView tvDesignInfo = (TextView)rootView.findViewById(R.id.description);
				tvDesignInfo.setText((String)productDesc.get("design_info"));
				// Only pages built by the adapter have setOnClick set. The popup gets a copy of
				// the arguments with it turned off, so the design text in the popup does not open
				// another popup.
				if (args.getBoolean("setOnClick", false)){
					tvDesignInfo.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DiamondHistoryFragment.this.getContext(), PopUpDetailActivity.class);
							Bundle args = new Bundle();
							args.putAll(getArguments());
							args.putBoolean("setOnClick", false);
							intent.putExtra("args", args);
							intent.putExtra("detail", DiamondHistoryFragment.this);
							startActivity(intent);
						}
						
					});
				}
				break;
			default:
				break;
			}
				
			return rootView;
		}
		
	}
	
	/**
	 * Page order is the diamond events first, then the capsules; the split point is
	 * backgrounds.length, not the event list size.
	 */
	public class DiamondHistoryPagerAdapter extends FragmentPagerAdapter {

		public DiamondHistoryPagerAdapter(FragmentManager fm) {
			
			super(fm);
		}
		
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new DiamondHistoryFragment();
			Bundle args = new Bundle();
			int event_id = -1;
			Map event = null;
			int event_size = 0;
			if (backgrounds != null) event_size = backgrounds.length;
			// When an index lies past the diamond events and there are no capsules, event stays
			// null and event_id stays -1, which selects the placeholder layout.
			if (i < event_size) {
				event = diamondEvents.get(i);
				event_id = (int) (double) (Double) event.get("event_id");
			} else if ((timeCapsuleEvents != null && !timeCapsuleEvents.isEmpty())){
				event = timeCapsuleEvents.get(i - event_size);
				event_id = 0;
			}
			switch (event_id) {
			case 1:
				args.putInt("layout", R.layout.fragment_diamond_history_1);
				break;
			case 2:
				args.putInt("layout", R.layout.fragment_diamond_history_2);
				break;
			case 3:
				args.putInt("layout", R.layout.fragment_diamond_history_3);
				break;
			case 4:
				args.putInt("layout", R.layout.fragment_diamond_history_4);
				break;
			case 5:
				args.putInt("layout", R.layout.fragment_diamond_history_5);
				break;
			case 6:
				args.putInt("layout", R.layout.fragment_diamond_history_6);
				args.putBoolean("setOnClick", true);
				break;
			case 0://TimeCapsule
				args.putInt("layout", R.layout.fragment_diamond_history_time_capsule);
				break;
			default:
				args.putInt("layout", R.layout.fragment_diamond_history_none);

			}

			args.putSerializable(DiamondHistoryFragment.EVENT, (Serializable) event);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
		    // reports a data change.
		    return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			// Counts diamond events plus capsules. One page is taken off when a design event (id
			// 6) exists and the product has neither design info nor collection, both null or both
			// empty. The count is at least 1 so an empty product shows the placeholder. Example: 6
			// events with no design data and 2 capsules gives 5 + 2 = 7.
			int size = 0;
			if (diamondEvents != null){
				size = size + diamondEvents.size();
				// the design page is skipped when the product has no design info and no collection
				for(Map<String, Object> event : diamondEvents){
					if (event.get("event_id") != null &&
							(int)(double)(Double)event.get("event_id") == 6 &&
							((productDesc.get("design_info") == null && productDesc.get("collection") == null) ||
							("".equals(productDesc.get("design_info")) && "".equals(productDesc.get("collection"))))){
						size--;
						break;
					}
				}
			}
			if (timeCapsuleEvents != null)
				size = size + timeCapsuleEvents.size();
			if (size <= 0)	
				size = 1;
			return size;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "OBJECT " + (position + 1);
		}
	}
	/**
	 * Called from a layout click; a confirmed result comes back as REQUEST_ADD_TIME_CAPSULE and
	 * triggers a reload from the server.
	 */
	public void addMoments(View view){
		Intent intent = new Intent(this, AddTimeCapsuleActivity.class);
		intent.putExtra("productId", productId);
		startActivityForResult(intent, REQUEST_ADD_TIME_CAPSULE);
	}
	
	/**
	 * Opens a yes/no alert for a result. onActivityResult removes the capsule in
	 * timeCapsuleEventId when AlertMessageActivity.ALERT_REQUEST_CODE comes back with RESULT_OK.
	 */
	public void deleteProduct(View view){
        buildAlert4Result(getString(R.string.del_product_title), null, "replaceWithYesNo");
    }
	
	public void share(View view){
		// The capsule list is read again from the store, and only the first capsule's fields are
		// passed on. When there are no capsules, the exception is swallowed and the share screen
		// opens without the "timecapsule" extra.
		timeCapsuleEvents = timeCapsuleEventService.getTimeCapsuleEventsDb(productId);
		Intent genPreviewImage = new Intent(this, ShareActivity.class);
		genPreviewImage.putExtra("diamondDesc", (Serializable)diamondDesc);
		genPreviewImage.putExtra("diamondDetail", (Serializable)diamondDetail);
		genPreviewImage.putExtra("productID", productId);
		try {
			Map<String, Object> timeCapsuleContents = new HashMap<String, Object>();
			timeCapsuleContents.put("capsule_event_id", timeCapsuleEvents.get(0).get("capsule_event_id"));
			timeCapsuleContents.put("event_dt", timeCapsuleEvents.get(0).get("event_dt"));
			timeCapsuleContents.put("event_decs", timeCapsuleEvents.get(0).get("event_decs"));
			timeCapsuleContents.put("event_note", timeCapsuleEvents.get(0).get("event_note"));
			timeCapsuleContents.put("event_name_diamond", timeCapsuleEvents.get(0).get("event_name_diamond"));
			genPreviewImage.putExtra("timecapsule", (Serializable)timeCapsuleContents);
		} catch (Exception e) {
		}
		genPreviewImage.putExtra("productHasImage", productHasImage);
		// SHARE_REQUEST has the value of REQUEST_EDIT_TIME_CAPSULE, so this screen's result goes
		// through the edit branch of onActivityResult.
		startActivityForResult(genPreviewImage, ProductInfoActivity.SHARE_REQUEST);
	}
}
