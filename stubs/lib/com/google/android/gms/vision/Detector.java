/*
 * Stand-in for Google Play services vision's Detector (no registry serves Play services): finds
 * items in camera frames and hands each frame's items to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** The items found in one NV21 frame. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        // With no processor the frame's items are dropped silently in this stub, unlike Play
        // services, whose Detector throws an IllegalStateException.
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
