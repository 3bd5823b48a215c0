/*
 * Drives CustomImageView with hand-built touch events on an 800 by 600 view and reads back its
 * image matrix, checking centring, pinch zoom about the view centre and the drag limits.
 */
package com.ralmelio.pattweatherapp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomImageViewTest {

    private static CustomImageView view(int bitmapWidth, int bitmapHeight) {
        CustomImageView view = new CustomImageView(RuntimeEnvironment.getApplication());
        view.setScaleType(ImageView.ScaleType.MATRIX); // as fragment_firemap sets it
        view.layout(0, 0, 800, 600);
        view.setBitmap(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888));
        return view;
    }

    private static float[] values(CustomImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    private static void touch(CustomImageView view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void pinch(CustomImageView view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, 300, 300);
        // The pointer index shifted into the action marks the second pointer going down. The
        // fingers start from pixels apart along x, and MOVE changes that distance to to, so the
        // zoom factor is to divided by from.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 300 + from, 300);
        touch(view, MotionEvent.ACTION_MOVE, 300, 300, 300 + to, 300);
        touch(view, MotionEvent.ACTION_UP, 300, 300);
    }

    @Test
    public void centresAndPinchZoomsAroundTheViewCentreDownToBelowOne() {
        CustomImageView view = view(400, 200);
        // A 400 by 200 bitmap in an 800 by 600 view is centred at ((800-400)/2, (600-200)/2) =
        // (200, 200).
        assertEquals(200, values(view)[Matrix.MTRANS_X], 0.01);
        assertEquals(200, values(view)[Matrix.MTRANS_Y], 0.01);
        pinch(view, 100, 200);
        float[] zoomed = values(view);
        // A finger spacing of 100 growing to 200 doubles the scale; keeping the centre (400, 300)
        // fixed gives x = 400 - 2*(400-200) = 0 and y = 300 - 2*(300-200) = 100.
        assertEquals(2, zoomed[Matrix.MSCALE_X], 0.01);
        assertEquals(0, zoomed[Matrix.MTRANS_X], 0.01);
        assertEquals(100, zoomed[Matrix.MTRANS_Y], 0.01);
        pinch(view, 200, 50);
        // A spacing of 200 shrinking to 50 multiplies the scale by 0.25, taking it from 2 to 0.5.
        assertEquals(0.5, values(view)[Matrix.MSCALE_X], 0.01);
        // below a scale of one, shrinking stops
        pinch(view, 200, 100);
        assertEquals(0.5, values(view)[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void dragMovesTheImageUntilAnEdgeWouldComeInside() {
        CustomImageView view = view(1600, 1200);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 120);
        // The 1600 by 1200 bitmap starts at (-400, -300), and moving the finger by (50, 20) shifts
        // it to (-350, -280).
        assertEquals(-350, values(view)[Matrix.MTRANS_X], 0.01);
        assertEquals(-280, values(view)[Matrix.MTRANS_Y], 0.01);
        touch(view, MotionEvent.ACTION_MOVE, 600, 120);
        // This move would put the left edge at x 100, inside the view, so x stays at -350.
        assertEquals(-350, values(view)[Matrix.MTRANS_X], 0.01);
    }
}
