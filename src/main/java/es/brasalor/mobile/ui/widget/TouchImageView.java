/*
 * Fits its drawable centred in the view, then lets the user pan with one finger and pinch to zoom,
 * all through one Matrix used as the image matrix. onMeasure computes the fitted scale and the
 * on-screen content size at zoom 1. The touch listener feeds every event to a ScaleGestureDetector
 * and translates the matrix on drags. Both the drag and the scale paths call clampTranslation to
 * keep the image from drifting past the view's edges. zoom, contentWidth and contentHeight are
 * shared state: content size times zoom is the image's current size on screen. A lift close to the
 * touch-down point counts as a click.
 */
package es.brasalor.mobile.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    public TouchImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public void setMaxZoom(final float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Reads the matrix's current translation and shifts it back into the allowed range on each
     * axis. It changes only the matrix field; nothing is redrawn here.
     */
    void clampTranslation() {
        this.matrix.getValues(this.matrixValues);
        final float transX = this.matrixValues[Matrix.MTRANS_X];
        final float transY = this.matrixValues[Matrix.MTRANS_Y];
        final float fixX = this.computeFixDelta(transX, this.viewWidth, this.contentWidth * this.zoom);
        final float fixY = this.computeFixDelta(transY, this.viewHeight, this.contentHeight * this.zoom);

        if (fixX != 0 || fixY != 0) {
            this.matrix.postTranslate(fixX, fixY);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view size is taken from the measure specs rather than from the measured size.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The image is refitted only when the size changes and is nonzero, so repeated measures at
        // the same size keep the user's pan and zoom.
        if ((this.prevWidth != this.viewWidth || this.prevHeight != this.viewHeight) && this.viewWidth != 0 && this.viewHeight != 0) {
                this.prevHeight = this.viewHeight;
                this.prevWidth = this.viewWidth;

            // The fit is redone only while the image is unzoomed. At any other zoom the existing
            // matrix is kept and only clamped to the new bounds.
            if (this.zoom == 1) {
                final Drawable drawable = this.getDrawable();

                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }

                final int bmWidth = drawable.getIntrinsicWidth();
                final int bmHeight = drawable.getIntrinsicHeight();

                // Example: a 200x100 drawable in a 400x400 view gives min(2, 4) = 2. The image
                // becomes 400x200, leaving 200 px of vertical slack, which is split as posY = 100
                // above and below.
                final float scaleFit = Math.min(this.viewWidth / (float) bmWidth, this.viewHeight / (float) bmHeight);
                this.matrix.setScale(scaleFit, scaleFit);

                final float redundantYSpace = this.viewHeight - scaleFit * bmHeight;
                final float redundantXSpace = this.viewWidth - scaleFit * bmWidth;

                final float posX = redundantXSpace / 2;
                final float posY = redundantYSpace / 2;

                this.matrix.postTranslate(posX, posY);
                // These are the fitted image's on-screen size at zoom 1. In that example they come
                // to 400 - 0 = 400 wide and 400 - 200 = 200 high.
                this.contentWidth = this.viewWidth - (2 * posX);
                this.contentHeight = this.viewHeight - (2 * posY);
                this.setImageMatrix(this.matrix);
            }

            this.clampTranslation();
        }
    }

    /**
     * A drag moves an axis only when the zoomed content is larger than the view on that axis.
     * Smaller content stays where clamping places it.
     */
    float axisDelta(final float delta, final float viewSize, final float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    /**
     * Returns the shift that brings translation into [minTrans, maxTrans]. Content smaller than
     * the view must lie fully inside it, so the range runs from 0 to the slack. Larger content
     * must cover the view, so the range runs from viewSize - contentSize up to 0. Example with
     * view 400 and content 800: a translation of 50 gives -50, putting the edge at 0, and -500
     * gives +100, bringing it to -400.
     */
    float computeFixDelta(final float translation, final float viewSize, final float contentSize) {
        final float minTrans;
        final float maxTrans;

        if(contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if(translation < minTrans) {
            return -translation + minTrans;
        }

        if(translation > maxTrans) {
            return -translation + maxTrans;
        }

        return 0;
    }

    private void init(final Context context) {
        // The view is made clickable so that performClick on a tap reaches any click listener.
        super.setClickable(true);
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        this.setImageMatrix(this.matrix);
        this.setScaleType(ScaleType.MATRIX);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // Each event goes to the scale detector first, so a pinch updates zoom in
                // ScaleListener before the drag handling below runs.
                scaleDetector.onTouchEvent(event);
                final PointF currentPoint = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(currentPoint);
                        startTouch.set(lastTouch);
                        touchMode = DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == DRAG) {
                            // Deltas are measured from the previous event, not from the start, so
                            // each move adds only the new distance.
                            final float deltaX = currentPoint.x - lastTouch.x;
                            final float deltaY = currentPoint.y - lastTouch.y;
                            final float fixTransX = axisDelta(deltaX, viewWidth, contentWidth * zoom);
                            final float fixTransY = axisDelta(deltaY, viewHeight, contentHeight * zoom);
                            matrix.postTranslate(fixTransX, fixTransY);
                            clampTranslation();
                            lastTouch.set(currentPoint.x, currentPoint.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;
                        // The lift position is compared with the touch-down position. With
                        // truncation to int, a lift less than 3 px away on both axes counts as a
                        // click.
                        final int xDiff = (int) Math.abs(currentPoint.x - startTouch.x);
                        final int yDiff = (int) Math.abs(currentPoint.y - startTouch.y);
                        if (xDiff < CLICK && yDiff < CLICK) {
                            performClick();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;
                }

                // The matrix is reapplied and the view redrawn after every event, even when
                // nothing changed. Returning true consumes every event.
                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    ScaleGestureDetector scaleDetector;
    Context context;
    final int CLICK = 3;
    Matrix matrix;
    float[] matrixValues;
    final int NONE = 0;
    final int DRAG = 1;
    /**
     * ZOOM is set when a pinch begins. Only DRAG allows panning, so moves after a pinch do not pan
     * until a new ACTION_DOWN.
     */
    final int ZOOM = 2;
    int touchMode = NONE;

    int prevWidth;
    int prevHeight;
    int viewWidth;
    int viewHeight;
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();

    /**
     * zoom is a multiple of the fitted scale and is held within [minZoom, maxZoom]. setMaxZoom
     * changes only the upper bound.
     */
    float minZoom = 1f;
    float maxZoom = 3f;
    float zoom = 1f;
    protected float contentWidth;
    protected float contentHeight;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector scaleDetector) {
            // When a limit is hit, scale is recomputed so the matrix changes only by the factor
            // that is left. Example: at zoom 2.5 with maxZoom 3, a factor of 1.6 would reach 4, so
            // zoom becomes 3 and scale becomes 3 / 2.5 = 1.2.
            float scale = scaleDetector.getScaleFactor();
            final float previousZoom = zoom;
            zoom *= scale;

            if (zoom > maxZoom) {
                zoom = maxZoom;
                scale = maxZoom / previousZoom;
            } else if (zoom < minZoom) {
                zoom = minZoom;
                scale = minZoom / previousZoom;
            }

            // While either axis of the zoomed image still fits inside the view, scaling is about
            // the view centre, which keeps the image centred. Once the image is larger than the
            // view on both axes, scaling follows the pinch focus.
            if (contentWidth * zoom <= viewWidth || contentHeight * zoom <= viewHeight) {
                matrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
            } else {
                matrix.postScale(scale, scale, scaleDetector.getFocusX(), scaleDetector.getFocusY());
            }

            clampTranslation();
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector scaleDetector) {
            touchMode = ZOOM;
            return true;
        }
    }
}
