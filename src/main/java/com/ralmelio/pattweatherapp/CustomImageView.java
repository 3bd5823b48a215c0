/*
 * An ImageView that handles its own touches, panning the bitmap with one finger and pinch-zooming
 * it with two, both through an image Matrix. onTouch copies the current matrix into savedMatrix
 * when a gesture starts. On each move, drag or zoom rebuilds the matrix from that copy plus the
 * change since the gesture began, so per-event changes never pile up. onSizeChanged and setBitmap
 * supply the view and bitmap sizes that the bounds checks read; both stay -1 until set. setBitmap
 * centres the bitmap at scale 1 using the current view size.
 */
package com.ralmelio.pattweatherapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomImageView extends ImageView implements View.OnTouchListener {
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture; otherwise DRAG or ZOOM, chosen in onTouch and read on each move.
     */
    private int mode = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Touch position at ACTION_DOWN; drag may rewind it to the last accepted value to hold a
     * bound.
     */
    private PointF startPoint = new PointF();
    /**
     * Midpoint of the two fingers at pinch start, used as the zoom pivot.
     */
    private PointF midPoint = new PointF();
    private Point imageOffset = new Point();

    /**
     * Finger spacing at pinch start; the divisor for the zoom ratio.
     */
    private float startDistance = 1.0F;
    private float scaleRatio;
    /**
     * Reused buffer for Matrix.getValues, which fills all nine entries.
     */
    private float matrixValues[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The last accepted pointer and start positions, restored when a drag would cross a bound.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float lastStartX = 0;
    private float lastStartY = 0;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    /**
     * Cleared by zoom when the scaled image fits inside the view on both axes.
     */
    private boolean canDrag = true;

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnTouchListener(this);
    }

    /**
     * Averages the first two pointers, so the event must carry at least two.
     */
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Euclidean distance, e.g. pointers at (0,0) and (30,40) give 50.
        return (float) Math.sqrt(x * x + y * y);
    }

    public void drag(MotionEvent event) {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
        boolean dragX = true;
        boolean dragY = true;

        // left and top are the current translation; right and bottom are how far the scaled image
        // overhangs the view's right and bottom, e.g. width 1000 at scale 1, left -200, view 600
        // gives right 200.
        matrix.getValues(matrixValues);
        left = matrixValues[Matrix.MTRANS_X];
        top = matrixValues[Matrix.MTRANS_Y];
        right = bitmapWidth * matrixValues[Matrix.MSCALE_X] + left - viewWidth;
        bottom = bitmapHeight * matrixValues[Matrix.MSCALE_X] + top - viewHeight;

        float currentX = event.getX();
        float currentY = event.getY();

        float deltaX = currentX - startPoint.x;
        float deltaY = currentY - startPoint.y;

        if (left < 0) {
            left = left + deltaX;
        } else {
            left = left + (-1 * deltaX);
        }

        // If this move would pull the right edge inside the view, or the adjusted left passes
        // zero, horizontal motion is frozen when both hold, or otherwise rewound to the last
        // accepted position.
        if (right + deltaX < 0 || left > 0) {
            if (right + deltaX < 0 && left > 0) {
                dragX = false;
            } else {
                currentX = lastX;
                this.startPoint.x = lastStartX;
            }
        }

        if (top < 0) {
            top = top + deltaY;
        } else {
            top = top + (-1 * deltaY);
        }

        // Same rule vertically, using bottom and the adjusted top.
        if (bottom + deltaY < 0 || top > 0) {
            if (bottom + deltaY < 0 && top > 0) {
                dragY = false;
            } else {
                currentY = lastY;
                this.startPoint.y = lastStartY;
            }
        }

        // The translation is applied to the gesture-start copy, so it is the total offset since
        // ACTION_DOWN.
        if (canDrag) {
            matrix.set(savedMatrix);
            matrix.postTranslate(
                    dragX ? (currentX - this.startPoint.x) : 0,
                    dragY ? (currentY - this.startPoint.y) : 0
            );

            setImageMatrix(matrix);

            // Only axes that moved update the fallback values used by the clamp branches above.
            if (dragX)
                lastX = currentX;
            if (dragY)
                lastY = currentY;
            if (dragX)
                lastStartX = this.startPoint.x;
            if (dragY)
                lastStartY = this.startPoint.y;
        }
    }

    public void zoom(MotionEvent event) {
        matrix.getValues(this.matrixValues);

        float currentDistance = spacing(event);
        float scaledImageWidth = this.matrixValues[Matrix.MSCALE_X] * this.bitmapWidth;
        float scaledImageHeight = this.matrixValues[Matrix.MSCALE_X] * this.bitmapHeight;

        boolean isZoomingIn = (currentDistance > this.startDistance);
        // Pinching in is ignored once the current scale is below 1; pinching out is always
        // applied.
        if (!isZoomingIn && matrixValues[Matrix.MSCALE_X] < 1) {
            return;
        }

        // Uses the size before this event's scaling; dragging is allowed while either axis
        // overflows the view.
        if (scaledImageWidth > viewWidth || scaledImageHeight > viewHeight) {
            canDrag = true;
        } else {
            canDrag = false;
        }

        float viewCenterX = viewWidth / 2;
        float viewCenterY = viewHeight / 2;

        matrix.set(savedMatrix);
        // The ratio is the total spread since pinch start applied to the copy: 100 px apart at
        // start and 150 now gives 1.5 times savedMatrix.
        this.scaleRatio = currentDistance / this.startDistance;
        // Pivots at the pinch midpoint on axes where the image overflows the view, otherwise at
        // the view centre.
        matrix.postScale(scaleRatio, scaleRatio,
                scaledImageWidth > this.viewWidth ? this.midPoint.x : viewCenterX,
                scaledImageHeight > this.viewHeight ? this.midPoint.y : viewCenterY);

        setImageMatrix(matrix);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                startDistance = spacing(event);
                // A second finger closer than 10 px is ignored, which keeps a tiny spacing out of
                // the divisor; mode stays DRAG.
                if (startDistance > 10f) {
                    savedMatrix.set(matrix);
                    setMidPoint(midPoint, event);
                    mode = ZOOM;
                }
                break;
            }
            // Any finger lifting ends the gesture; later moves do nothing until a fresh
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                mode = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == DRAG) {
                    drag(event);
                } else if (mode == ZOOM) {
                    zoom(event);
                }
                break;
            }
        }

        // Consuming every event keeps this view receiving the rest of the gesture.
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, keeping the current image and matrix.
        if (bitmap != null) {
            this.setImageBitmap(bitmap);
            this.bitmapWidth = bitmap.getWidth();
            this.bitmapHeight = bitmap.getHeight();
            // Centring offset: a 600x800 view and a 400x400 bitmap give (100, 200).
            this.imageOffset.x = (this.viewWidth / 2) - (this.bitmapWidth / 2);
            this.imageOffset.y = (this.viewHeight / 2) - (this.bitmapHeight / 2);
            // Reset discards any earlier zoom and pan.
            matrix.reset();
            matrix.postTranslate(this.imageOffset.x, this.imageOffset.y);
            setImageMatrix(matrix);
        }
    }
}
