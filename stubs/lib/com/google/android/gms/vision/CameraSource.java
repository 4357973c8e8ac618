/*
 * Stand-in for Google Play services vision's CameraSource (no registry serves Play services):
 * shows the camera's preview on a surface and hands every preview frame to the detector, on the
 * thread that delivers the camera's preview callbacks.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Detector<?> detector;
    private boolean autoFocus;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private Camera camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size) < distance(best)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        if (autoFocus && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Detection runs right here on the camera's callback thread, for every frame, in
                // this stub, unlike Play services, which hands frames to its own processing thread
                // and skips frames while the detector is busy.
                detector.receiveFrame(data, size.width, size.height);
            }
        });
        camera.startPreview();
        return this;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            source.autoFocus = autoFocus;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
