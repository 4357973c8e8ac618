/*
 * Reads a product tag over NFC and submits its UID and page content, together with the auth token
 * passed in the launching intent, to add the product to the member's collection. When the window
 * gains focus it enables foreground dispatch and sets the NFC settings button's state. onNewIntent
 * then reads the tag and calls the service, and the service observer maps the server's error text
 * to alerts. The static isRead flag lets only one tag be submitted until focus is regained.
 */
package com.cyreren.tmark;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyreren.tmark.service.AuthorizeMemberAddCollectionService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;

public class AuthorizeMemberAddCollectionActivity extends AbstractFullscreenActivity {

	private AuthorizeMemberAddCollectionService authService;
	private String auth_token;
	private ProgressDialog progressDialog;
	NfcAdapter mAdapter;
	PendingIntent mPendingIntent;
	IntentFilter[] intentFiltersArray;
	String[][] techListsArray;
	/**
	 * Static, so the flag is shared across instances. It is set once a tag has been submitted and
	 * reset when the window regains focus.
	 */
	public static Boolean isRead;
	public static final int RESULT_NO_NFC = 2;
	private Button btn_nfc;
	private TextView nfc_statement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product_nfc);

		isRead = false;
		progressDialog = new CustomProgressDialog(this);

		nfc_statement = (TextView)findViewById(R.id.nfc_statement);
		nfc_statement.setText(getString(R.string.msg_txt_paired));
		
		btn_nfc = (Button) findViewById(R.id.btn_nfc_toggle);

		Intent i = this.getIntent();

		// Kept so it can be sent with the tag and passed along on the restart intent.
		auth_token = i.getStringExtra("auth_token");

		authService = new AuthorizeMemberAddCollectionService(this);
		authService.addAddProductObserver(new HttpObservable.HttpObserver() {
			@Override
			public void success(Object result) {

				Gson gson = new Gson();
				String json = gson.toJson(result);

				Log.d("test", json);

				buildAlert(getString(R.string.msg_txt_added),
						getString(R.string.back), "back2menu");

			}

			@Override
			public void fail(Object result) {
				// A null result makes contains throw NullPointerException, which is caught below
				// and shown as an internet error.
				String str_result = (String) result;
				progressDialog.dismiss();
				try {

					// Matching is by substring in this order, so the first key found wins; the
					// codes in parentheses tell the alerts apart.
					if (str_result
							.contains(getString(R.string.err_key_nfc))) {
						String msg = getString(R.string.err_txt_nfc)
								+ " (6)";
						buildAlert(msg, getString(R.string.back),
								"setIsRead2false");
					} else if (str_result
							.contains(getString(R.string.err_key_invalid_auth_token))) {
						String msg = getString(R.string.err_txt_invalid_auth_token);
						buildAlert(msg, getString(R.string.back),
								"back2menu");
					} else if (str_result
							.contains(getString(R.string.err_key_invalid_auth_same_user))) {
						String msg = getString(R.string.err_txt_invalid_auth_same_user);
						buildAlert(msg, getString(R.string.back),
								"back2menu");
					} else if (str_result
							.contains(getString(R.string.err_key_registered_product))) {
						String msg = getString(R.string.err_txt_registered_product)
								+ " (3)";
						buildAlert(msg, getString(R.string.back),
								"back2menu");
					} else {
						String msg = getString(R.string.err_txt_add_product)
								+ " (1)";
						buildAlert(msg, getString(R.string.back),
								"back2menu");
					}

				} catch (NullPointerException npe) {
					// no internet
					buildAlert(
							getString(R.string.error_internet_access),
							getString(R.string.back),
							"listenerMenuNetwork");
				}
			}

			@Override
			public void complete() {
				super.complete();
				progressDialog.dismiss();
			}

		});

		// SINGLE_TOP delivers scanned tags to onNewIntent of this instance instead of starting a
		// new one.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFiltersArray = new IntentFilter[] { ndef, };

		techListsArray = new String[][] { new String[] { MifareUltralight.class
				.getName() } };
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Used only if enabling dispatch throws IllegalStateException; it restarts this screen
		// with the token.
		final Intent intent = new Intent(this, AuthorizeMemberAddCollectionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("auth_token", auth_token);
		if (hasFocus) {
			isRead = false;
			// Foreground dispatch is enabled on the UI thread; the adapter state is read off it, so
			// button changes are posted back with runOnUiThread.
			mAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
			if (mAdapter != null) {
				try {
					mAdapter.enableForegroundDispatch(AuthorizeMemberAddCollectionActivity.this, mPendingIntent, intentFiltersArray, techListsArray);
				} catch (IllegalStateException e) {
					Log.d("ERROR", e.toString());
					startActivity(intent);
				}
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The button is active when there is no adapter or NFC is off, so the user can
					// open settings; otherwise it is dimmed and inert.
					if (mAdapter == null || !mAdapter.isEnabled()) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								btn_nfc.setAlpha(1);
								btn_nfc.setClickable(true);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								btn_nfc.setAlpha((float) 0.5);
								btn_nfc.setClickable(false);
							}
						});
					}
				}

			}).start();

		}
	}

	public void onNewIntent(Intent intent) {
		intent.getAction();
		Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Uppercase hex of the tag UID. Any NFC tag reaches this line, even one that is not
		// Ultralight.
		String tagId = bin2hex(myTag.getId());
		String tagStr = null;
		MifareUltralight ultralight = MifareUltralight.get(myTag);
		StringBuffer content = new StringBuffer();
		try {
			// If a tag was already submitted, or this tag is not Ultralight, nothing is read; the
			// finally block still runs.
			if (!isRead && ultralight != null) {
				ultralight.connect();
				// readPages returns four 4-byte pages, so i = 0..2 reads pages 4, 8 and 12, giving
				// 48 bytes, or 48 ASCII characters.
				for (int i = 0; i < 3; i++) {
					byte[] payload = ultralight.readPages(4 + 4 * i);
					content.append(new String(payload, Charset
							.forName("US-ASCII")));
				}
				tagStr = content.toString();
				// Drops the first four characters of the 48 read.
				tagStr = tagStr.substring(4);
				// Set before the request so that repeated taps during it are ignored.
				isRead = true;
				progressDialog.show();
				authService.addMyCollectionProductNFC(tagId, tagStr, auth_token);
			}

		} catch (IOException e) {
			Log.e("PSP", "IOException while writing MifareUltralight message...",
					e);
		} finally {
			if (ultralight != null) {
				try {
					ultralight.close();
				} catch (IOException e) {
					Log.e("PSP", "Error closing tag...", e);
				}
			}
		}
	}

	static String bin2hex(byte[] data) {
		// BigInteger with signum 1 reads the bytes as unsigned, and the width keeps two digits per
		// byte including leading zeros; for example, {0x04, 0xA1} gives "04A1".
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1,
				data));
	}

	public void settingNFC(View view) {
		Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the enable on focus gain, so dispatch is active only while this screen is in
		// front.
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(this);
	}

}
