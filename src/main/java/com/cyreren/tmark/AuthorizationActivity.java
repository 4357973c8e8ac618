/*
 * Shows a server-issued auth token as a QR code, then polls the member's collection while the
 * token is valid, watching for a newly registered product. When one appears it fetches the
 * product's detail, then its image, then its diamond, and finally opens ProductInfoActivity.
 * Control moves through chained observer callbacks: token request, countdown timer, collection
 * poll, detail, image (on success or failure), diamond. The shared flags loading, codeCreated and
 * continueCheckingForProducts keep polls from overlapping, stop the token being requested twice
 * and halt polling once a product is found or the user leaves.
 */
package com.cyreren.tmark;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreren.tmark.service.AuthorizeMemberAddCollectionService;
import com.cyreren.tmark.service.DiamondService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthorizationActivity extends AbstractFullscreenActivity {

	private int status;
	private String auth_token;
	private int expires_in;
	private ImageView qrcode;
	private final int WHITE = 0xFFFFFFFF;
	private final int BLACK = 0xFF000000;
	private final int WIDTH = 600;
	private String product_id;
	private String reg_date;
	/**
	 * Holds -1 until the first poll returns. After that it is the newest registration time, in ms,
	 * from that first poll, and it serves as the baseline a new product must differ from.
	 */
	private long stored_newest;
	protected Map<String, Object> product;
	private ProgressDialog progressDialog;
	private AuthorizeMemberAddCollectionService authService;
	/**
	 * The countdown's remaining ms when the latest poll started; the collection observer uses it
	 * as the window a product's registration time must fall within.
	 */
	private long tigger_time;
	private ProductService productService;
	private DiamondService diamondService;
	/**
	 * Cleared once a new product is detected or on back; the timer then cancels itself on its next
	 * tick and starts no more polls.
	 */
	private boolean continueCheckingForProducts;

	private Calendar qrcodeCreationTime;
	private TextView txt_countdown;
	private boolean cancel = false;
	private boolean loading = false;
	/**
	 * Set in onResume when the token is requested, so a later resume does not request another one;
	 * cleared when a product is detected.
	 */
	private boolean codeCreated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization);
		stored_newest = -1;
		progressDialog = new CustomProgressDialog(this);
		qrcode = (ImageView) findViewById(R.id.qr_code);
		txt_countdown = (TextView)findViewById(R.id.txt_countdown);
		continueCheckingForProducts = true;
		
		authService = new AuthorizeMemberAddCollectionService(this);
		authService.addRequestTokenObserver(new HttpObservable.HttpObserver() {
			@Override
			public void success(Object result) {
				try {
					
					Log.d("Authorize", "New qr code generated1");
					qrcodeCreationTime = Calendar.getInstance();
					JSONObject _result = (JSONObject) new JSONTokener(
							(String) result).nextValue();

					auth_token = (String) _result.get("auth_token");
					// Read as seconds. A non-Integer value throws ClassCastException, which the
					// catch below swallows, so no QR code or timer appears.
					expires_in = (Integer) _result.get("expires_in");

					Bitmap bitmap = encodeAsBitmap(auth_token);
					qrcode.setImageBitmap(bitmap);

					// Ticks once per second over the token lifetime; for example, expires_in 120
					// gives a 120000 ms countdown.
					new CountDownTimer(expires_in * 1000, 1000) {
						public void onTick(long millisUntilFinished) {
							if(cancel || !continueCheckingForProducts){
								Log.d("Authorize", "Cancel checking for products");
								cancel();
							}
							
							txt_countdown.setText(getString(R.string.txt_authorize_be4_countdown)+" "+millisUntilFinished / 1000+" "+getString(R.string.txt_authorize_after_countdown));
							// Polls when the whole seconds left is a multiple of 5: 115400 ms
							// gives 115, so it polls, while 114400 gives 114, so it does not.
							// While a poll is still in flight, loading skips that tick.
							if (millisUntilFinished / 1000 % 5 == 0
									&& !loading && continueCheckingForProducts) {
								loading = true;
								tigger_time = millisUntilFinished;
								productService.getMyCollectionProducts();
							}
						}

						public void onFinish() {
							// When the token expires the screen closes through the same path as
							// the back key.
							onBackPressed();
						}
					}.start();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void fail(Object result) {
				buildAlert4Result(
						getString(R.string.err_gen_qrcode_fail),
						null, "setListener");
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});

		productService = new ProductService(this);

		productService.addGetMyCollectionObserver(new HttpObservable.HttpObserver() {
			@SuppressWarnings("unchecked")
			@Override
			public void success(Object result) {
				// store newest product register date
				Calendar time = Calendar.getInstance();
				try {
					List<Map<String, Object>> values = (List<Map<String, Object>>) result;
					// Stays 0 for an empty list, so product_id and reg_date keep their earlier
					// values.
					long newest = 0;
					for (Map<String, Object> data : values) {
						// A missing or unparseable reg_date throws into the catch below, which
						// skips detection for this poll; loading is still reset afterwards.
						time.setTime(TMarkApplication.df.parse(((String) data
								.get("reg_date"))));
						if (time.getTimeInMillis() > newest) {
							newest = time.getTimeInMillis();
							product_id = (String) data.get("product_id");
							reg_date = (String) data.get("reg_date");
						}
					}
					// The first result sets the baseline, so products already in the collection
					// are never treated as new.
					if (stored_newest == -1) {
						Log.d("Authorize", "Updating stored time");
						//first load
						stored_newest = newest;
					}
					Log.d("Authorize", "stored: "+stored_newest+" newest: "+newest);
					// A product counts as new only if it was registered no more than tigger_time
					// ms ago, differs from the baseline, the code is still active and checking is
					// on. For example, with tigger_time 90000 a product registered 30 s ago
					// passes, since 30000 <= 90000.
					if (Calendar.getInstance().getTimeInMillis() - newest <= tigger_time
							&& codeCreated && stored_newest != newest && continueCheckingForProducts) {
						Log.d("Authorize", "Creating new product");
						//stop checking products
						continueCheckingForProducts = false;
						codeCreated = false;
						//call product detail to create product
						productService.getProductDetail(product_id);
						
						// This map is what ProductInfoActivity receives once the detail, image and
						// diamond calls finish.
						product = new HashMap<String, Object>();
						product.put("product_id", product_id);
						product.put("reg_date", reg_date);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reset on every outcome so the next eligible tick can poll again.
				loading = false;
			}

			@Override
			public void fail(Object result) {
				loading = false;
			}

		});

		productService.addProductDetailObserver(new HttpObservable.HttpObserver() {
			@Override
			public void success(Object result) {
				// call product image
				productService.getProductImage((String) result);
			}

			@Override
			public void fail(Object result) {
				buildAlert(getString(R.string.error_internet_access), getString(R.string.back), "listenerMenuNetwork");
			}
		});

		productService.addProductImageObserver(new HttpObservable.HttpObserver() {
			@Override
			public void fail(Object result) {
				Log.d("CALLS", "product image failed: getting product diamond");
				// Image failure does not stop the chain; the diamond is requested either way,
				// using the result string.
				diamondService.getProductDiamond((String) result);
			}

			@Override
			public void success(Object result) {
				Log.d("CALLS", "product image success: getting product diamond");
				diamondService.getProductDiamond((String) result);
			}
		});

		diamondService = new DiamondService(this);
		diamondService.addProductDiamondObserver(new HttpObservable.HttpObserver() {
			@Override
			public void success(Object result) {
				// Sets the mycollection-loadfrommenu flag before opening the product screen.
				SharedPreferences sharedPref = TMarkApplication.getContext()
						.getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor2 = sharedPref.edit();
				editor2.putBoolean("mycollection-loadfrommenu", true);
				editor2.commit();
				Intent intent = new Intent(AuthorizationActivity.this,
						ProductInfoActivity.class);

				// CLEAR_TOP|SINGLE_TOP reuses an existing ProductInfoActivity in the task, and
				// finish() removes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("product", (Serializable) product);
				intent.putExtra("type",
						getString(R.string.id_my_collection));

				AuthorizationActivity.this.startActivity(intent);
				AuthorizationActivity.this.finish();
			}

			@Override
			public void fail(Object result) {
				buildAlert(getString(R.string.error_internet_access), getString(R.string.back), "listenerMenuNetwork");
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!codeCreated){
			//get auth token from server
			authService.requestAuthTokenFromAPI();
			codeCreated = true;
			progressDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling an alert closes this screen.
		if (requestCode == AlertMessageActivity.ALERT_REQUEST_CODE
				&& resultCode == RESULT_CANCELED) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Besides closing, this stops a running timer on its next tick and blocks any new poll.
		continueCheckingForProducts = false;
		this.finish();
	}

	/**
	 * Encodes the text as a WIDTH x WIDTH QR matrix and maps each set module to BLACK and every
	 * other one to WHITE in an ARGB_8888 bitmap. It returns null on IllegalArgumentException,
	 * which leaves the image view empty.
	 */
	private Bitmap encodeAsBitmap(String str) throws WriterException {
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
					WIDTH, WIDTH, null);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Row-major layout: pixel (x, y) sits at y * w + x, which matches the stride w given
			// to setPixels.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
