/*
 * Runs a camera screen where the user takes a product photo, retakes it or picks one from the
 * gallery, then hands the image back to the caller or on to ShareImageAppendService. onCreate
 * wires the buttons and asks for camera permission. surfaceCreated, also called from retake, opens
 * the single shared camera, sizes the preview and starts a repeating autofocus loop. The capture
 * callback stores the picture bytes and releases the camera. confirm then crops, rotates, scales
 * and saves the image in the background and picks the exit path from the "requestCode" extra. The
 * result stays RESULT_CANCELED unless an image is confirmed or chosen.
 */
package com.cyreren.tmark;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyreren.tmark.widget.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ProductPhotoActivity extends AbstractFullscreenActivity implements SurfaceHolder.Callback {

    /**
     * Callers pass one of these in the "requestCode" extra; here only REQUEST_SHARE_PHOTO changes
     * behaviour, while REQUEST_SHARE_PHOTO and REQUEST_CHOOSE_PHOTO also tag activities started
     * from this screen.
     */
    public static final int REQUEST_PRODUCT_PHOTO = 1;

    public static final int REQUEST_SHARE_PHOTO = 2;

    public static final int REQUEST_CHOOSE_PHOTO = 3;

    /**
     * Permission codes are a separate numbering from the request codes above; they come back
     * through onRequestPermissionsResult, so sharing the values 1 and 2 causes no clash.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA = 1;

    public static final int PERMISSIONS_REQUEST_READ_STORAGE = 2;
    private final int autoFocusReenableTime = 3000;
    /**
     * Delay in milliseconds between autofocus passes: each finished focus posts doAutoFocus this
     * long afterwards.
     */
    private final int autoFocusIntervalTime = 1000;
    /**
     * Kept so retake can call surfaceCreated directly and so the preview can be attached to it.
     */
    SurfaceHolder surfaceHolder;
    private SurfaceView cameraView;
    /**
     * The one camera handle, opened by surfaceCreated, onResume or the capture button and released
     * by onPause, onDestroy or the picture callback; it is null whenever released.
     */
    private Camera camera;
    private FrameLayout cameraViewFrame;
    private Button captureButton;
    private Button recaptureButton;
    private Button confirmButton;
    private Button skipButton;
    private Button libraryButton;
    private Button backButton;

    /**
     * JPEG bytes from the picture callback, read by confirm; null until a picture is taken.
     */
    private byte[] capturedImage;
    /**
     * Taken from the launching intent, default 0; REQUEST_SHARE_PHOTO sends confirmed images to
     * sharing and shows the back button on retake.
     */
    private int requestCode = 0;
    private ProgressDialog progressDialog;

    /**
     * Chooses whether retake shows the library button or the skip button when not sharing.
     */
    private boolean isLibrary = false;
    /**
     * Set once the share screen returns, so that regaining focus shows confirm and retake for the
     * kept picture instead of restarting the preview.
     */
    private boolean fromShareActivity = false;
    private Handler autoFocusHandler;
    /**
     * Intent extra key; when absent the back image button is shown, and false hides it.
     */
    public static final String SHOW_BACK = "SHOW_BACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_photo);

        ImageButton backBtn = (ImageButton) findViewById(R.id.fControl_back);
        boolean isShow = getIntent().getBooleanExtra(SHOW_BACK, true);
        if(!isShow){
            backBtn.setVisibility(View.GONE);
        }else{
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        /** initialize default result to be cancelled **/
        setResult(RESULT_CANCELED);
        // From API 23 the camera needs a runtime grant; the answer arrives in
        // onRequestPermissionsResult, which starts the preview or closes the screen.
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
            }

        }

        // Main-thread handler that times the autofocus loop between autoFocusCB and doAutoFocus.
        autoFocusHandler = new Handler();


        cameraView = (SurfaceView) findViewById(R.id.camera_view);
        captureButton = (Button) findViewById(R.id.take_button);
        recaptureButton = (Button) findViewById(R.id.retake_button);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        libraryButton = (Button) findViewById(R.id.library_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        backButton = (Button) findViewById(R.id.back_button);
        cameraViewFrame = (FrameLayout) findViewById(R.id.camera_view_frame);

        /** aspect ratio **/
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        /** convert 20dp to pixels **/
        float scale = TMarkApplication.getContext().getResources().getDisplayMetrics().density;
        // Rounds 20dp to pixels; at density 3.0 this is (int)(60 + 0.5) = 60.
        int pixels = (int) (20 * scale + 0.5f);

        // The frame's height is the screen width less 20dp on each side, e.g. 1080 - 2 * 60 = 960
        // px at density 3.0.
        cameraViewFrame.getLayoutParams().height = dm.widthPixels - pixels * 2;


        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera is null after an earlier capture released it or after a failed open,
                // so it is opened again before taking the picture.
                if (camera == null) {
                    camera = Camera.open();
                }
                // Take a picture with a callback when the photo has been created.
                // Here you can add callbacks if you want to give feedback when the picture is being taken
                try {
                    // Only the JPEG callback is given; the shutter and raw callbacks are null.
                    camera.takePicture(null, null, new Camera.PictureCallback() {

                        @Override
                        public void onPictureTaken(final byte[] data, Camera camera) {
                            // Hides every button, then shows only confirm and retake for the taken
                            // picture.
                            resetButton();
                            confirmButton.setVisibility(View.VISIBLE);
                            recaptureButton.setVisibility(View.VISIBLE);
                            capturedImage = data;
                            // The field is reached through ProductPhotoActivity.this because the
                            // callback parameter shadows it; releasing ends the preview until
                            // retake reopens the camera.
                            ProductPhotoActivity.this.camera.release();
                            ProductPhotoActivity.this.camera = null;
                        }
                    });
                } catch (RuntimeException e) {
                    // A failed capture is only logged and the buttons stay as they were.
                    Log.d("PHOTO", "Error has been caught while taking photo");
                }
            }
        });

        progressDialog = new CustomProgressDialog(this);

        requestCode = getIntent().getIntExtra("requestCode", 0);
        isLibrary = getIntent().getBooleanExtra("library", false);

        // All buttons start hidden; retake shows the capture controls once permission and the
        // camera are ready.
        resetButton();

        surfaceHolder = cameraView.getHolder();
        // The surfaceCreated callback opens the camera and starts the preview once the surface
        // exists.
        surfaceHolder.addCallback(this);
        cameraView.setOnTouchListener(autoFocusOnTouch);
        Log.d("test1234", "camera loaded successfully");
    }

    /**
     * Maps a touch point to the camera's -1000..1000 focus space using a 200 px square around it
     * and the display size. On a 1080x1920 display a tap at (540, 960) gives the touch square
     * 440,860,640,1060, which becomes left 880000/1080 - 1000 = -186, top -105, right 185 and
     * bottom 104.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        int areaSize = 100;
        Rect touchRect = new Rect(
                (int) (x - areaSize),
                (int) (y - areaSize),
                (int) (x + areaSize),
                (int) (y + areaSize)
        );
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        final Rect targetFocusRect = new Rect(
                touchRect.left * 2000 / width - 1000,
                touchRect.top * 2000 / height - 1000,
                touchRect.right * 2000 / width - 1000,
                touchRect.bottom * 2000 / height - 1000);

        return targetFocusRect;
    }

    /**
     * Bounds x to [min, max], testing max first, e.g. clamp(1200, -1000, 1000) returns 1000.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * The hardware back key does nothing, so the screen is left only through back, skip, confirm,
     * a gallery pick or a permission refusal.
     */
    @Override
    public void onBackPressed() {
        // ProductPhotoActivity should not be closed, unless some other activity is called
    }

    /**
     * Frees the camera while the screen is in the background; onResume or surfaceCreated opens it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Reopens the camera but does not start a preview, which is left to surfaceCreated or retake;
     * if opening fails the error is logged and camera stays null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (Exception e) {
                Log.d("FOCUS", e.toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            // Replaces the focus callback with null before release; the progress dialog is
            // dismissed so it is not left attached to the destroyed window.
            camera.autoFocus(null);
            camera.release();
            camera = null;
        }
        progressDialog.dismiss();
    }

    /**
     * Also runs when the permission dialog or the share screen closes. With an open camera and the
     * camera grant, it restarts the preview through retake, or after sharing shows confirm and
     * retake for the kept picture.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // if user click on camera icon and
        // access permission is already granted
        if (camera != null && hasFocus && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {


            if (!fromShareActivity) {
                retake(null);
            } else {
                enableButtons();
            }
        }
    }

    /**
     * A result from sharing only sets fromShareActivity. An OK gallery result is turned into a
     * file path and returned. A cancelled gallery pick leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE_PHOTO) {
            Log.d("PSP", "result : " + resultCode);
            fromShareActivity = true;
        } else if (requestCode == REQUEST_CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = data.getData();
                String imagePath = getPath(selectedImageUri);
                // the gallery keeps no file for this picture
                if (imagePath == null)
                    return;

                File productImgTemp = new File(imagePath);

                Intent intent = new Intent();
                // A File is Serializable, so it travels as an extra under "sys_image" together
                // with RESULT_OK.
                intent.putExtra("sys_image", productImgTemp);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    // retake calls surfaceCreated, which opens the camera and starts the preview.
                    retake(null); // open camera
                } else {
                    // permission denied, close this activity
                    finish();
                }
                return;
            }

            case PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    // The grant arrives after the library button asked for it, so the gallery
                    // picker is opened now.
                    openLibrary(); // open gallery / photo app
                } else {
                    // permission denied, close this activity
                    finish();
                }
                return;
            }
        }
    }


    /**
     * Turns a content Uri into a file path via the MediaStore DATA column, returning null for a
     * null uri, a null cursor or a null path. On API 20 and up a document id such as "image:42" is
     * split to "42" and looked up by _ID among external images. A uri that is not a document makes
     * getDocumentId throw, so the uri itself is queried instead.
     */
    @SuppressLint("NewApi")
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        // Try to retrieve the media using content resolver, this will work for certain photo gallery
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor;
        if (Build.VERSION.SDK_INT > 19) {
            try {
                // Will return "image:x*"
                String wholeID = DocumentsContract.getDocumentId(uri);
                // Split at colon, use second item in the array
                String id = wholeID.split(":")[1];
                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";
                cursor = getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, sel, new String[]{id}, null);

            } catch (Exception e) {
                // If that fails, query the uri directly
                cursor = getContentResolver().query(uri,
                        projection, null, null, null);
            }
        } else {
            // Older versions query the uri directly
            cursor = getContentResolver().query(uri,
                    projection, null, null, null);
        }

        // Read the file path from the cursor
        String value = null;
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            // A null cursor or a null path throws NullPointerException here; the catch closes any
            // cursor and null is returned.
            value = cursor.getString(column_index).toString();
            cursor.close();
        } catch (NullPointerException e) {
            if (cursor != null)
                cursor.close();
        }
        return value;
    }

    /**
     * reset the processing buttons to their default settings
     */
    private void resetButton() {
        captureButton.setVisibility(View.GONE);
        libraryButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        recaptureButton.setVisibility(View.GONE);
    }

    /**
     * Event handler for when confirm button is pressed
     *
     * @param view
     */
    @SuppressWarnings("deprecation")
    public void confirm(View view) {
        progressDialog.show();

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                Bitmap bmp;
                int start_x = 0;
                int start_y = 0;
                int width;
                int height;

                Matrix m = null;
                bmp = BitmapFactory.decodeByteArray(capturedImage, 0, capturedImage.length);
                // if the image is in landscape mode, we need to rotate it, set
                // its width to its height
                Log.d("PHOTO", "" + bmp.getWidth());
                Log.d("PHOTO", "" + bmp.getHeight());
                // The crop is the centred square. For 1920x1080, side 1080 and start_x = (1920 -
                // 1080) / 2 = 420, and the square is turned 90 degrees. For 1080x1920, start_y =
                // 420 and there is no rotation.
                if (bmp.getWidth() >= bmp.getHeight()) {
                    width = bmp.getHeight();
                    height = bmp.getHeight();
                    start_x = (bmp.getWidth() - bmp.getHeight()) / 2;

                    m = new Matrix();
                    m.postRotate(90);
                } else {
                    width = bmp.getWidth();
                    height = bmp.getWidth();
                    start_y = (bmp.getHeight() - bmp.getWidth()) / 2;
                }


                // With m null no transform is applied; true filters the rotated pixels.
                Bitmap croppedImage = Bitmap.createBitmap(bmp, start_x, start_y, width, height, m, true);

                // Only a square larger than MAX_IMAGE_SIZE is scaled, to MAX_IMAGE_SIZE on both
                // sides. The larger bitmap is recycled at once to free its pixel memory.
                if (width > TMarkApplication.MAX_IMAGE_SIZE) {

                    Bitmap scaledImage = Bitmap.createScaledBitmap(croppedImage, (int) TMarkApplication.MAX_IMAGE_SIZE, (int) TMarkApplication.MAX_IMAGE_SIZE, true);
                    croppedImage.recycle();
                    croppedImage = null;
                    croppedImage = scaledImage;
                }


                // The external cache dir is null when external storage is unavailable, so the
                // internal cache is used then.
                File directory = getApplicationContext().getExternalCacheDir();
                if (directory == null) {
                    directory = getApplicationContext().getCacheDir();
                }

                FileOutputStream out = null;

                File productImgTemp = null;

                try {
                    // save the image to a temporary file
                    productImgTemp = File.createTempFile("temp", ".png", directory);
                    out = new FileOutputStream(productImgTemp);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    croppedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    // no photo to hand on: the screen closes as when it is skipped
                    Log.e("PSP", e.getMessage(), e);
                    finish();
                    return null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    croppedImage.recycle();
                    croppedImage = null;
                    bmp.recycle();
                    bmp = null;
                }


                // The share path keeps this screen open. It forwards the incoming "diamondDesc",
                // "diamondDetail" and "timecapsule" extras plus the file Uri. The request code
                // makes onActivityResult set fromShareActivity on return.
                if (requestCode == REQUEST_SHARE_PHOTO) {
                    progressDialog.dismiss();

                    // once the background image has been taken / chosen we can
                    // immediately create the share image using the data given
                    // from the previous activity

                    // send the "timecapsule" data as well to the
                    // ShareImageAppendService as the parameters
                    Intent inIntent = getIntent();

                    Intent share = new Intent(ProductPhotoActivity.this, ShareImageAppendService.class);

                    HashMap<String, String> diamondDesc = new HashMap<String, String>();
                    HashMap<String, String> diamondDetail = new HashMap<String, String>();
                    HashMap<String, String> timecapsule = new HashMap<String, String>();

                    share.putExtra("diamondDesc", inIntent.getSerializableExtra("diamondDesc"));
                    share.putExtra("diamondDetail", inIntent.getSerializableExtra("diamondDetail"));
                    share.putExtra("timecapsule", inIntent.getSerializableExtra("timecapsule"));
                    share.putExtra("imguri", Uri.fromFile(productImgTemp));

                    startActivityForResult(share, REQUEST_SHARE_PHOTO);
                } else {
                    // Returns the saved File under "image" with RESULT_OK, replacing the default
                    // cancelled result.
                    Intent intent = new Intent();
                    intent.putExtra("image", productImgTemp);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Event handler for retake button
     *
     * @param view
     */
    public void retake(View view) {
        surfaceCreated(surfaceHolder);
        autoFocusHandler = new Handler();
        captureButton.setVisibility(View.VISIBLE);

        // reset button to previous state
        if (requestCode == REQUEST_SHARE_PHOTO) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            if (isLibrary) {
                libraryButton.setVisibility(View.VISIBLE);
            } else {
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        confirmButton.setVisibility(View.GONE);
        recaptureButton.setVisibility(View.GONE);
    }

    /**
     * Show the confirm and retake buttons again after returning from the
     * share screen
     */
    private void enableButtons() {
        if (progressDialog != null) {
            progressDialog = new CustomProgressDialog(this);
        }
        confirmButton.setVisibility(View.VISIBLE);
        recaptureButton.setVisibility(View.VISIBLE);

    }

    /**
     * Event handler for library button
     *
     * @param view
     */
    public void openLibrary(View view) {
        // From API 23 the storage grant is asked for first; onRequestPermissionsResult then opens
        // the gallery or closes the screen.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_STORAGE);
        } else {
            openLibrary();
        }
    }

    /**
     * Asks any image picker for content inside a chooser; the chosen Uri returns to
     * onActivityResult under REQUEST_CHOOSE_PHOTO.
     */
    private void openLibrary() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Event handler for skip button
     *
     * @param view
     */
    public void skip(View view) {
        // Closes with the default RESULT_CANCELED set in onCreate.
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("test1234", "surface created");
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e("ERROR", e.toString() + " ");
                e.printStackTrace();
                return;
            }

        } else {
            // An already open camera is released and opened again, so each call starts from a
            // fresh handle.
            camera.release();
            camera = Camera.open();
        }
        // Turns the preview 90 degrees for the upright screen.
        camera.setDisplayOrientation(90);

        camera.getParameters().getSupportedPreviewSizes();
        camera.getParameters().getSupportedPictureSizes();

        Camera.Size pictureSize = getOptimalPhotoSize(camera.getParameters().getSupportedPictureSizes(), (int) TMarkApplication.MAX_IMAGE_SIZE, (int) TMarkApplication.MAX_IMAGE_SIZE);
        Camera.Size previewSize = getOptimalPhotoSize(camera.getParameters().getSupportedPreviewSizes(), (int) TMarkApplication.MAX_IMAGE_SIZE, (int) TMarkApplication.MAX_IMAGE_SIZE);


        Log.d("TEST1234", "Preview sizes: " + pictureSize.height + " x " + pictureSize.width);
        Log.d("TEST1234", "Preview sizes: " + previewSize.height + " x " + previewSize.width);
        // Keeps the view width and sets the height from the preview's long side over its short
        // side, e.g. width 1080 with a 1920x1080 preview gives 1920 * 1080 / 1080 = 1920.
        int w = cameraView.getWidth();
        int h = 1;
        if (previewSize.width > previewSize.height) {
            h = previewSize.width * w / previewSize.height;
        } else {
            h = previewSize.height * w / previewSize.width;
        }
        ViewGroup.LayoutParams paramas = cameraView.getLayoutParams();
        paramas.width = w;
        paramas.height = h;
        cameraView.setLayoutParams(paramas);
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(previewSize.width, previewSize.height);
        p.setPictureSize(pictureSize.width, pictureSize.height);
        p.setPreviewFrameRate(30);
        camera.setParameters(p);

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();


            // Starts the repeating focus loop through autoFocusCB and doAutoFocus.
            camera.autoFocus(autoFocusCB);

        } catch (Exception e) {
            // A failure to attach, preview or focus is only logged, leaving the camera open.
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * Returns the last size in list order whose pixel count is strictly above w*h. The result
     * depends on the order the driver reports, and it is the largest size when none is large
     * enough. With w=h=1000 the threshold is 1,000,000, so 1920x1080 (2,073,600) qualifies and
     * 1280x720 (921,600) does not.
     */
    private Camera.Size getOptimalPhotoSize(List<Camera.Size> sizes, int w, int h) {

        Camera.Size selectedSize = null;
        int thresholdPixels = w * h;
        for (Camera.Size s : sizes) {
            if (s.height * s.width > thresholdPixels) {
                selectedSize = s;
            }
        }
        if (selectedSize == null) {
            for (Camera.Size s : sizes) {
                // The comparison is strict, so of two equally large sizes the earlier one in the
                // list is kept.
                if (selectedSize == null || s.height * s.width > selectedSize.height * selectedSize.width)
                    selectedSize = s;
            }
        }
        return selectedSize;
    }

    /**
     * Returns null for a null list. The first pass keeps sizes at least w wide and h high whose
     * width/height is within 0.1 of h/w, choosing the height nearest h. The second pass drops the
     * ratio test. The last pass takes the final size in the list that is at least 720 high, and
     * the result may still be null. With w = h = 720 and sizes 1920x1080 and 1280x720, the second
     * pass picks 1280x720 (height difference 0).
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double targetRatio = (double) h / w;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;


        int targetHeight = h;


        for (Camera.Size size : sizes) {
            if (size.height < targetHeight || size.width < w) {
                continue;
            }

            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.1) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                Log.d("TEST1234", "Found size: " + size.height + " " + size.width);
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }


        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (size.height >= targetHeight && size.width >= w) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
        }

        if (optimalSize == null) {
            for (Camera.Size s : sizes) {
                if (s.height >= 720) {
                    optimalSize = s;
                }
            }
        }

        return optimalSize;
    }

    /**
     * Nothing is done when the surface changes or goes away; the camera is released in onPause,
     * onDestroy and the picture callback instead.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * A touch stops the focus loop's current pass and switches to auto focus mode. It then
     * restarts the preview and runs one focus whose callback returns the camera to
     * continuous-picture focus. Runtime errors are swallowed and the event is never consumed.
     */
    View.OnTouchListener autoFocusOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (camera == null) {
                } else {

                    Log.d("FOCUS", "Attempting to focus");
                    camera.cancelAutoFocus();
                    Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);

                    Camera.Parameters p = camera.getParameters();
                    String focusMode = p.getFocusMode();
                    if (focusMode != Camera.Parameters.FOCUS_MODE_AUTO) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }

                    try {
                        camera.cancelAutoFocus();
                        camera.setParameters(p);
                        camera.startPreview();


                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                Camera.Parameters pp = camera.getParameters();
                                String focusMode = pp.getFocusMode();
                                if (focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {

                                    camera.cancelAutoFocus();
                                    // switch back to continuous focus
                                    pp = camera.getParameters();
                                    pp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    // Focus areas are cleared only on cameras that support them;
                                    // null lets the driver choose the area again.
                                    if (pp.getMaxNumFocusAreas() > 0) {
                                        pp.setFocusAreas(null);
                                    }
                                    camera.setParameters(pp);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("ERROR", e.toString());
                    }

                }

            } catch (RuntimeException re) {

            }


            return false;
        }
    };

    /**
     * Each finished focus, whether it succeeded or not, schedules the next one
     * autoFocusIntervalTime (1000 ms) later, giving a repeating focus loop.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            autoFocusHandler.postDelayed(doAutoFocus, autoFocusIntervalTime);

        }
    };


    /**
     * Restarts focus only while camera is set, so the loop stops once a capture, onPause or
     * onDestroy has set it to null; a failure on a camera that is no longer usable is logged.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (camera != null) {
                try {
                    camera.autoFocus(autoFocusCB);
                } catch (RuntimeException re) {
                    Log.e("ERROR", "EVERYTHING IS NORMAL " + re.toString());
                }
            }
        }
    };

}
