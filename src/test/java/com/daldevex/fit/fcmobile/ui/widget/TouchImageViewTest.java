/*
 * Checks that a two-finger spread on TouchImageView enlarges the image and that resetScale brings
 * it back to the fitted size. The test reads the view's scale from the X scale entry of its image
 * matrix through scaleOf. It drives the gesture with synthetic MotionEvents from pinch, all
 * sharing one down time so the view sees them as a single gesture.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchImageViewTest
{
    @Test
    public void pinchZoomsAndResetScaleFitsAgain()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchImageView view = new TouchImageView(activity);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A 100 by 100 bitmap in a 1000 by 1000 layout fits at a scale of 1000 / 100 = 10, which
        // is the value checked before and after the gesture.
        view.layout(0, 0, 1000, 1000);
        assertEquals(10f, scaleOf(view), 0.001f);

        // Two fingers spreading apart around the centre.
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 350, 650));
        // The action carries pointer index 1 in its index bits, so this event adds the second
        // finger at x 650.
        view.onTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 350, 650));
        // Six moves with spread 0, 50 and so on up to 250, ending with the fingers at x 100 and
        // 900, so the gap grows from 300 to 800.
        for (int spread = 0; spread <= 250; spread += 50)
            view.onTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, 350 - spread, 650 + spread));
        assertTrue(scaleOf(view) > 10f);

        view.resetScale();
        assertEquals(10f, scaleOf(view), 0.001f);
    }

    /**
     * Both fingers sit at y 500. When pointers is 1, only x0 is used, and x1 is ignored.
     */
    private static MotionEvent pinch(long down, int action, int pointers, float x0, float x1)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        float[] xs = { x0, x1 };
        for (int i = 0; i < pointers; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static float scaleOf(TouchImageView view)
    {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
