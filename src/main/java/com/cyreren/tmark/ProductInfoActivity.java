/*
 * Shows one product's picture, name, code and diamonds in one of two modes picked by the "type"
 * intent extra: a my-selection product read from a per-member local database document, or a
 * my-collection product read from a document keyed by the product id. onCreate builds the layout,
 * the bottom button bar and the diamond buttons. It then writes a watermarked PNG of the product
 * picture to a cache file on a background thread, and share() attaches that file. In collection
 * mode the bar is rebuilt by the time-capsule observer once events arrive from the service or, on
 * failure, from the local store. onActivityResult ties the child screens back in: new photos,
 * capsule edits, diamond history visits, share choices and delete confirmations.
 */
package com.cyreren.tmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.NotificationSendService;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.service.TimeCapsuleEventService;
import com.cyreren.tmark.widget.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductInfoActivity extends AbstractFullscreenActivity {

    /**
     * Request codes and result codes are compared against different parameters, so SHARE_REQUEST
     * and RESULT_DELETED can both be 2, and RESULT_CHOOSER and ADD_TIME_CAPSULE_REQUEST can both
     * be 3, without clashing.
     */
    public static final int SHARE_REQUEST = 2;
    public static final int RESULT_DELETED = 2;
    public static final int RESULT_CHOOSER = 3;
    public static final int ADD_TIME_CAPSULE_REQUEST = 3;
    public static final int EDIT_TIME_CAPSULE_REQUEST = 4;
    public static final int DIAMOND_HISTORY_REQUEST = 5;

    private ImageButton fControlCamera;

    private ImageView productImg;
    /**
     * Capsule events for this product; only element 0 is read, its "status" choosing the bar
     * buttons and its "capsule_event_id" being handed to the edit screen.
     */
    private List<Map<String, Object>> timeCapsules = null;
    /**
     * Holds "MySelectionProductDetail" in selection mode and "product_detail" in collection mode;
     * both are read for "product_desc" and "p_type_id".
     */
    private Map productDetailMap = null;
    /**
     * Set only in selection mode, where it supplies "shop_info" for the address, the phone and the
     * map screen.
     */
    private Map productInfoMap = null;
    /**
     * Raised after a capsule is added or edited, so the next successful event load opens the first
     * diamond's history by itself; pageNumber is set to -1 at the same time and reset to 0 after
     * that click.
     */
    private boolean showDiamond = false;
    private int pageNumber = 0;
    /**
     * Watermarked share copy; it stays null until writeShareCopy has finished writing, which
     * share() relies on, and it is deleted in onDestroy.
     */
    private File productImgTemp;

    private ProductService productService;
    private TimeCapsuleEventService timeCapsuleEventService;

    private CustomProgressDialog progressDialog;
    private String type;
    private String productId;
    private int productType;
    /**
     * Set only in collection mode, true when the product document has images; in selection mode it
     * keeps its default false when passed to the diamond screens.
     */
    private boolean productHasImage;

    private TextView productName;
    private TextView productCode;

    private TextView shopLocation;
    private TextView shopPhoneNum;
    private String pName;
    private String sPhoneNum;

    private ImageView ico_shop_loc;

    private ImageButton fControlBack, fControlDel, fControlShare, fControlEdit, fControlAddMoments;
    /**
     * The collection product's "others_diamond" list; an empty list hides otherBtn, and
     * openOtherDiamond ignores a null or empty one.
     */
    private List<Map<String, Object>> otherDiamondList;
    private Button otherBtn;

    private LinearLayout diamondLayout;
    private LinearLayout controlLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports cancelled unless a later step overrides it; only the remove observer sets
        // RESULT_DELETED, so leaving by back, or by the selection-mode delete path, returns
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        // A full "product" map extra takes priority; otherwise the plain "product_id" string extra
        // is used.
        Map<String, Object> product = (Map<String, Object>) getIntent().getSerializableExtra("product");
        if (product != null) {
            productId = (String) product.get("product_id");
        } else {
            productId = getIntent().getStringExtra("product_id");
        }

        // type must be present: it is compared with equals here and again before the try block, so
        // a missing extra throws outside any catch.
        type = getIntent().getStringExtra("type");

        progressDialog = new CustomProgressDialog(this);

        // Each mode inflates its own layout, and every findViewById below resolves against the
        // layout chosen here.
        if (type.equals(getString(R.string.id_my_selection))) {
            setContentView(R.layout.activity_product_info);

            shopLocation = (TextView) findViewById(R.id.shop_loc);
            shopPhoneNum = (TextView) findViewById(R.id.shop_phone_num);
            ico_shop_loc = (ImageView) findViewById(R.id.ico_shop_loc);

            fControlCamera = (ImageButton) findViewById(R.id.fControl_camera);
            fControlCamera.setVisibility(View.VISIBLE);
            otherBtn = (Button) findViewById(R.id.other_button);
            otherBtn.setVisibility(View.GONE);
        } else if (type.equals(getString(R.string.id_my_collection))) {
            setContentView(R.layout.activity_mc_product_info);

            timeCapsuleEventService = new TimeCapsuleEventService(this);
            // success and fail rebuild the bar in the same way: back plus one other button under a
            // weight sum of 2, so each takes half the width.
            timeCapsuleEventService.addGetTimeCapsuleEventObserver(new HttpObservable.HttpObserver() {
                @Override
                public void success(Object results) {
                    timeCapsules = (List<Map<String, Object>>) results;


                    // removeAllViews comes first because the buttons may already sit in this
                    // layout, and adding a view that still has a parent throws
                    // IllegalStateException.
                    controlLayout.removeAllViews();
                    controlLayout.setWeightSum(2);

                    controlLayout.addView(fControlBack);

                    // status goes through toString and Double.valueOf, so a stored 1.0 reads as
                    // "1.0" and equals 1. Any other status gets a working edit button, status 1
                    // gets a greyed, unclickable one, and no events gets the add-moments button.
                    if (timeCapsules != null && timeCapsules.size() > 0 && Double.valueOf(timeCapsules.get(0).get("status").toString()) != 1) {
                        controlLayout.addView(fControlEdit);

                        fControlEdit.setVisibility(View.VISIBLE);
                        fControlEdit.setScaleType(ImageView.ScaleType.FIT_END);
                    } else if (timeCapsules != null && !timeCapsules.isEmpty() && Double.valueOf(timeCapsules.get(0).get("status").toString()) == 1) {
                        controlLayout.addView(fControlEdit);

                        fControlEdit.setVisibility(View.VISIBLE);
                        fControlEdit.setScaleType(ImageView.ScaleType.FIT_END);

                        // Greyed Out Edit button
                        fControlEdit.setClickable(false);
                        fControlEdit.setAlpha(0.5f);
                    } else {
                        controlLayout.addView(fControlAddMoments);

                        fControlAddMoments.setVisibility(View.VISIBLE);
                        fControlAddMoments.setScaleType(ImageView.ScaleType.FIT_END);
                    }

                    // The click comes before pageNumber is reset, so the history screen it opens
                    // receives defaultPage -1; child 0 is a diamond button because collection
                    // buttons are inserted at index 0.
                    if (showDiamond) {
                        diamondLayout.getChildAt(0).performClick();
                        showDiamond = false;
                        pageNumber = 0;
                    }
                }

                @Override
                public void fail(Object error) {
                    // If fail in download, will retrieve from db if available.
                    timeCapsules = timeCapsuleEventService.getTimeCapsuleEventsDb(productId);
                    // Falling back to stored events cancels any pending automatic opening of the
                    // diamond history.
                    showDiamond = false;
                    pageNumber = 0;


                    controlLayout.removeAllViews();
                    controlLayout.setWeightSum(2);

                    controlLayout.addView(fControlBack);

                    if (timeCapsules != null && timeCapsules.isEmpty() == false && Double.valueOf(timeCapsules.get(0).get("status").toString()) != 1) {
                        controlLayout.addView(fControlEdit);

                        fControlEdit.setVisibility(View.VISIBLE);
                        fControlEdit.setScaleType(ImageView.ScaleType.FIT_END);
                    } else if (timeCapsules != null && !timeCapsules.isEmpty() && Double.valueOf(timeCapsules.get(0).get("status").toString()) == 1) {
                        controlLayout.addView(fControlEdit);

                        fControlEdit.setVisibility(View.VISIBLE);
                        fControlEdit.setScaleType(ImageView.ScaleType.FIT_END);

                        // Greyed Out Edit button
                        fControlEdit.setClickable(false);
                        fControlEdit.setAlpha(0.5f);
                    } else {
                        controlLayout.addView(fControlAddMoments);

                        fControlAddMoments.setVisibility(View.VISIBLE);
                        fControlAddMoments.setScaleType(ImageView.ScaleType.FIT_END);
                    }
                }

                @Override
                public void complete() {
                    super.complete();
                    // Closes the dialog shown just before getTimeCapsuleEvents is called.
                    progressDialog.dismiss();
                }
            });

            otherBtn = (Button) findViewById(R.id.other_button);

            // These two buttons are looked up only in collection mode; the observer adds whichever
            // one the events call for.
            fControlAddMoments = (ImageButton) findViewById(R.id.fControl_addMoments);
            fControlEdit = (ImageButton) findViewById(R.id.fControl_edit);

            // Kept invisible until the observer finds the product has no capsule events.
            fControlAddMoments.setVisibility(View.INVISIBLE);

            // The dialog stays up until the capsule observer's complete dismisses it.
            progressDialog.show();
            timeCapsuleEventService.getTimeCapsuleEvents(productId);
        }

        productService = new ProductService(this);
        // The image observer only dismisses the progress dialog; success and failure do nothing
        // else here.
        productService.addProductImageObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object results) {
            }

            @Override
            public void fail(Object error) {

            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });
        // A confirmed collection delete ends here: the screen reports RESULT_DELETED to its caller
        // and closes.
        productService.addRemoveProductObservable(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object results) {
                setResult(RESULT_DELETED);
                finish();
            }

            @Override
            public void fail(Object error) {

            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });

        controlLayout = (LinearLayout) findViewById(R.id.layout_control);

        fControlBack = (ImageButton) findViewById(R.id.fControl_back);
        fControlDel = (ImageButton) findViewById(R.id.fControl_del);
        fControlShare = (ImageButton) findViewById(R.id.fControl_share);
        fControlShare.setScaleType(ImageView.ScaleType.FIT_END);

        fControlShare.setVisibility(View.VISIBLE);

        productName = (TextView) findViewById(R.id.product_name);
        productCode = (TextView) findViewById(R.id.product_code);
        // Shows the id without its first two characters, e.g. "AB1234" becomes "1234"; an id
        // shorter than two characters throws before the try block.
        productCode.setText(productId.substring(2));
        productImg = (ImageView) findViewById(R.id.img_product);
        Integer pType = 0;

        // Any exception below is logged and the rest of the setup is skipped, leaving the screen
        // partly filled.
        try {
            Map<String, Object> diamondInfoMap = null;
            List<Map<String, Object>> diamondDetails = null;
            byte[] imagedata = null;

            // Selection mode shows four buttons, back, camera, delete and share, each taking a
            // quarter of the bar.
            if (type.equals(getString(R.string.id_my_selection))) {
                controlLayout.setWeightSum(4);

                controlLayout.removeAllViews();
                controlLayout.addView(fControlBack);
                controlLayout.addView(fControlCamera);
                controlLayout.addView(fControlDel);
                controlLayout.addView(fControlShare);

                fControlDel.setVisibility(View.VISIBLE);
                fControlShare.setVisibility(View.VISIBLE);
                fControlShare.setEnabled(true);
                fControlCamera.setVisibility(View.VISIBLE);
                fControlBack.setVisibility(View.VISIBLE);
                fControlBack.setScaleType(ImageView.ScaleType.FIT_START);
                fControlShare.setScaleType(ImageView.ScaleType.FIT_END);
                fControlDel.setScaleType(ImageView.ScaleType.CENTER);
                fControlCamera.setScaleType(ImageView.ScaleType.CENTER);

                SharedPreferences sharedPref = getSharedPreferences(this.getString(R.string.preference_name), Context.MODE_PRIVATE);
                // An absent member id falls back to an empty string, so the document key then ends
                // with a bare dash.
                String member_id = sharedPref.getString(getString(R.string.key_member_id), "");

                Document myselection;
                // The key is the selection prefix string, the product id, a dash and the member
                // id, so product "P1" for member "42" gives the prefix followed by "P1-42".
                myselection = TMarkApplication.getDatabaseInstance().getDocument(getString(R.string.id_my_selection_product_prefix) + productId + "-" + member_id);

                productDetailMap = (Map) myselection.getProperty("MySelectionProductDetail");
                productInfoMap = (Map) myselection.getProperty("MySelectionProductInfo");
                diamondDetails = (List<Map<String, Object>>) productDetailMap.get("diamonds");

                String base64image = (String) myselection.getProperty("PhotoImage");
                // The type id is read as a Double, e.g. 2.0, and intValue turns it into 2 for the
                // switch below.
                pType = ((Double) productDetailMap.get("p_type_id")).intValue();
                productType = pType;

                // A stored photo is Base64-decoded and drawn after the mode branches. Without one,
                // a placeholder is picked by type (1 ring, 2 earring, 3 pendant, anything else
                // others) and sharing is turned off, since there is no photo to share.
                if (base64image != null) {
                    imagedata = Base64.decode(base64image, Base64.DEFAULT);
                } else {
                    Integer prod_type_id = (pType);

                    switch (prod_type_id) {
                        case 1:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_ring));
                            break;
                        case 2:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_earring));
                            break;
                        case 3:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_pendant));
                            break;
                        default:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_others));
                            break;
                    }

                    // Disable share button
                    fControlShare.setAlpha(0.5f);
                    fControlShare.setEnabled(false);
                }
            } else {
                // This weight sum of 3 holds only until the capsule observer rebuilds the bar with
                // a sum of 2.
                controlLayout.setWeightSum(3);

                fControlShare.setScaleType(ImageView.ScaleType.FIT_END);

                Document productDoc = TMarkApplication.getDatabaseInstance().getDocument(productId);
                productDetailMap = (Map<String, Object>) productDoc.getProperty("product_detail");
                diamondInfoMap = (Map<String, Object>) productDetailMap.get("diamond_info");
                diamondDetails = (List<Map<String, Object>>) productDoc.getProperty("product_diamonds");

                Map<String, Object> productImages = (Map<String, Object>) productDoc.getProperty("product_images");
                List<String> imageList;

                // Only the first entry of "p_image" is decoded and shown.
                if (productImages != null) {
                    imageList = (List<String>) productImages.get("p_image");
                    imagedata = Base64.decode(imageList.get(0), Base64.DEFAULT);
                    productHasImage = true;
                } else {
                    // Without images the placeholder is still turned into PNG bytes, so collection
                    // mode reaches the image step below with data and writes a share copy of the
                    // placeholder.
                    productHasImage = false;
                    pType = ((Double) productDetailMap.get("p_type_id")).intValue();
                    Integer prod_type_id = (pType);

                    switch (prod_type_id) {
                        case 1:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_ring));
                            break;
                        case 2:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_earring));
                            break;
                        case 3:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_pendant));
                            break;
                        default:
                            productImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.myselection_others));
                            break;
                    }

                    // Create Blank Product Image
                    Bitmap bitmap = ((BitmapDrawable) productImg.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    imagedata = stream.toByteArray();
                    stream.close();
                }
            }

            diamondLayout = (LinearLayout) findViewById(R.id.btn_layout);

            if (productDetailMap != null) {
                Locale locale = getResources().getConfiguration().locale;
                // chooseLang is given the device locale and the description list, and the entry it
                // returns supplies the name, shown in upper case.
                ArrayList<Map<String, Object>> descriptionList = (ArrayList<Map<String, Object>>) productDetailMap.get("product_desc");
                Map<String, Object> descriptionMap = (Map<String, Object>) TMarkApplication.chooseLang(locale, descriptionList);

                pName = (String) descriptionMap.get("name");
                productName.setText(pName.toUpperCase());

                if (type.equals(getString(R.string.id_my_selection))) {
                    Map<String, Object> shopInfoMap = (Map<String, Object>) productInfoMap.get("shop_info");
                    ArrayList<Map<String, Object>> shopDescList = (ArrayList<Map<String, Object>>) shopInfoMap.get("shop_desc");
                    Map<String, Object> shopDescMap = (Map<String, Object>) TMarkApplication.chooseLang(locale, shopDescList);

                    String shopAddr = (String) shopDescMap.get("address");
                    // An empty address and the value "0" both count as none, which hides the text
                    // and its icon; the address is not trimmed first, so a lone space still shows.
                    if (!shopAddr.isEmpty() && !shopAddr.equals("0")) {
                        shopLocation.setVisibility(View.VISIBLE);
                        ico_shop_loc.setVisibility(View.VISIBLE);
                        shopLocation.setText(shopAddr);
                    } else {
                        shopLocation.setVisibility(View.GONE);
                        ico_shop_loc.setVisibility(View.GONE);
                    }

                    sPhoneNum = (String) shopInfoMap.get("phone");
                    Log.d("Origin PhoneNum", sPhoneNum);
                    // The phone is trimmed before the check, so " 0 " also counts as none and
                    // hides the number.
                    sPhoneNum = sPhoneNum.trim();
                    Log.d("Trim PhoneNum", sPhoneNum);
                    Log.d("sPhoneNum", sPhoneNum);
                    if (!sPhoneNum.isEmpty() && !sPhoneNum.equals("0")) {
                        shopPhoneNum.setVisibility(View.VISIBLE);
                        shopPhoneNum.setText(sPhoneNum);
                    } else {
                        shopPhoneNum.setVisibility(View.GONE);
                    }

                    // Selection buttons are added at a rising index, keeping the order of
                    // "diamonds"; each button gets the whole diamonds list as its data, not its
                    // own entry.
                    if (diamondDetails != null && !diamondDetails.isEmpty()) {
                        int index = 0;
                        for (Map<String, Object> diamondDetail : diamondDetails) {
                            String serial_no = (String) diamondDetail.get("serial_no");
                            Log.d("serialNo", serial_no);
                            Button button = createDiamondButton(serial_no, diamondDetails);
                            diamondLayout.addView(button, index);

                            index++;
                        }
                    }
                } else {
                    // Collection buttons follow "diamond_list": for each listed id, every matching
                    // entry of "product_diamonds" gets a button inserted at index 0. The order
                    // ends up reversed, e.g. list [A, B] gives buttons B then A, and an id with no
                    // match gets no button.
                    if (diamondInfoMap != null && diamondDetails != null) {
                        List<String> diamondList = (ArrayList<String>) diamondInfoMap.get("diamond_list");

                        for (String diamond_id : diamondList) {
                            for (Map<String, Object> diamondDetail : diamondDetails) {
                                if (diamond_id.equals(diamondDetail.get("diamond_id"))) {
                                    String serial_no = (String) diamondDetail.get("serial_no");
                                    Button button = createDiamondButton(serial_no, diamondDetail);
                                    diamondLayout.addView(button, 0);
                                }
                            }
                        }

                        otherDiamondList = (List<Map<String, Object>>) diamondInfoMap.get("others_diamond");

                        // An empty others list hides the button; otherwise it keeps the visibility
                        // the layout gives it.
                        if (otherDiamondList.size() == 0)
                            otherBtn.setVisibility(View.GONE);
                    }
                }
            }

            // Null here only in selection mode without a stored photo, where sharing was already
            // turned off above.
            if (imagedata != null) {
                // The bitmap is shown at once, while the share copy is written off the main
                // thread; it is final so the background task can read it.
                final Bitmap bmp = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
                productImg.setImageBitmap(bmp);
                productImg.requestLayout();

                // Write a watermarked copy of the image to a temp file for sharing
                AsyncTask<Object, Void, Void> t = new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... params) {
                        writeShareCopy(bmp);
                        return null;
                    }
                };
                // share() returns early until this task has set productImgTemp.
                t.execute();
            } else {
                Log.d("TEST12345", "Disabled share button");
                fControlShare.setVisibility(View.VISIBLE);
                fControlShare.setEnabled(false);
                fControlShare.setAlpha(0.5f);
            }
        } catch (Exception e) {
            Log.e("PSP", e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo taken via camera().
        if (requestCode == ProductPhotoActivity.REQUEST_PRODUCT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The dialog covers decoding, saving and the share copy, and is dismissed in
                // onPostExecute on the main thread.
                progressDialog.show();
                AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
                    Bitmap bitmap;

                    @Override
                    protected Void doInBackground(Object... params) {
                        // The photo screen returns its picture as a File in the "image" extra; the
                        // file is deleted once decoded and saved.
                        File file = (File) data.getSerializableExtra("image");
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // Save Product Image
                        productService.saveMySelectionProductImage(productId, bitmap);
                        file.delete();
                        // The shared copy follows the new photo
                        writeShareCopy(bitmap);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        super.onPostExecute(v);

                        // Sharing is turned back on, since a selection product that had no photo
                        // started with share disabled.
                        productImg.setImageBitmap(bitmap);
                        fControlShare.setEnabled(true);
                        fControlShare.setAlpha(1f);
                        progressDialog.dismiss();
                    }
                };
                task.execute();
            }
        } else if (requestCode == SHARE_REQUEST) {
            // Collection sharing goes through ShareActivity first; only its RESULT_CHOOSER answer,
            // and only once the share copy exists, opens the system chooser with the PNG file.
            if (resultCode == RESULT_CHOOSER && productImgTemp != null) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("image/png");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(productImgTemp));

                startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share)), SHARE_REQUEST);
            }
        } else if (requestCode == ADD_TIME_CAPSULE_REQUEST || requestCode == EDIT_TIME_CAPSULE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                progressDialog = new CustomProgressDialog(this);

                progressDialog.show();
                timeCapsuleEventService.getTimeCapsuleEvents(productId);
                // Reloads events and flags the first diamond's history to open when they arrive,
                // with -1 passed as its defaultPage.
                showDiamond = true;
                pageNumber = -1;
            }
        } else if (requestCode == DIAMOND_HISTORY_REQUEST) {
            // Refetch time capsule events
            timeCapsules = timeCapsuleEventService.getTimeCapsuleEventsDb(productId);
            // Runs for any result code: any stored event swaps add-moments for edit; with none,
            // add-moments returns and edit is hidden.
            if (timeCapsules != null && !timeCapsules.isEmpty()) {
                fControlAddMoments.setVisibility(View.GONE);
                controlLayout.setWeightSum(2);
                controlLayout.removeView(fControlAddMoments);
                // Removing before adding keeps edit last in the bar and avoids adding a view that
                // already has a parent, which would throw.
                controlLayout.removeView(fControlEdit);
                controlLayout.addView(fControlEdit);

                fControlEdit.setVisibility(View.VISIBLE);
                fControlEdit.setScaleType(ImageView.ScaleType.FIT_END);
            } else {
                controlLayout.setWeightSum(2);

                controlLayout.removeView(fControlAddMoments);
                controlLayout.addView(fControlAddMoments);
                fControlAddMoments.setVisibility(View.VISIBLE);
                fControlAddMoments.setScaleType(ImageView.ScaleType.FIT_END);

                fControlEdit.setVisibility(View.GONE);
            }
        } else if (requestCode == AlertMessageActivity.ALERT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // My selection removes the product, sends NotificationSendService
                // COMMAND_REMOVE_PRODUCT, and finishes at once with the result left as cancelled.
                // My collection waits for the remove observer, which sets RESULT_DELETED and
                // finishes.
                if (type.equals(getString(R.string.id_my_selection))) {
                    productService.removeMySelectionProduct(productId);
                    Log.d("NOTIFICATIONLIST", "Sent to remove: " + productId);
                    Intent sendNotification = new Intent(this, NotificationSendService.class);
                    sendNotification.putExtra("ProductID", productId);
                    sendNotification.putExtra("Command", NotificationSendService.COMMAND_REMOVE_PRODUCT);
                    startService(sendNotification);
                    finish();
                } else if (type.equals(getString(R.string.id_my_collection))) {
                    progressDialog.show();
                    productService.removeMyCollectionProduct(productId);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is created in onCreate, so it is non-null here; only the latest share copy is
        // deleted.
        progressDialog.dismiss();
        if (productImgTemp != null)
            productImgTemp.delete();
    }

    public void actionDial(View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Uses the trimmed shop number from onCreate; ACTION_DIAL only fills in the dialer, so no
        // call permission is needed.
        intent.setData(Uri.parse("tel:" + sPhoneNum));

        startActivity(intent);
    }

    public void googleMap(View view) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("productId", productId);
        // productInfoMap is set only in selection mode, so this map screen is reachable with data
        // only from the selection layout.
        intent.putExtra("shopInfo", (Serializable) productInfoMap.get("shop_info"));

        Locale locale = getResources().getConfiguration().locale;
        List<Map<String, Object>> descriptionList = (List<Map<String, Object>>) productDetailMap.get("product_desc");
        // Passes the same localized description the header uses.
        intent.putExtra("productDesc", (Serializable) TMarkApplication.chooseLang(locale, descriptionList));

        startActivity(intent);
    }

    public void addMoments(View view) {
        Intent intent = new Intent(this, AddTimeCapsuleActivity.class);
        intent.putExtra("productId", productId);
        // The add screen returns under ADD_TIME_CAPSULE_REQUEST, where RESULT_OK reloads the
        // events.
        startActivityForResult(intent, ADD_TIME_CAPSULE_REQUEST);
    }

    public void edit(View view) {
        // Selection mode opens the notes editor without waiting for a result; collection mode
        // edits the first capsule.
        if (type.equals(getString(R.string.id_my_selection))) {
            Intent intent = new Intent(this, EditNotesActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, EditTimeCapsuleActivity.class);
            intent.putExtra("productId", productId);
            // The capsule id is stored as a Double, e.g. 17.0 becomes 17; timeCapsules holds an
            // entry whenever the observer has put the edit button on the bar.
            intent.putExtra("capsule_event_id", ((Double) timeCapsules.get(0).get("capsule_event_id")).intValue());
            startActivityForResult(intent, EDIT_TIME_CAPSULE_REQUEST);
        }
    }

    public void openOtherDiamond(View view) {
        if (otherDiamondList != null && otherDiamondList.size() != 0) {
            Intent i = new Intent(this, OtherDiamondsActivity.class);
            // The list is cast to ArrayList so it can travel as a Serializable extra.
            i.putExtra("others", (ArrayList) otherDiamondList);
            i.putExtra("type", type);
            startActivity(i);
        }
    }

    public void deleteProduct(View view) {
        // Only asks for confirmation; removal is done by onActivityResult's ALERT_REQUEST_CODE
        // branch on RESULT_OK.
        buildAlert4Result(getString(R.string.del_product_title), null, "replaceWithYesNo");
    }

    public void camera(View view) {
        Intent i = new Intent(this, ProductPhotoActivity.class);
        i.putExtra("SHOW_BACK", false);
        // The new photo comes back under REQUEST_PRODUCT_PHOTO, where it is saved, shown and
        // copied for sharing.
        startActivityForResult(i, ProductPhotoActivity.REQUEST_PRODUCT_PHOTO);
    }

    /**
     * Writes a watermarked copy of the image to a temp file for sharing; off the main thread.
     */
    private void writeShareCopy(Bitmap bmp) {
        FileOutputStream fos = null;
        try {
            File dir = (getApplicationContext()).getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable, and the
            // internal cache is used instead.
            if (dir == null) {
                dir = (getApplicationContext()).getCacheDir();
            }
            // Each call creates a new, uniquely named file.
            File temp = File.createTempFile("temp", ".png", dir);
            fos = new FileOutputStream(temp);
            Bitmap bmpWithBorder = TMarkApplication.addWaterMark(bmp, false);
            // PNG is lossless, so the quality value of 100 has no effect.
            bmpWithBorder.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // shared only once it is written
            productImgTemp = temp;

            bmpWithBorder.recycle();
        } catch (Exception e) {
            // A failed write leaves productImgTemp as it was, so share() keeps using the earlier
            // copy or returns early if there is none.
            Log.e("PSP", e.getMessage(), e);
        } finally {
            // The stream is closed on every path, including after a failed compress.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void share(View view) {
        if (type.equals(getString(R.string.id_my_selection))) {
            Log.d("TEST12345", "Product Type: " + productType);
            // the watermarked copy is still being written, or could not be
            if (productImgTemp == null)
                return;

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            sharingIntent.setType("image/png");

            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(productImgTemp));

            startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share)), SHARE_REQUEST);
        } else {
            // Collection mode lets ShareActivity answer first; the chooser opens from
            // onActivityResult on RESULT_CHOOSER.
            Intent i = new Intent(this, ShareActivity.class);
            startActivityForResult(i, SHARE_REQUEST);
        }
    }

    /**
     * Builds one diamond button styled for the current mode; data is whatever the caller passes, a
     * list in selection mode and one diamond map in collection mode, and it travels to the next
     * screen as "diamondDetail".
     */
    private Button createDiamondButton(final String serialNo, final Object data) {
        Button diamondBtn;

        if (this.type.equals(getString(R.string.id_my_selection))) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.MySelectionDiamondButton);
            // The style is given both as the wrapper's theme and as the default style argument.
            diamondBtn = new Button(themeWrapper, null, R.style.MySelectionDiamondButton);
        } else {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.MyCollectionDiamondButton);
            diamondBtn = new Button(themeWrapper, null, R.style.MyCollectionDiamondButton);
        }


        // Weight 1 with MATCH_PARENT makes the diamond buttons share the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // Set margin
        int margin = 4;
        float d = getResources().getDisplayMetrics().density;
        // Converts 4dp to pixels: on a density-2.0 screen this is 8 pixels, and on 1.5 it is 6.
        margin = (int) (margin * d); //margin in pixels

        params.setMargins(margin, margin, margin, margin);
        diamondBtn.setLayoutParams(params);
        diamondBtn.setText(serialNo);
        diamondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is checked when the button is clicked, not when it is built.
                if (type.equals(getString(R.string.id_my_selection))) {
                    Intent intent = new Intent(ProductInfoActivity.this, OtherDiamondsActivity.class);
                    intent.putExtra("diamondDetail", (Serializable) data);
                    intent.putExtra("serialNo", serialNo);
                    intent.putExtra("type", type);
                    intent.putExtra("productHasImage", productHasImage);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ProductInfoActivity.this, DiamondHistoryActivity.class);
                    intent.putExtra("productId", productId);
                    intent.putExtra("productStatus", 0);

                    Locale locale = getResources().getConfiguration().locale;
                    List<Map<String, Object>> descriptionList = (List<Map<String, Object>>) productDetailMap.get("product_desc");
                    intent.putExtra("productDesc", (Serializable) TMarkApplication.chooseLang(locale, descriptionList));
                    intent.putExtra("diamondDetail", (Serializable) data);
                    // pageNumber is read at click time, so the automatic click after a capsule
                    // change passes -1 while a normal tap passes 0.
                    intent.putExtra("defaultPage", pageNumber);
                    intent.putExtra("productHasImage", productHasImage);
                    // Coming back from the history screen refreshes the add and edit buttons from
                    // stored events.
                    startActivityForResult(intent, DIAMOND_HISTORY_REQUEST);
                }
            }
        });

        return diamondBtn;
    }
}
