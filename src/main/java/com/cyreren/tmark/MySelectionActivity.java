/*
 * Shows the products in the user's selection as a list sorted newest first, lets the user scan a
 * QR code to add one, and opens the product detail screen for a tapped or newly added row.
 * onResume reloads the list from ProductService each time the screen comes back, so values is
 * already refreshed before onActivityResult looks up the added product in it. When a product is
 * added, the notification service is also given that product's add and expiry dates. A scroll
 * listener dims and disables the back-to-top button while the list is already at its top.
 */
package com.cyreren.tmark;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyreren.tmark.service.NotificationSendService;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.widget.MySelectionArrayAdapter;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MySelectionActivity extends AbstractFullscreenActivity {
	
	/**
	 * Request code for the scanner launch; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int ADD_PRODUCT = 1;
	private static final int DEL_PRODUCT = 2;
	
	private FrameLayout frameControl;
	private LinearLayout controlLayout;
	private ImageView addBtn;
	private ImageButton fControlAdd;
	private ImageButton fControlTop;
	private ListView listView;
	private List<Map<String, Object>>values = null; // Products in my selection
	
	private ProductService	productService;
	
	@Override
	protected void onStart() { super.onStart();	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_selection);
        
        frameControl = (FrameLayout)findViewById(R.id.frame_control);
		controlLayout = (LinearLayout)findViewById(R.id.layout_control);
		fControlAdd = (ImageButton)findViewById(R.id.fControl_add);
		fControlTop = (ImageButton)findViewById(R.id.fControl_top);
		
        addBtn = (ImageView)findViewById(R.id.add_product_btn);
        addBtn.requestLayout();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Resources r = TMarkApplication.getContext().getResources();
    	float scale = r.getDisplayMetrics().density;
    	// Converts 20dp to pixels and rounds to nearest. For example, at density 2.0 this is
    	// (int)(40 + 0.5) = 40 px.
    	int pixels = (int) (20*scale + 0.5f);//Padding of 20dp on each side
    	// Sets the add button's height to the screen width minus both paddings, e.g. 1080 - 2*40 =
    	// 1000 px.
    	addBtn.getLayoutParams().height = dm.widthPixels - pixels * 2;
    	
    	productService = new ProductService(this);
    	listView = (ListView)findViewById(R.id.my_selection_list);
    	RelativeLayout add_View = (RelativeLayout)findViewById(R.id.my_selection_add_view);
    	// When the list has no rows, the add view is shown in its place.
    	listView.setEmptyView(add_View);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MySelectionActivity.this, ProductInfoActivity.class);
				// The tapped row's map is passed whole as a Serializable extra, and the type extra
				// tells the detail screen which list it came from.
				intent.putExtra("product", (Serializable) parent.getItemAtPosition(position));
				intent.putExtra("type", getString(R.string.id_my_selection));
				MySelectionActivity.this.startActivity(intent);
			}
    	});
    	listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Recomputed on every scroll callback, so the button state always follows the
				// current scroll position.
				if(listIsAtTop()) {
					fControlTop.setAlpha((float) 0.5);
					fControlTop.setClickable(false);
				} else {
					fControlTop.setAlpha((float) 1.0);
					fControlTop.setClickable(true);
				}
			}
    	});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	}

	@Override 
	protected void onResume() {
		super.onResume();
		loadProduct();
	}
	
	public void addProduct(View view) {
		// The limit counts the rows now in the list; at maxStoredItem or more an alert is shown
		// instead of the scanner.
		if(listView.getCount()<TMarkApplication.maxStoredItem) {
			Intent intent = new Intent(this, ScanQRCodeActivity.class);
			startActivityForResult(intent, ADD_PRODUCT);
		} else {
			buildAlert(getString(R.string.max_limit), null, "setListener");
		}
	}
	
	public void deleteProduct(View view) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == ADD_PRODUCT) && (resultCode == RESULT_OK)) {
			// Reloads first, so that values holds the product the scanner just added before it is
			// searched by product_id.
			loadProduct();
			// Load newly added product to product info activity
			String productId = data.getStringExtra("product_id");
			Map<String, Object> product = null;
			for (Map<String, Object> m : values) {
				if (productId.equals(m.get("product_id"))) {
					product = m;
					//Calculate the expiry time to notify user
					calculateExpiryTimeForNotification(new Date((Long)m.get("add_dt")), new Date((Long)m.get("expire_date")), (String)m.get("product_id"));
					break;
				}
			}
			Intent intent = new Intent(this, ProductInfoActivity.class);
			intent.putExtra("product", (Serializable) product);
			intent.putExtra("type", getString(R.string.id_my_selection));
			startActivity(intent);
		}
	}

	/**
	 * No time is computed here; the add date, expiry date and product id go to
	 * NotificationSendService as extras, with the add-product command.
	 */
	private void calculateExpiryTimeForNotification(Date productAddDate, Date productExpireDate,
			String productID) {
		Intent sendNotificationIntent = new Intent(this, NotificationSendService.class);
		sendNotificationIntent.putExtra("ExpireTime", productExpireDate);
		sendNotificationIntent.putExtra("ProductID", productID);
		sendNotificationIntent.putExtra("AddTime", productAddDate);

		sendNotificationIntent.putExtra("Command", NotificationSendService.COMMAND_ADD_PRODUCT);
		
		startService(sendNotificationIntent);
	}

	/**
	 * Replaces values and the adapter on every call. A null result from the service becomes an
	 * empty list, so the empty view shows.
	 */
	private void loadProduct() {
		//Load my selection products
		values = productService.getMySelectionProducts();
		
		if (values == null) {
			values = new LinkedList<Map<String, Object>>();
		} else {
			//result need to sort before displaying
			Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> m1, Map<String, Object> m2) {
					try {
						Date d1 = new Date((Long) (m1.get("add_dt")));
						Date d2 = new Date((Long) (m2.get("add_dt")));
						// Comparing d2 to d1 reverses the order, so newer add_dt comes first, e.g.
						// 2000 sorts before 1000.
						return d2.compareTo(d1);
					} catch (Exception e) {
						Log.e("PSP", e.getMessage(), e);
					}
					// A row whose add_dt is missing or is not a Long is logged and treated as
					// equal to the other row.
					return 0;
				}
			};
			
			//Sort values on addDate
			Collections.sort(values, mapComparator);
		}
		listView.setAdapter(new MySelectionArrayAdapter(this, values));

		// The add and back-to-top controls are shown only once there are rows; nothing here hides
		// them again if the list later becomes empty.
		if(listView.getCount()>0) {
			fControlAdd.setVisibility(View.VISIBLE);
			fControlTop.setVisibility(View.VISIBLE);
			fControlTop.setScaleType(ImageView.ScaleType.FIT_END);
			controlLayout.setWeightSum(3);
		}
	}
	
	public void backToTop(View view){
		listView.smoothScrollToPosition(0);
	}
	
	/**
	 * True when no rows are laid out, or when the first row is position 0 and its top edge is
	 * exactly at the list's top.
	 */
	private boolean listIsAtTop(){
		if(listView.getChildCount() == 0 ||
				(listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0)) {
			return true;
		}
		return false;
	}

	
}
