/*
 * Pages through a set of diamond descriptions with a ViewPager, one fragment per diamond, and
 * keeps a row of radio buttons in step with the pages. The intent's type extra chooses one of two
 * modes. In my-selection mode it reads the diamondDetail list and opens on the diamond whose
 * serial_no matches the serialNo extra. In the other mode it reads the others list, passes it with
 * the app locale to TMarkApplication.chooseLang, and uses the diamond_desc list of the map that
 * comes back. onCreate copies each field into parallel String arrays indexed by page position, and
 * the pager adapter packs those values into each fragment's arguments.
 */
package com.cyreren.tmark;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OtherDiamondsActivity extends AbstractFullscreenActivity 
{
	/**
	 * Static so that the static OtherDiamondsFragment can read the mode; it holds the value set by
	 * the latest onCreate and is shared by every instance.
	 */
	public static String type;
	OtherDiamondsPagerAdapter otherDiamondsPagerAdapter;
	
	/**
	 * Parallel arrays indexed by page position. Serial number and certificate type are filled only
	 * in my-selection mode, size and quantity only in the other mode, and cut, color, clarity and
	 * carat in both.
	 */
	private String[] serialNoResult;
	private String[] certTypeResult;
	private String[] cutResult;
	private String[] colorResult;
	private String[] clarityResult;
	private String[] caratResult;
	
	private String[] sizeResult;
	private String[] qtyResult;
	private RadioGroup rg;
	/**
	 * Page to open on in my-selection mode; it stays 0 when no serial number matches.
	 */
	private int currentPage;

	private ArrayList<Map<String, Object>> diamondDescList;
	private ArrayList<Map<String, Object>> othersDiamond;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.activity_other_diamonds);
		
		rg = (RadioGroup)findViewById(R.id.radio_group);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
												  RadioGroup.LayoutParams.WRAP_CONTENT,
												  RadioGroup.LayoutParams.WRAP_CONTENT);
		// These margins are in pixels and the same params object is shared by every radio button.
		params.setMargins(20, 0, 20, 0);
		
		Locale appLocale = getResources().getConfiguration().locale;
		otherDiamondsPagerAdapter = new OtherDiamondsPagerAdapter(getSupportFragmentManager());
		
		// Mode check; the same comparison is repeated in the adapter and the fragment, so all
		// three must stay in agreement.
		if(type.equals(getString(R.string.id_my_selection))){
			diamondDescList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("diamondDetail");
			Log.d("diamondDetail", String.valueOf(diamondDescList.size()));
			serialNoResult = new String[diamondDescList.size()];
			certTypeResult = new String[diamondDescList.size()];
			cutResult = new String[diamondDescList.size()];
			colorResult = new String[diamondDescList.size()];
			clarityResult = new String[diamondDescList.size()];
			caratResult = new String[diamondDescList.size()];

			for(int j=0;j<diamondDescList.size();j++){
				Map<String, Object> diamondDesc = diamondDescList.get(j);
				
				serialNoResult[j] = diamondDesc.get("serial_no").toString();
				// When a key is absent, toString on its null value throws, and the catch stores
				// null. The fragment then hides that row.
				try {
					certTypeResult[j] =diamondDesc.get("cert_type").toString();
				} catch(NullPointerException e) {
					certTypeResult[j] = null;
				}
				try {
					colorResult[j] =diamondDesc.get("color").toString();
				} catch(NullPointerException e) {
					colorResult[j] = null;
				}
				try {
					clarityResult[j] =diamondDesc.get("clarity").toString();
				} catch(NullPointerException e) {
					clarityResult[j] = null;
				}
				try {
					caratResult[j] =diamondDesc.get("carat").toString();
				} catch(NullPointerException e) {
					caratResult[j] = null;
				}

				try {
					// The cut_desc list and the app locale go to chooseLang, and the cut value is
					// read from the map it returns.
					cutResult[j] =(String)((Map<String, Object>)TMarkApplication.chooseLang(appLocale, (List<Map<String, Object>>) diamondDesc.get("cut_desc"))).get("cut");
				} catch(NullPointerException e) {
					cutResult[j] = null;
				}
				
				RadioButton rb = new RadioButton(this);
				// Each button's id equals its page index, so rg.check(position) and
				// setCurrentItem(checkedId) map one to one.
				rb.setId(j);
				// Checks the button of the diamond whose serial_no equals the serialNo extra and
				// remembers its page.
				if(getIntent().getStringExtra("serialNo").equals(serialNoResult[j])){
					rb.setChecked(true);
					currentPage = j;
				}
				rb.setButtonDrawable(R.drawable.checkbox_selector);
				rb.setLayoutParams(params);
				rg.addView(rb);
			}
			
			// A single diamond needs no page selector.
			if(diamondDescList.size() == 1)	rg.setVisibility(View.GONE);	
		}
		else{
			othersDiamond = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("others");
			Log.d("ArrayList", othersDiamond.toString());
			Log.d("ArrayList Length", String.valueOf(othersDiamond.size()));
			// chooseLang picks one entry of the others list for the app locale, and its
			// diamond_desc list becomes the pages.
			diamondDescList = (ArrayList<Map<String, Object>>) ((Map<String, Object>)TMarkApplication.chooseLang(appLocale, (List<Map<String, Object>>) othersDiamond)).get("diamond_desc");
			cutResult = new String[diamondDescList.size()];
			colorResult = new String[diamondDescList.size()];
			clarityResult = new String[diamondDescList.size()];
			caratResult = new String[diamondDescList.size()];
			sizeResult = new String[diamondDescList.size()];
			qtyResult = new String[diamondDescList.size()];
			for(int j=0;j<diamondDescList.size();j++){
				Log.d("others Length", String.valueOf(j));
				Log.d("others Length", String.valueOf(diamondDescList.size()));
				Map<String, Object> diamondDesc = diamondDescList.get(j);
				try {
					// In this mode the cut slot is filled from the shape key.
					cutResult[j] = diamondDesc.get("shape").toString();
				} catch(NullPointerException e) {
					cutResult[j] = null;
				}
				try {
					colorResult[j] =diamondDesc.get("color").toString();
				} catch(NullPointerException e) {
					colorResult[j] = null;
				}
				try {
					clarityResult[j] =diamondDesc.get("clarity").toString();
				} catch(NullPointerException e) {
					clarityResult[j] = null;
				}
				try {
					caratResult[j] =diamondDesc.get("carat").toString();
				} catch(NullPointerException e) {
					caratResult[j] = null;
				}
				try {
					sizeResult[j] =diamondDesc.get("size").toString();
				} catch(NullPointerException e) {
					sizeResult[j] = null;
				}
				try {
					qtyResult[j] =diamondDesc.get("qty").toString();
				} catch(NullPointerException e) {
					qtyResult[j] = null;
				}

				RadioButton rb = new RadioButton(this);
				rb.setId(j);
					// The first button starts checked, matching the pager's default first page.
					rb.setChecked(j==0);
				rb.setButtonDrawable(R.drawable.checkbox_selector);
				rb.setLayoutParams(params);
				rg.addView(rb);
				
			}
		}
		final ViewPager mViewPager = (ViewPager)findViewById(R.id.other_diamonds_pager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio row in step when the user swipes.
				rg.check(position);
			}
			
		});
		mViewPager.setAdapter(otherDiamondsPagerAdapter);
		// Only my-selection mode starts on a chosen page; the other mode stays on page 0.
		if(type.equals(getString(R.string.id_my_selection))){
			mViewPager.setCurrentItem(currentPage);
		}
		// A tapped button moves the pager to the page with the same index.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mViewPager.setCurrentItem(checkedId);
			}
		});
	}
    
    /**
     * Builds one fragment per entry of diamondDescList, taking that position's values from the
     * parallel arrays.
     */
    public class OtherDiamondsPagerAdapter extends FragmentStatePagerAdapter {
    	private int row;

    	public OtherDiamondsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per diamond description, so the page count always matches the length of the
            // arrays.
            return diamondDescList.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based, e.g. position 0 gives OBJECT 1.
            return "OBJECT " + (position + 1);
        }

        @Override
        public Fragment getItem(int i) {
        	
            Fragment fragment = new OtherDiamondsFragment();
            Bundle args = new Bundle();
            // The argument keys depend on the mode and must match the keys OtherDiamondsFragment
            // reads for that mode.
            if(type.equals(getString(R.string.id_my_selection))){
            	args.putString("serialNoResult", serialNoResult[i] );
            	args.putString("certTypeResult", certTypeResult[i] );
            	args.putString("cutResult", cutResult[i] );
            	args.putString("colorResult", colorResult[i] );
            	args.putString("clarityResult", clarityResult[i] );
            	args.putString("caratResult", caratResult[i] );
            } else {
            	args.putString("cutResult", cutResult[i] );
            	args.putString("colorResult", colorResult[i] );
            	args.putString("clarityResult", clarityResult[i] );
            	args.putString("caratResult", caratResult[i] );
            	args.putString("sizeResult", sizeResult[i] );
            	args.putString("qtyResult", qtyResult[i] );
            }
            // ARG_OBJECT is also 1-based, e.g. page index 2 stores 3.
            args.putInt(OtherDiamondsFragment.ARG_OBJECT, i + 1); // Fragment Number
            fragment.setArguments(args);
            return fragment;
        }
    }
    
    /**
     * Static, so the state pager can recreate it without an outer activity; it gets its data only
     * from its arguments and the shared static type.
     */
    public static class OtherDiamondsFragment extends Fragment {
        public static final String ARG_OBJECT = "object";
        
        private View rootView;
        private TextView serialNo;
        private TextView certType_title;
        private TextView certType;
        private TextView cut_title;
        private TextView cut;
        private TextView color_title;
        private TextView color;
        private TextView clarity_title;
        private TextView clarity;
        private TextView carat_title;
        private TextView carat;
        private TextView size_title;
        private TextView size;
        private TextView qty_title;
        private TextView qty;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        	// Each mode inflates its own layout. The my-selection layout adds serial and
        	// certificate rows, while the other layout adds size and quantity rows.
        	if(type.equals(getString(R.string.id_my_selection))){
	            rootView = inflater.inflate(
	                    R.layout.fragment_diamond, container, false);
	            serialNo = (TextView)rootView.findViewById(R.id.serial_no);
	            certType_title = (TextView)rootView.findViewById(R.id.cert_type_title);
	            certType = (TextView)rootView.findViewById(R.id.cert_type);
	            cut_title = (TextView)rootView.findViewById(R.id.cut_title);
	            cut = (TextView)rootView.findViewById(R.id.shape);
	            color_title = (TextView)rootView.findViewById(R.id.color_title);
	            color = (TextView)rootView.findViewById(R.id.color);
	            clarity_title = (TextView)rootView.findViewById(R.id.clarity_title);
	            clarity = (TextView)rootView.findViewById(R.id.clarity);
	            carat_title = (TextView)rootView.findViewById(R.id.carat_title);
	            carat = (TextView)rootView.findViewById(R.id.carat);
	            
	            Bundle args = getArguments();
	            String _certType = args.getString("certTypeResult");
	        	String _cut = args.getString("cutResult");
	        	String _color = args.getString("colorResult");
	        	String _clarity = args.getString("clarityResult");
	        	String _carat = args.getString("caratResult");
	            
	        	serialNo.setText(args.getString("serialNoResult"));
	        	// A field that is null or empty hides both its title and its value rather than
	        	// showing a blank row.
	        	if(_certType != null && !_certType.isEmpty())
	        		certType.setText(_certType);
	        	else{
	        		certType_title.setVisibility(View.GONE);
		            certType.setVisibility(View.GONE);
		        }
	        	if(_cut != null && !_cut.isEmpty())
	        		cut.setText(_cut);
	        	else{
	        		cut_title.setVisibility(View.GONE);
		            cut.setVisibility(View.GONE);
		        }
	        	
	        	if(_color != null && !_color.isEmpty())
	        		color.setText(_color);
	        	else{
	        		color_title.setVisibility(View.GONE);
		            color.setVisibility(View.GONE);
		        }
	        		
	        	if(_clarity != null && !_clarity.isEmpty())
	        		clarity.setText(_clarity);
	        	else{
	        		clarity_title.setVisibility(View.GONE);
		            clarity.setVisibility(View.GONE);
		        }
	        		
	        	if(_carat != null && !_carat.isEmpty())
	        		carat.setText(_carat);
	        	else{
	        		carat_title.setVisibility(View.GONE);
		            carat.setVisibility(View.GONE);
		        }
	        	
		        
        	}else{
        		rootView = inflater.inflate(
	                    R.layout.fragment_other_diamond, container, false);
        		
	            cut_title = (TextView)rootView.findViewById(R.id.cut_title);
	            // In this mode the view labelled cut shows the shape value, because cutResult was
	            // filled from shape.
	            cut = (TextView)rootView.findViewById(R.id.shape);
	            color_title = (TextView)rootView.findViewById(R.id.color_title);
	            color = (TextView)rootView.findViewById(R.id.color);
	            clarity_title = (TextView)rootView.findViewById(R.id.clarity_title);
	            clarity = (TextView)rootView.findViewById(R.id.clarity);
	            carat_title = (TextView)rootView.findViewById(R.id.carat_title);
	            carat = (TextView)rootView.findViewById(R.id.carat);
	            size_title = (TextView)rootView.findViewById(R.id.size_title);
	            size = (TextView)rootView.findViewById(R.id.size);
	            qty_title = (TextView)rootView.findViewById(R.id.qty_title);
	            qty = (TextView)rootView.findViewById(R.id.qty);
	            
	            Bundle args = getArguments();
	        	String _cut = args.getString("cutResult");
	        	String _color = args.getString("colorResult");
	        	String _clarity = args.getString("clarityResult");
	        	String _carat = args.getString("caratResult");
	        	String _size = args.getString("sizeResult");
	        	String _qty = args.getString("qtyResult");
	        	
	            if(_cut != null && !_cut.isEmpty())
		        		cut.setText(_cut);
		        	else{
		        		cut_title.setVisibility(View.GONE);
			            cut.setVisibility(View.GONE);
			        }
	            if(_color != null && !_color.isEmpty())
	        		color.setText(_color);
		        else{
		        	color_title.setVisibility(View.GONE);
		            color.setVisibility(View.GONE);
		        }
	            if(_clarity != null && !_clarity.isEmpty())
	        		clarity.setText(_clarity);
	        	else{
	        		clarity_title.setVisibility(View.GONE);
		            clarity.setVisibility(View.GONE);
		        }
	            if(_carat != null && !_carat.isEmpty())
	        		carat.setText(_carat);
	        	else{
	        		carat_title.setVisibility(View.GONE);
		            carat.setVisibility(View.GONE);
		        }
	            if(_size != null && !_size.isEmpty())
	        		size.setText(_size);
	        	else{
	        		size_title.setVisibility(View.GONE);
		            size.setVisibility(View.GONE);
		        }
	            if(_qty != null && !_qty.isEmpty())
	        		qty.setText(_qty.substring(0, _qty.length()-2));
	        	else{
	        		qty_title.setVisibility(View.GONE);
		            qty.setVisibility(View.GONE);
		        }
        	}
	            
            return rootView;
        }
    }
    
    public void close(View view) {
		// Leaves this screen the same way the system back button does.
		onBackPressed();
	}
}
