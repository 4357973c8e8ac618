/*
 * Scans QR codes with the camera and adds the product a valid code describes, then collects an
 * optional photo for it. A detection that passes validMySelectionProduct is parsed as a JSON map
 * and sent to ProductService.addMySelectionProduct. The add observer stores the returned id and
 * opens ProductPhotoActivity for a result. A returned photo is saved in the background, and the
 * image observer then returns the id to the caller. The camera preview size is read from the
 * hardware camera before setupCamera builds the CameraSource, either on window focus or after the
 * permission grant.
 */
package com.cyreren.tmark;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 扫描二维码添加产品
 */

public class ScanQRCodeActivity extends AbstractFullscreenActivity {
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private FrameLayout cameraFrame;
    private SurfaceView cameraView;
    /**
     * Lets only one valid code trigger an add. It is set after the first accepted detection and
     * cleared again in onResume.
     */
    private boolean receivedDetections = false;

    /**
     * First supported preview size of the hardware camera. setupCamera divides by camera_height,
     * so both call sites fill these in before calling it.
     */
    private int camera_width = 0, camera_height = 0;
    private ProductService productService;
    private ProgressDialog progressDialog;
    /**
     * Set by the add-product success callback before the photo screen opens, and returned as the
     * "product_id" extra on every finishing path.
     */
    private String product_id = null;
    public static final int PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        productService = new ProductService(this);

        // Success passes the new product id on to the photo step; complete dismisses the progress
        // dialog.
        productService.addAddProductObserver(new HttpObservable.HttpObserver() {

            @Override
            public void success(Object result) {
                progressDialog.dismiss();
                product_id = (String) result;
                Intent intent = new Intent(ScanQRCodeActivity.this, ProductPhotoActivity.class);
                startActivityForResult(intent, ProductPhotoActivity.REQUEST_PRODUCT_PHOTO);
            }

            @Override
            public void fail(Object result) {

            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }

        });
        // Both outcomes finish with RESULT_OK and the product id, so a failed image save still
        // returns the added product.
        productService.addProductImageObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                setResult(RESULT_OK, new Intent().putExtra("product_id", product_id));
                finish();
            }

            @Override
            public void fail(Object result) {
                // The product is in the selection without its photo, as when the photo is skipped.
                progressDialog.dismiss();
                setResult(RESULT_OK, new Intent().putExtra("product_id", product_id));
                finish();
            }
        });
        progressDialog = new CustomProgressDialog(ScanQRCodeActivity.this);
        cameraFrame = (FrameLayout) findViewById(R.id.camera_view_frame);
        cameraView = (SurfaceView) findViewById(R.id.camera_view);

        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detected barcode is considered, and only while no code has been
                // accepted and its text passes the service's product check.
                if (barcodes.size() != 0 && !receivedDetections
                        && productService.validMySelectionProduct(barcodes.valueAt(0).displayValue)) {
                    String qr_data_str = barcodes.valueAt(0).displayValue;
                    Gson gson = new GsonBuilder().create();
                    // The QR text was checked against the product schema, so it parses into a map
                    // holding the keys addMySelectionProduct reads.
                    Map<String, Object> qr_data = gson.fromJson(qr_data_str, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    productService.addMySelectionProduct(qr_data);
                    // Set after the add call, so frames arriving while the add request is pending
                    // are ignored.
                    receivedDetections = true;

                }
            }
        });

        // Below API 23 the camera permission is granted at install, so the preview size is read at
        // once; otherwise it is read in onRequestPermissionsResult after a grant.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 权限没有打开
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
        } else {
            // 权限已经打开，获取相机预览尺寸
            Camera camera = Camera.open();
            // Takes the first entry of the driver's supported-size list and releases the camera at
            // once, so CameraSource can open it later.
            Camera.Size size = camera.getParameters().getSupportedPreviewSizes().get(0);
            camera_width = size.width;
            camera_height = size.height;
            camera.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The camera source is built only once, when focus arrives with permission; any other
        // focus change releases and drops it so a later focus gain builds a new one.
        if (cameraSource == null & hasFocus && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // 窗口获取焦点、而且权限打开，获取相机预览尺寸并启动相机
            Camera camera = Camera.open();
            Camera.Size size = camera.getParameters().getSupportedPreviewSizes().get(0);
            camera_width = size.width;
            camera_height = size.height;
            camera.release();
            setupCamera();
        } else if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Makes the frame square at its current width and sizes the surface to the preview's aspect
     * ratio with width and height swapped. For example, a 1080 px frame and a 1920x1080 preview
     * give h = 1920 * 1080 / 1080 = 1920, a 1080x1920 surface. The frame must already be laid out,
     * because getWidth returns 0 before layout.
     */
    private void setupCamera() {
        int width = cameraFrame.getWidth();
        ViewGroup.LayoutParams layoutParams = cameraFrame.getLayoutParams();

        layoutParams.height = width;
        cameraFrame.requestLayout();
        int h = camera_width * width / camera_height;

        ViewGroup.LayoutParams paramas = cameraView.getLayoutParams();
        paramas.width = width;
        paramas.height = h;
        cameraView.setLayoutParams(paramas);
        cameraView.requestLayout();
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setAutoFocusEnabled(true).setRequestedPreviewSize(h, width).build();
        try {
            // Start failures are only logged; cameraSource stays non-null, so the next focus
            // change releases it.
            cameraSource.start(cameraView.getHolder());
        } catch (IOException ie) {
            Log.e("PSP", ie.getMessage(), ie);
        } catch (SecurityException se) {
            Log.e("PSP", se.getMessage(), se);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result saves the chosen photo. Any other result finishes at once with the id,
        // leaving the product without a photo.
        if (requestCode == ProductPhotoActivity.REQUEST_PRODUCT_PHOTO) {
            if (resultCode == RESULT_OK) {
                progressDialog.show();
                AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

                    @Override
                    protected Void doInBackground(Object... params) {
                        // Runs off the UI thread. The saved file is decoded, handed to the
                        // service, and then both the bitmap and the file are freed; the image
                        // observer reports the outcome and finishes.
                        File image = (File) data.getSerializableExtra("image");

                        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                        productService.saveMySelectionProductImage(product_id, bitmap);
                        bitmap.recycle();
                        image.delete();
                        return null;
                    }

                };
                task.execute();

            } else {
                setResult(RESULT_OK, new Intent().putExtra("product_id", product_id));
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_CAMERA:
            // A grant repeats the focus-path setup; a denial or an empty result closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: read the preview size and start the camera.
                Camera c = Camera.open();
                Camera.Size size = c.getParameters().getSupportedPreviewSizes().get(0);
                camera_width = size.width;
                camera_height = size.height;
                c.release();
                setupCamera();
            } else {
                finish();
            }
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms scanning each time the activity resumes, including on return from the photo
        // screen.
        receivedDetections = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraSource != null) {
            // Only stops the preview here; the source itself is released on focus loss or destroy.
            cameraSource.stop();
        }
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null)
            cameraSource.release();
    }
}
