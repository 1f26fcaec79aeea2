/*
 * Builds an uncompressed, one-byte-per-pixel frame 6 pixels wide, which is not a multiple of 4. It
 * converts the frame through SmartFiberMessageConverter and VideoImage, then checks every pixel,
 * so a row starting at a padded offset would show up as a shifted value.
 */
package com.daldevex.fit.smartclassfiber;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A microscope's uncompressed frame whose width is not a multiple of 4 becomes an unsheared bitmap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFrameTest
{
    @Test
    public void rowsOfAnOddWidthFrameStayInPlace()
    {
        int width = 6, height = 3;
        // The pixel bytes follow a 14-byte header, and the width and height are written at offsets
        // 2 and 4.
        byte[] message = new byte[14 + width * height];
        message[1] = 1; // one byte a pixel, uncompressed
        message[2] = (byte) width;
        message[4] = (byte) height;
        for (int i = 0; i < width * height; i++)
            message[14 + i] = (byte) (10 * i);

        Bitmap bitmap = VideoImage.CreateBitmap(SmartFiberMessageConverter.CreateVideoFrame(message));
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                assertEquals(10 * (y * width + x), bitmap.getPixel(x, y) & 0xff);
    }
}
