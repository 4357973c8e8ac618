/*
 * The first touch switches the view to matrix scaling, copying the matrix its current scale type
 * produced, so the image stays where it was drawn. Every touch then goes to the scale detector,
 * whose onScale multiplies zoom and the matrix by a clamped factor around the pinch centre. A
 * one-finger move shifts the same matrix while zoomed in. zoom is measured against that first
 * copied matrix.
 */
package com.cyreren.tmark;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, between the fitted size and setMaxZoom times it, and pans
 * the zoomed image with a drag.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the factor so zoom stays between 1 and maxZoom: at zoom 2.5 with maxZoom
                // 3, a pinch factor of 1.5 becomes 1.2 and zoom ends at 3.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning pauses while a pinch is in progress, so the two gestures never move the
                // matrix at once.
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }
}
