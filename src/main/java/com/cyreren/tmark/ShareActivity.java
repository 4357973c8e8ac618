/*
 * Lets the user choose whether to share the product photo or a PhotoShot, then launches the
 * matching screen and closes. The description, detail and time-capsule extras from the incoming
 * intent are forwarded to either target. A product without an image skips the choice and goes
 * straight to the PhotoShot screen.
 */
package com.cyreren.tmark;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

/**
 * 选择PhotoShot还是产品照片
 */
public class ShareActivity extends AbstractFullscreenActivity {
    /**
     * False means the product photo, which matches the radio button checked in onCreate.
     */
    private boolean photoShot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // A missing extra counts as having an image, so the choice screen is shown.
        boolean productHasImage = getIntent().getBooleanExtra("productHasImage", true);
        if (!productHasImage) {
            startActivityForResult(CreateIntentPhotoShot(), ProductPhotoActivity.REQUEST_SHARE_PHOTO);
            // finish() does not return, so the radio setup below still runs for a closing
            // activity.
            finish();
        }
        RadioButton r = (RadioButton) findViewById(R.id.radio_product_photo);
        r.setChecked(true);
    }

    /**
     * The clicked view is cast to RadioButton, so only radio buttons may call this. An unknown id
     * falls back to the product photo.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
        case R.id.radio_product_photo:
            if (checked)
                photoShot = false;
            break;
        case R.id.radio_photoshot:
            if (checked)
                photoShot = true;
            break;
        default:
            photoShot = false;
            ;
        }
    }

    /**
     * Builds the PhotoShot intent for ProductPhotoActivity. The request code is also sent as an
     * extra, and SHOW_BACK is false.
     */
    private Intent CreateIntentPhotoShot() {
        Intent inIntent = getIntent();
        Intent photoShotIntent = new Intent(ShareActivity.this, ProductPhotoActivity.class);
        photoShotIntent.putExtra("diamondDesc", inIntent.getSerializableExtra("diamondDesc"));
        photoShotIntent.putExtra("diamondDetail", inIntent.getSerializableExtra("diamondDetail"));
        photoShotIntent.putExtra("timecapsule", inIntent.getSerializableExtra("timecapsule"));
        photoShotIntent.putExtra("requestCode", ProductPhotoActivity.REQUEST_SHARE_PHOTO);
        photoShotIntent.putExtra("SHOW_BACK", false);
        return photoShotIntent;
    }

    /**
     * The product-photo path also forwards "productID" and sets RESULT_CHOOSER before finishing.
     * The PhotoShot path sends no product id.
     */
    public void next(View view) {
        Intent inIntent = getIntent();
        if (photoShot == false) {
            // Tells the caller the product photo path was taken before this screen closes.
            setResult(ProductInfoActivity.RESULT_CHOOSER);
            Intent previewSharePhotoIntent = new Intent(ShareActivity.this, ShareImageAppendService.class);
            previewSharePhotoIntent.putExtra("diamondDesc", inIntent.getSerializableExtra("diamondDesc"));
            previewSharePhotoIntent.putExtra("diamondDetail", inIntent.getSerializableExtra("diamondDetail"));
            previewSharePhotoIntent.putExtra("timecapsule", inIntent.getSerializableExtra("timecapsule"));
            previewSharePhotoIntent.putExtra("productID", inIntent.getSerializableExtra("productID"));
            previewSharePhotoIntent.putExtra("requestCode", ProductPhotoActivity.REQUEST_SHARE_PHOTO);
            startActivityForResult(previewSharePhotoIntent, ProductPhotoActivity.REQUEST_SHARE_PHOTO);
            finish();
        } else if (photoShot == true) {
            startActivityForResult(CreateIntentPhotoShot(), ProductPhotoActivity.REQUEST_SHARE_PHOTO);
            finish();
        }
    }

}
