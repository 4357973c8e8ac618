/*
 * Lets the user build a dated event with a description, a note, an optional extra name field and
 * an optional photo, then sends it through TimeCapsuleEventService for the product id given in the
 * launching intent. onCreate marks the result as canceled and wires the views. The date and the
 * photo come back through onActivityResult from CustomDatePicker and ProductPhotoActivity. submit
 * checks the required text, turns the photo into PNG bytes and then Base64 text, and hands every
 * field to submitToServer. The observer registered in initView dismisses the shared progress
 * dialog and either finishes with RESULT_OK or shows an error alert.
 */
package com.cyreren.tmark;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.support.Base64;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.TimeCapsuleEventService;
import com.cyreren.tmark.widget.CustomDatePicker;
import com.cyreren.tmark.widget.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AddTimeCapsuleActivity extends AbstractFullscreenActivity {

	protected TextView tvEventDt;
	protected EditText etEventDesc, etEventNote;
	protected EditText etEventNameDiamond;

	protected ImageView ivImage;
	/**
	 * Decoded photo, null until ProductPhotoActivity returns one; submit reads it and onDestroy
	 * recycles it.
	 */
	protected Bitmap image;

	/**
	 * Shared by photo decoding, submission and the service observer; submit may replace it with a
	 * fresh instance, so later dismiss calls act on the newest one.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Taken from the "productId" extra and passed unchanged to the service.
	 */
	protected String product_id;
	protected TimeCapsuleEventService timeCapsuleEventService;

	protected Context getContext() {
		return this;
	}

	protected void initView() {
		// The service is built before the observer is added so that the callbacks from
		// addTimeCapsuleEvent in submitToServer reach this screen.
		timeCapsuleEventService = new TimeCapsuleEventService(getContext());

		timeCapsuleEventService
				.addAddTimeCapsuleEventObserver(new HttpObservable.HttpObserver() {
					@Override
					public void success(Object result) {
						// On success the caller gets RESULT_OK, which replaces the RESULT_CANCELED
						// set in onCreate.
						progressDialog.dismiss();
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void fail(Object result) {
						// On failure the screen stays open with its inputs kept, so the user can
						// submit again after the alert.
						progressDialog.dismiss();
						buildAlert(
								getString(R.string.err_txt_add_time_capsule),
								getString(R.string.back), AlertMessageActivity.LISTENER_CANCEL);
					}

					@Override
					public void complete() {
						super.complete();
					}
				});

		// event date
		tvEventDt = (TextView) findViewById(R.id.event_dt);
		// Defaults to today in the device time zone as yyyy-MM-dd, the form that submit extends
		// with a midnight time.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		tvEventDt.setText(sdf.format(cal.getTime()));
		tvEventDt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTimeCapsuleActivity.this, CustomDatePicker.class);
				intent.putExtra("fromTimeCapsule", true);
				// onActivityResult copies the returned "date" extra into tvEventDt.
				startActivityForResult(intent, CustomDatePicker.REQUEST_CODE);
			}
		});

		// event description
		etEventDesc = (EditText) findViewById(R.id.event_desc);
		etEventNote = (EditText) findViewById(R.id.event_note);
		etEventNameDiamond = (EditText) findViewById(R.id.event_name_diamond);

		ivImage = (ImageView) findViewById(R.id.event_image);

		etEventNote.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable etable) {
				// drop the last character once the note exceeds its max lines
				if (etEventNote.getLayout()!=null && etEventNote.getLayout().getLineCount() > etEventNote.getMaxLines())
				{
					etEventNote.getText().delete(etEventNote.getText().length()-1, etEventNote.getText().length());							
				}
			}
		});

		// Created here so that onPause and the observer callbacks never see a null dialog.
		progressDialog = new CustomProgressDialog(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_time_capsule);

		product_id = getIntent().getStringExtra("productId");
		// Leaving by back or cancel without a successful submit reports RESULT_CANCELED to the
		// caller.
		setResult(RESULT_CANCELED);
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes a dialog that may still be showing, so it is not left attached to a paused
		// window.
		progressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (image != null) {
			// Releases the bitmap's pixel memory once the screen is gone.
			image.recycle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The photo from takePhoto().
		if (requestCode == ProductPhotoActivity.REQUEST_PRODUCT_PHOTO) {
			if (resultCode == RESULT_OK) {
				// Decoding runs off the main thread; onPostExecute shows the bitmap and closes the
				// dialog.
				progressDialog.show();
				AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
					@Override
					protected Void doInBackground(Object... params) {
						// The "image" extra is a temporary file and is deleted after decoding;
						// otherwise the "sys_image" file is decoded and left in place.
						File imageFile = (File) data.getSerializableExtra("image");
						if (imageFile != null) {
							image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
							// clean temp image
							imageFile.delete();
						}
						else {
							File sysImageFile = (File) data.getSerializableExtra("sys_image");
							image = BitmapFactory.decodeFile(sysImageFile.getAbsolutePath());
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						ivImage.setImageBitmap(image);
						progressDialog.dismiss();
					}
				};
				task.execute();
			}
		} else if (requestCode == CustomDatePicker.REQUEST_CODE && resultCode == RESULT_OK) {
			// The returned text replaces the date shown; submit appends a time to it, so it must
			// keep the yyyy-MM-dd form.
			tvEventDt.setText(data.getStringExtra("date"));
		}
	}

	public void takePhoto(View view) {
		Intent intent = new Intent(this, ProductPhotoActivity.class);
		intent.putExtra("library", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, ProductPhotoActivity.REQUEST_PRODUCT_PHOTO);
	}

	public void submit(View view) {
		// The server gets a local date-time at midnight, for example yyyy-MM-ddT00:00:00.
		final String event_dt = tvEventDt.getText().toString()+"T00:00:00";
		final String event_desc = etEventDesc.getText().toString();
		final String event_note = etEventNote.getText().toString();
		final String event_name_diamond = etEventNameDiamond.getText().toString();
		// The extra name field is optional; the description and the note are both required.
		if (event_dt.equals("") || event_desc.equals("") || event_note.equals("")) {
			buildAlert(getString(R.string.error_input_empty),
					getString(R.string.back), AlertMessageActivity.LISTENER_CANCEL);
		} else {
			if (!progressDialog.isShowing()) {
				progressDialog = new CustomProgressDialog(this);
				progressDialog.show();
			}

			final String str_image;
			if (image != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				//check max size exceed
				if (image.getWidth() > TMarkApplication.MAX_IMAGE_SIZE || image.getHeight() > TMarkApplication.MAX_IMAGE_SIZE) {
					//calculate scale and resize image
					float scale;
					if (image.getWidth() > TMarkApplication.MAX_IMAGE_SIZE)
						scale = (TMarkApplication.MAX_IMAGE_SIZE)/ image.getWidth();
					else
						scale = (TMarkApplication.MAX_IMAGE_SIZE)/ image.getHeight();
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					// The scaled copy is compressed and then recycled, while the original stays in
					// image for any later submit.
					Bitmap croppedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					croppedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
					croppedImage.recycle();
				} else {
					// PNG is lossless, so the quality argument of 100 has no effect.
					image.compress(Bitmap.CompressFormat.PNG, 100, baos);
				}
				byte[] imageBytes = baos.toByteArray();
				// The photo travels as Base64 text; with no photo an empty string is sent instead.
				str_image = Base64.encodeBytes(imageBytes);
			} else {
				str_image = "";
			}

			submitToServer(product_id, event_dt, event_desc,
					event_note, event_name_diamond, str_image);
		}
	}

	/**
	 * The only call into the service; its outcome arrives later through the observer registered in
	 * initView.
	 */
	protected void submitToServer(String product_id, String event_dt,
			String event_desc, String event_note, String event_name_diamond,
			String str_image) {
		timeCapsuleEventService.addTimeCapsuleEvent(product_id, event_dt,
				event_desc, event_note, event_name_diamond, str_image);
	}

	public void cancel(View view) {
		// Back closes the screen with the RESULT_CANCELED set in onCreate.
		onBackPressed();
	}
}
