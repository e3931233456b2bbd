package com.ixlalor.reflexions.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.ixlalor.reflexions.global.GlobalApplication.TriangleType;

/**
 * An image that is panned and zoomed from outside: its parent layout hands it the touches, so a
 * pair of these can move as mirror images of each other. The position is kept as the image point,
 * in fractions of the image, shown at the view's centre.
 */
public class TouchableMovableImageView extends ImageView {

    /**
     * With stretch, a zoom may go this far past its bounds before it is animated back.
     */
    private static final float STRETCH_MIN = 0.75f, STRETCH_MAX = 1.25f;
    private static final float ZOOM_TIME = 300f;

    public float normalizedScale = 1f, minScale = 1f, maxScale = 3f;
    public int viewWidth, viewHeight;

    private float centreX = 0.5f, centreY = 0.5f;
    private final PointF last = new PointF();
    private final Matrix matrix = new Matrix();
    private TriangleType triangleType = TriangleType.NONE;

    public TouchableMovableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture itself is handled by the parent; taking the touch keeps the rest of it
        // coming through the parent.
        return true;
    }

    public void setZoomCustomFromFront(float zoom, float x, float y, TriangleType type) {
        normalizedScale = zoom;
        centreX = x;
        centreY = y;
        triangleType = type;
        updateMatrix();
    }

    public TriangleType getTriangleType() {
        return triangleType;
    }

    public PointF getScrollPosition() {
        return new PointF(centreX, centreY);
    }

    public float getCurrentZoom() {
        return normalizedScale;
    }

    public void setLastForOutside(MotionEvent event) {
        last.set(event.getX(), event.getY());
    }

    public void setLastForOutside(float x, float y) {
        last.set(x, y);
    }

    public void makeMovement(MotionEvent event, TriangleType type) {
        follow(event, 1);
    }

    /**
     * Moves as the mirror image of the finger: left and right swapped.
     */
    public void invertMovement(MotionEvent event, TriangleType type) {
        follow(event, -1);
    }

    public void scaleOtherOutside(float scaleFactor, float focusX, float focusY, boolean stretch) {
        scaleAbout(scaleFactor, focusX, focusY, stretch);
    }

    /**
     * Zooms about the mirrored focus, so this image stays the mirror image of its partner.
     */
    public void scaleOtherImage(float scaleFactor, float focusX, float focusY, boolean stretch) {
        scaleAbout(scaleFactor, viewWidth - focusX, focusY, stretch);
    }

    public void compatPostOnAnimation(Runnable runnable) {
        postOnAnimation(runnable);
    }

    /**
     * Pans by the finger's move since the last touch recorded, its x times directionX.
     */
    private void follow(MotionEvent event, int directionX) {
        float dx = directionX * (event.getX() - last.x);
        float dy = event.getY() - last.y;
        last.set(event.getX(), event.getY());
        if (displayedWidth() > 0) {
            centreX -= dx / displayedWidth();
            centreY -= dy / displayedHeight();
        }
        updateMatrix();
    }

    private void scaleAbout(float scaleFactor, float focusX, float focusY, boolean stretch) {
        float lower = stretch ? minScale * STRETCH_MIN : minScale;
        float upper = stretch ? maxScale * STRETCH_MAX : maxScale;
        float scale = Math.max(lower, Math.min(normalizedScale * scaleFactor, upper));

        float oldWidth = displayedWidth(), oldHeight = displayedHeight();
        normalizedScale = scale;
        if (oldWidth > 0) {
            // The image point under the focus stays under it.
            centreX += (focusX - viewWidth / 2f) * (1 / oldWidth - 1 / displayedWidth());
            centreY += (focusY - viewHeight / 2f) * (1 / oldHeight - 1 / displayedHeight());
        }
        updateMatrix();
    }

    private float baseScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 0;
        }
        return Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
    }

    private float displayedWidth() {
        float base = baseScale();
        return base == 0 ? 0 : getDrawable().getIntrinsicWidth() * base * normalizedScale;
    }

    private float displayedHeight() {
        float base = baseScale();
        return base == 0 ? 0 : getDrawable().getIntrinsicHeight() * base * normalizedScale;
    }

    /**
     * Keeps the image covering the view where it is large enough, centred where it is not, and
     * sets the matrix that shows it so.
     */
    private void updateMatrix() {
        float width = displayedWidth();
        float height = displayedHeight();
        if (width == 0) {
            return;
        }

        centreX = width <= viewWidth ? 0.5f : Math.max(viewWidth / 2f / width, Math.min(centreX, 1 - viewWidth / 2f / width));
        centreY = height <= viewHeight ? 0.5f : Math.max(viewHeight / 2f / height, Math.min(centreY, 1 - viewHeight / 2f / height));

        float scale = baseScale() * normalizedScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate(viewWidth / 2f - centreX * width, viewHeight / 2f - centreY * height);
        setImageMatrix(matrix);
    }

    /**
     * Animates the zoom to its target about the focus, one step a frame.
     */
    public class DoubleTapZoom implements Runnable {

        private final long startTime = SystemClock.uptimeMillis();
        private final float startZoom = normalizedScale;
        private final float targetZoom, focusX, focusY;
        private final boolean stretch;
        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        public DoubleTapZoom(float targetZoom, float focusX, float focusY, boolean stretch) {
            this.targetZoom = targetZoom;
            this.focusX = focusX;
            this.focusY = focusY;
            this.stretch = stretch;
        }

        @Override
        public void run() {
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / ZOOM_TIME);
            float zoom = fraction < 1f ? startZoom + interpolator.getInterpolation(fraction) * (targetZoom - startZoom) : targetZoom;
            scaleAbout(zoom / normalizedScale, focusX, focusY, stretch);
            if (fraction < 1f) {
                compatPostOnAnimation(this);
            }
        }
    }
}
