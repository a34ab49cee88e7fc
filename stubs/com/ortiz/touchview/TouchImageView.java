/*
 * Stand-in for the TouchImageView library's zoomable ImageView: the image fits the view at zoom 1,
 * a pinch zooms it (1..3) about the fingers and one finger pans it while zoomed.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class TouchImageView extends AppCompatImageView {

    private ScaleGestureDetector detector;
    private float zoom;
    // The point of the image at the view's centre, as a fraction of the image width/height
    private float centerX, centerY;
    private final PointF last = new PointF();

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoom = 1f;
        centerX = centerY = 0.5f;
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (!ready()) return true;
                float oldScale = scale();
                zoom = Math.max(1f, Math.min(3f, zoom * d.getScaleFactor()));
                // Keep the image point under the fingers where it is
                float dx = d.getFocusX() - getWidth() / 2f, dy = d.getFocusY() - getHeight() / 2f;
                shift(dx / oldScale - dx / scale(), dy / oldScale - dy / scale());
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public PointF getScrollPosition() {
        return new PointF(centerX, centerY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !detector.isInProgress() && ready()) {
            shift((last.x - event.getX()) / scale(), (last.y - event.getY()) / scale());
        }
        // After a finger lifts, follow the one that stays
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        last.set(event.getX(index), event.getY(index));
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private int imageWidth() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
    }

    private int imageHeight() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
    }

    /** False inside the ImageView constructor and while there is no sized image or view. */
    private boolean ready() {
        return detector != null && imageWidth() > 0 && imageHeight() > 0 && getWidth() > 0 && getHeight() > 0;
    }

    /** Image pixels to view pixels: the fit-the-view scale times the zoom. */
    private float scale() {
        return zoom * Math.min(getWidth() / (float) imageWidth(), getHeight() / (float) imageHeight());
    }

    /** Moves the image point at the view's centre by (dx, dy) image pixels. */
    private void shift(float dx, float dy) {
        centerX += dx / imageWidth();
        centerY += dy / imageHeight();
        applyMatrix();
    }

    /** Keeps the image edges inside the view, then draws the image at the zoom about centerX/centerY. */
    private void applyMatrix() {
        if (!ready()) return;
        float scale = scale();
        centerX = clamp(centerX, getWidth() / (2f * scale * imageWidth()));
        centerY = clamp(centerY, getHeight() / (2f * scale * imageHeight()));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - centerX * scale * imageWidth(), getHeight() / 2f - centerY * scale * imageHeight());
        setImageMatrix(matrix);
    }

    private static float clamp(float center, float half) {
        return half >= 0.5f ? 0.5f : Math.max(half, Math.min(1f - half, center));
    }
}
