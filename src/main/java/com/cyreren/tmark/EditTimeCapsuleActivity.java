/*
 * Reuses the add screen's form. initView first lets the parent build the views, then registers an
 * observer for the edit request, then fills the fields from the locally stored capsule list.
 * submitToServer is overridden, so the form's values go out as an edit of the remembered
 * capsuleEventId and not as a new event. Success returns RESULT_OK and closes the screen; failure
 * keeps the screen open with an alert.
 */
package com.cyreren.tmark;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cyreren.tmark.service.HttpObservable;

import java.util.List;
import java.util.Map;

/**
 * The add form, filled from the cached time capsule "capsule_event_id" of the product "productId";
 * submit sends the change with editTimeCapsuleEvent. It returns RESULT_OK only after the server
 * accepts the change.
 */
public class EditTimeCapsuleActivity extends AddTimeCapsuleActivity {

	private int capsuleEventId;

	@Override
	protected void initView() {
		super.initView();
		timeCapsuleEventService.addEditTimeCapsuleEventObserver(new HttpObservable.HttpObserver() {
			@Override
			public void success(Object result) {
				progressDialog.dismiss();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void fail(Object result) {
				progressDialog.dismiss();
				buildAlert(getString(R.string.err_txt_add_time_capsule),
						getString(R.string.back), AlertMessageActivity.LISTENER_CANCEL);
			}
		});

		// Without the extra the id is 0, and then the form is filled only if a stored capsule has
		// id 0.
		capsuleEventId = getIntent().getIntExtra("capsule_event_id", 0);
		List<Map<String, Object>> capsules = timeCapsuleEventService.getTimeCapsuleEventsDb(product_id);
		// With no stored list, the form keeps whatever the parent's initView put in it.
		if (capsules == null) {
			return;
		}
		for (Map<String, Object> capsule : capsules) {
			// The id may be stored as any Number type, so it is compared through intValue; an
			// entry without an id is skipped.
			if (capsule.get("capsule_event_id") != null
					&& ((Number) capsule.get("capsule_event_id")).intValue() == capsuleEventId) {
				String eventDt = (String) capsule.get("event_dt");
				// Keeps the first ten characters; a shorter or missing value leaves the date field
				// unchanged.
				if (eventDt != null && eventDt.length() >= 10) {
					tvEventDt.setText(eventDt.substring(0, 10));
				}
				etEventDesc.setText((String) capsule.get("event_decs"));
				etEventNote.setText((String) capsule.get("event_note"));
				etEventNameDiamond.setText((String) capsule.get("event_name_diamond"));
				String encodedImage = (String) capsule.get("image");
				if (encodedImage != null && !encodedImage.isEmpty()) {
					// The picture is stored as Base64 text; decoding it sets the inherited image
					// field as well as the view.
					byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
					image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					ivImage.setImageBitmap(image);
				}
				// Stops at the first capsule whose id matches.
				break;
			}
		}
	}

	@Override
	protected void submitToServer(String product_id, String event_dt,
			String event_desc, String event_note, String event_name_diamond,
			String str_image) {
		timeCapsuleEventService.editTimeCapsuleEvent(product_id, capsuleEventId, event_dt,
				event_desc, event_note, event_name_diamond, str_image);
	}
}
