/*
 * Scans a QR code and hands its raw text to
 * AuthorizeMemberAddCollectionService.readAuthTokenFromQRCode to obtain an authorization token. On
 * success the token is passed as the "auth_token" extra to AuthorizeMemberAddCollectionActivity.
 * On failure an alert is shown, and cancelling that alert re-enables scanning. Camera permission,
 * preview sizing and CameraSource setup work the same way as in the product scanner, with the
 * camera built on window focus once permission is granted.
 */
package com.cyreren.tmark;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreren.tmark.service.AuthorizeMemberAddCollectionService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * 授权码扫描
 */

public class ScanQRCodeAuthorizationActivity extends AbstractFullscreenActivity {
    private String auth_token;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private FrameLayout cameraFrame;
    private SurfaceView cameraView;
    /**
     * Blocks further reads after the first detection. It is cleared in onCreate, onResume and when
     * the error alert is cancelled.
     */
    public boolean receivedDetections;
    private int camera_width = 0, camera_height = 0;
    private AuthorizeMemberAddCollectionService authService;
    private ProgressDialog progressDialog;
    public static final int PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code_authorization);
        receivedDetections = false;
        authService = new AuthorizeMemberAddCollectionService(this);

        // Opens the authorize screen with a plain startActivity, so this scanner stays in the back
        // stack and onResume re-arms it on return.
        authService.addScanAuthTokenObserver(new HttpObservable.HttpObserver() {

            @Override
            public void success(Object result) {
                progressDialog.dismiss();
                auth_token = (String) result;
                Intent intent = new Intent(ScanQRCodeAuthorizationActivity.this, AuthorizeMemberAddCollectionActivity.class);
                intent.putExtra("auth_token", auth_token);
                ScanQRCodeAuthorizationActivity.this.startActivity(intent);
            }

            @Override
            public void fail(Object result) {
                // Posting to a main-looper Handler builds the alert on the UI thread, whichever
                // thread calls fail.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        buildAlert4Result(getString(R.string.err_txt_qr_code), getString(R.string.back), "setListener");
                    }
                });


            }
        });
        progressDialog = new CustomProgressDialog(ScanQRCodeAuthorizationActivity.this);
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
                // No content check is made here; any QR text goes to the service, which decides
                // validity through these observers.
                if (barcodes.size() != 0 && !receivedDetections) {
                    String qr_data_str = barcodes.valueAt(0).displayValue;
                    authService.readAuthTokenFromQRCode(qr_data_str);
                    receivedDetections = true;

                }
            }
        });
        // Below API 23 the permission is granted at install, so the preview size is read directly.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(ScanQRCodeAuthorizationActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 权限没有打开
            ActivityCompat.requestPermissions(ScanQRCodeAuthorizationActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        } else {
            // 权限已经打开，获取相机预览尺寸
            Camera camera = Camera.open();
            Camera.Size size = camera.getParameters().getSupportedPreviewSizes().get(0);
            camera_width = size.width;
            camera_height = size.height;
            camera.release();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled alert turns scanning back on.
        if((requestCode == AlertMessageActivity.ALERT_REQUEST_CODE)&&(resultCode==RESULT_CANCELED))
        {

            this.receivedDetections = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The camera is built only once per focus gain with permission; otherwise it is released
        // and dropped so the next focus gain rebuilds it.
        if (cameraSource==null&hasFocus&&ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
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

    private void setupCamera() {
        int width = cameraFrame.getWidth();
        ViewGroup.LayoutParams layoutParams = cameraFrame.getLayoutParams();

        layoutParams.height = width;
        cameraFrame.requestLayout();
        // The frame becomes square at its width, and the surface height scales by preview width
        // over preview height. A 1080 px frame and a 1280x720 preview give 1280 * 1080 / 720 =
        // 1920.
        int h = camera_width * width / camera_height;
        ViewGroup.LayoutParams paramas = cameraView.getLayoutParams();
        paramas.width = width;
        paramas.height = h;
        cameraView.setLayoutParams(paramas);
        cameraView.requestLayout();
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setAutoFocusEnabled(true).setRequestedPreviewSize(h, width).build();
        try {
            // Errors are only logged; the non-null source is released on the next focus change.
            cameraSource.start(cameraView.getHolder());
        } catch (IOException ie) {
            Log.e("PSP", ie.getMessage(), ie);
        } catch (SecurityException se) {
            Log.e("PSP", se.getMessage(), se);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        receivedDetections = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview without releasing it; release happens on focus loss or in onDestroy.
        if (cameraSource!=null)
            cameraSource.stop();
        if (progressDialog!=null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource!=null)
            cameraSource.release();
    }
}
