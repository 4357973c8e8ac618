/*
 * Builds each row of a collection list from an entry map holding product_id, reg_date and status.
 * A status of 0 shows the registration year and a short month/day; any other status shows a
 * "transferred" label and hides the day and image. The product name is read from the Couchbase
 * Lite document with the product_id key, in the language that TMarkApplication.chooseLang picks
 * for the locale. For status 0, the first base64 image is decoded in an AsyncTask; if there is
 * none, the result falls back to a placeholder drawable chosen by the product type.
 */
package com.cyreren.tmark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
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

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MyCollectionArrayAdapter extends ArrayAdapter<Map<String, Object>> {

	private static final int mResource = R.layout.list_item_my_collection;

	private static final int[] ITEM_BG = new int[] { R.drawable.item_bg01,
			R.drawable.item_bg02, R.drawable.item_bg03 };

	public MyCollectionArrayAdapter(Context context, List<Map<String, Object>> values) {
		super(context, mResource, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Map<String, Object> docMap = getItem(position);
		final String productId = (String) docMap.get("product_id");
		final String str_reg_date = (String) docMap.get("reg_date");
		// status must be stored as a Double; a missing value or another numeric type throws here.
		final Integer status = ((Double)docMap.get("status")).intValue();

		View rowView = inflater.inflate(R.layout.list_item_my_collection,
				parent, false);

		Random r = new Random();
		// Chosen again on every getView call, so a row's background can change when it is redrawn.
		int i = r.nextInt(ITEM_BG.length);

		LinearLayout itemView = (LinearLayout) rowView
				.findViewById(R.id.item_view);
		itemView.setBackground(getContext().getResources().getDrawable(
				ITEM_BG[i]));

		TextView txtProductDesc = (TextView) rowView
				.findViewById(R.id.txt_product_description);
		TextView txtRegYearView = (TextView) rowView
				.findViewById(R.id.txt_year_reg);
		TextView txtRegDayView = (TextView) rowView
				.findViewById(R.id.txt_day_reg);

		final ImageView imgProductView = (ImageView) rowView
				.findViewById(R.id.img_product);

		if(status == 0) {
			try {
				Date regDate = TMarkApplication.df.parse(str_reg_date);
				Calendar regCal = Calendar.getInstance();
				regCal.setTimeInMillis(regDate.getTime());
				txtRegYearView.setText(Integer.toString(regCal.get(Calendar.YEAR)));
				// Short month name in upper case plus the day, e.g. "MAR 7" in an English locale.
				String date = regCal.getDisplayName(Calendar.MONTH,Calendar.SHORT, getContext().getResources().getConfiguration().locale).toUpperCase() + " " + regCal.get(Calendar.DATE);

				// Locales whose string contains "zh" get 日 appended after the day number.
				if(TMarkApplication.getLocale().toString().contains("zh")){
					date = date.concat("日");
				}

				txtRegDayView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				txtRegYearView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				txtRegDayView.setText(date);
				txtRegDayView.setVisibility(View.VISIBLE);
			} catch (ParseException e) {
				Log.e("PSP", e.getMessage(), e);
			}
		}
		else {
			txtRegYearView.setText(getContext().getString(R.string.transferred));
			txtRegYearView.setGravity(Gravity.CENTER);
			txtRegYearView.setTextSize(16);
			txtRegYearView.setGravity(Gravity.CENTER);
			txtRegDayView.setTextSize(15);
			txtRegDayView.setVisibility(View.GONE);
			imgProductView.setVisibility(View.GONE);
			LinearLayout txtDateView = (LinearLayout) rowView
					.findViewById(R.id.txt_date_view);
			// Weight 1 lets the date column take the space that the hidden image and day views
			// leave free.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)txtDateView.getLayoutParams();
			params.weight = 1;
			txtDateView.setLayoutParams(params);
		}

		Database db = TMarkApplication.getDatabaseInstance();

		final Document product = db.getDocument(productId);

		Map<String, Object> map = product.getProperties();

		// A missing product_detail, product_desc or name throws here; the error is logged and the
		// name text stays as the layout set it.
		try {
		Locale locale = getContext().getResources().getConfiguration().locale;
		Map<String,Object> rsProduct = (Map<String,Object>)map.get("product_detail");
		List<Map<String, Object>> rsProductDesc = (List<Map<String, Object>>) rsProduct
				.get("product_desc");

		String name = (String)((Map<String, Object>) TMarkApplication.chooseLang(locale, rsProductDesc)).get("name");

			txtProductDesc.setText(name.toUpperCase());
		} catch (Exception e){
			Log.e("PSP", e.getMessage(), e);
		}

		if(status == 0) {
			// 4 selects the "others" placeholder; it stays 4 when product_detail or p_type_id is
			// missing, because the unboxing NullPointerException is swallowed.
			double p_type = 4;

			try {
				Map<String, Object> rsProduct = (Map<String,Object>)map.get("product_detail");
				p_type = (Double)rsProduct.get("p_type_id");
			} catch(NullPointerException e){
			}

			// Final copy so that the anonymous task can read the type.
			final double tp_type = p_type;

			try {
				new AsyncTask<Object, Void, Void>() {
					// Written by doInBackground on a worker thread and read by onPostExecute on
					// the UI thread.
					Bitmap bitmap;
					@SuppressWarnings("unchecked")
					protected Void doInBackground(Object... params) {

						if(product.getProperty("product_images") != null) {
							Map<String, Object> mproduct_images = (Map<String, Object>) product
									.getProperty("product_images");
							List<String> base64img = (List<String>) mproduct_images
									.get("p_image");
							// Only the first image is used; an empty list, or bytes that
							// BitmapFactory cannot decode, leave bitmap null and lead to the
							// placeholder.
							if (!base64img.isEmpty()) {
								byte[] decodedString = Base64.decode(base64img.get(0),
										Base64.DEFAULT);
								bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
										decodedString.length);
							}
						}
						return null;
					}

					protected void onPostExecute(Void param) {

						// fall back to a placeholder by product type
						if(bitmap == null) {
							// Types 1..4 map to ring, earring, pendant and others; any other type
							// leaves bitmap null, so the image view is set to no image.
							switch ((int)tp_type) {
								case 1:
									bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.myselection_ring);
									break;
								case 2:
									bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.myselection_earring);
									break;
								case 3:
									bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.myselection_pendant);
									break;
								case 4:
									bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.myselection_others);
									break;
							}
						}

						imgProductView.setImageBitmap(bitmap);
					}
				}.execute();
			} catch (Exception e) {
				Log.e("PSP", e.getMessage(), e);
			}
		}

		return rowView;
	}
}
