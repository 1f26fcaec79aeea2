/*
 * Bundles one frame's size, pixel bytes and focus readings, filled field by field from a
 * VideoImage; FocusType starts as NONE.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.smartclassfiber.VideoImage;

public class VideoFrameData {
    public int Width, Height, Stride;
    public byte[] ImageBytes;
    public FocusRegion FocusType = FocusRegion.NONE;
    public int Focus;
    public int FocusHW;

    public VideoFrameData() {}

    public VideoFrameData(VideoImage videoImage) {
        Width= videoImage.Width;
        Height = videoImage.Height;
        // Row length in bytes with no padding, e.g. 640 pixels at 3 bytes each gives 1920.
        Stride = videoImage.Width * videoImage.BytesPerPixel;
        ImageBytes = videoImage.Image;
        Focus = videoImage.FocusQuality;
        FocusHW = videoImage.FocusHighWaterMark;
    }
}
