// Replacement for the PhotoView library (no served version has it), written for this project from its
// callers; not the library's own code. An ImageView that pinch-zooms while zoomable.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector mScaleDetector;
    private final Matrix mZoom = new Matrix();
    private boolean mZoomable = true;
    private float mScale = 1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                if (mScale == 1f) {
                    mZoom.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                mScale *= factor;
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mZoom);
                return true;
            }
        });
    }

    /** Turning zoom off also returns the picture to its fitted size. */
    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
        if (!zoomable && mScale != 1f) {
            mScale = 1f;
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mZoomable && event.getPointerCount() > 1) {
            return mScaleDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
