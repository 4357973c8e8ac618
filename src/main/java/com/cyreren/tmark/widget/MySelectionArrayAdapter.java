/*
 * Builds each row of a selection list from an entry map holding product_id and expire_date. It
 * shows the whole days left until expiry, followed by the localized "days" text. The product
 * document's id joins a prefix string resource, the product id, "-" and the member id saved in
 * shared preferences. The name is chosen by locale from that document's MySelectionProductDetail.
 * The icon is a placeholder drawable picked by p_type_id, with "others" used for unknown or
 * missing types.
 */
package com.cyreren.tmark.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MySelectionArrayAdapter extends ArrayAdapter<Map<String, Object>> {

	private static final int mResource = R.layout.list_item_my_selection;

	private static final int[] ITEM_BG = new int[] { R.drawable.item_bg01,
			R.drawable.item_bg02, R.drawable.item_bg03 };

	public MySelectionArrayAdapter(Context context, List<Map<String, Object>> objects) {
		super(context, mResource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Map<String, Object> docMap = getItem(position);
		final String productId = (String) docMap.get("product_id");
		// expire_date must be a Long in epoch milliseconds; if it is missing, new Date unboxes
		// null and throws.
		final Long ms_expire_date = (Long) docMap.get("expire_date");

		View rowView = inflater.inflate(R.layout.list_item_my_selection,
				parent, false);

		Random r = new Random();
		int i = r.nextInt(ITEM_BG.length);

		LinearLayout itemView = (LinearLayout) rowView
				.findViewById(R.id.item_view);
		itemView.setBackground(getContext().getResources().getDrawable(
				ITEM_BG[i]));

		TextView txtProductDesc = (TextView) rowView
				.findViewById(R.id.txt_product_description);
		TextView txtExpireDayView = (TextView) rowView
				.findViewById(R.id.txt_day_expire);

		ImageView imgProductView = (ImageView) rowView
				.findViewById(R.id.img_product);

		Date currentDate = new Date();
		Date expireDate = new Date(ms_expire_date);
        // toDays truncates toward zero: 36 hours left shows 1, and a past expiry shows 0 or a
        // negative count.
        long remainDays = TimeUnit.MILLISECONDS.toDays(expireDate.getTime() - currentDate.getTime());
		Log.d("remain days", String.valueOf(remainDays));
		txtExpireDayView.setText(String.valueOf(remainDays) + " " + getContext().getResources().getString(R.string.txt_days));
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				getContext().getString(R.string.preference_name), 0);
		// With no saved member id this is "", so the document id ends in "-".
		String member_id = sharedPref.getString(
				getContext().getString(R.string.key_member_id), "");

		Database db = TMarkApplication.getDatabaseInstance();

		Document product = db.getDocument(getContext().getString(R.string.id_my_selection_product_prefix) + productId + "-" + member_id);

		Map<String, Object> map = product.getProperties();

		// 0 stays in place if lookup fails, which falls to the default "others" icon.
		Integer pType = 0;

		try {
			Locale locale = getContext().getResources().getConfiguration().locale;
			Map<String,Object> rsProduct = (Map<String,Object>)map.get("MySelectionProductDetail");
			List<Map<String, Object>> rsProductDesc = (List<Map<String, Object>>) rsProduct.get("product_desc");
			String name = (String)((Map<String, Object>) TMarkApplication.chooseLang(locale, rsProductDesc)).get("name");
			// The name is set before p_type_id is read, so a missing type still leaves the name
			// shown.
			txtProductDesc.setText(name.toUpperCase());
			pType = ((Double)rsProduct.get("p_type_id")).intValue();
		} catch (Exception e){
			Log.e("PSP", e.getMessage(), e);
		}

		switch (pType){
			case 1: imgProductView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.myselection_ring)); break;
			case 2: imgProductView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.myselection_earring)); break;
			case 3: imgProductView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.myselection_pendant)); break;
			default: imgProductView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.myselection_others)); break;
		}

		return rowView;
	}
}
