/*
 * Lets the user pinch-zoom and drag an image by driving the view's image matrix directly. Whenever
 * the drawable or the view size changes, fitImage resets mMatrix to show the whole drawable
 * centred at zoom 1. The scale detector and one-finger moves then post scales and translations
 * onto the same matrix, and keepInView corrects it after each step. mScale holds the zoom relative
 * to that fitted size.
 */
package me.banter.android.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image on layout and lets the user pinch to zoom and drag it.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running zoom to 1..MAX_SCALE and applies only its ratio to the old
                // zoom. At mScale 3.5, a factor of 1.5 would reach 5.25, so it is cut to 4 and the
                // matrix scales by 4/3.5 ≈ 1.14 around the fingers' focus.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Drags use one finger only; the first move after any other event just records the spot.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            if (mDragging) {
                mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                keepInView();
            }
            mLastX = event.getX();
            mLastY = event.getY();
            mDragging = true;
        } else {
            mDragging = false;
        }
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Returns until the view is laid out and the drawable has a real size, since the fit needs
        // both; onSizeChanged calls again once the width is known.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Centres the image along an axis where it is smaller than the view, otherwise stops its edges
     * from moving inside the view.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // An image no larger than the view along this axis is centred. A span of 50..250 in a
            // 400-wide view gives (400-50-250)/2 = 50, which moves it to 100..300.
            return (size - start - end) / 2;
        }
        // A larger image is pulled back so no gap shows at an edge. A span of 20..520 in 400
        // shifts by -20, -200..300 shifts by 100, and -50..450 stays put.
        return start > 0 ? -start : (end < size ? size - end : 0);
    }
}
