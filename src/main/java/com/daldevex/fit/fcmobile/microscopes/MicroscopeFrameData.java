/*
 * Carries one video frame as event data: pixel bytes, dimensions and per-frame focus and scale
 * metrics. The constructor unpacks a VideoImage into these fields, and the setters let callers
 * fill or replace any of them afterwards. In MicroscopeBase, ComputeFocusQualities reads the
 * width, height and bytes to score focus.
 */
package com.daldevex.fit.fcmobile.microscopes;

import android.graphics.PixelFormat;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.smartclassfiber.VideoImage;

public class MicroscopeFrameData extends EventArgs {

    /**
     * Holds the array reference it is given, so the constructor shares the VideoImage's array.
     */
    private byte[] _imageBytes;
    private PixelFormat _pixelFormat;
    private int _width;
    private int _height;
    private int _stride;
    /**
     * Neither the raw bins nor the pixel format is set by the constructor; they stay null until
     * their setters run.
     */
    private long[] _rawBins;
    private double _umPerPixel;
    private double _focusQuality;
    private double _focusHighWaterMark;
    private double _minFocusThreshold;
    private double _maxFocusThreshold;

    private double _rawFocus;

    public void setImageBytes(byte[] value) {
        _imageBytes = value;
    }

    public byte[] getImageBytes() {
        return _imageBytes;
    }

    public void setPixelFormat(PixelFormat value) {
        _pixelFormat = value;
    }

    public PixelFormat getPixelFormat() {
        return _pixelFormat;
    }

    public void setWidth(int value) {
        _width = value;
    }

    public int getWidth() {
        return _width;
    }

    public void setHeight(int value) {
        _height = value;
    }

    public int getHeight() {
        return _height;
    }

    public void setStride(int value) {
        _stride = value;
    }

    public int getStride() {
        return _stride;
    }

    public void setRawBins(final long[] value) {
        _rawBins = value;
    }

    public long[] getRawBins() {
        return _rawBins;
    }

    public void setUmPerPixel(double value) {
        _umPerPixel = value;
    }

    public double getUMPerPixel() {
        return _umPerPixel;
    }

    public void setFocusQuality(double value) {
        _focusQuality = value;
    }

    public double getFocusQuality() {
        return _focusQuality;
    }

    public void setFocusHighWaterMark(double value) {
        _focusHighWaterMark = value;
    }

    public double FocusHighWaterMark() {
        return _focusHighWaterMark;
    }


    public void setMinFocusThreshold(double value) {
        _minFocusThreshold = value;
    }

    public double getMinFocusThreshold() {
        return _minFocusThreshold;
    }

    public void setMaxFocusThreshold(double value) {
        _maxFocusThreshold = value;
    }

    public double getMaxFocusThreshold() {
        return _maxFocusThreshold;
    }

    public void setRawFocus(double value) {
        _rawFocus = value;
    }

    public double getRawFocus() {
        return _rawFocus;
    }


    public MicroscopeFrameData(VideoImage image) {
        _width = image.Width;
        _height = image.Height;
        // Assumes rows with no padding. For example, a width of 640 at 2 bytes per pixel gives a
        // stride of 1280.
        _stride = image.Width * image.BytesPerPixel;
        // The switch has only a default branch, so every BytesPerPixel value takes the same path.
        switch (image.BytesPerPixel) {
            default:
                _imageBytes = image.Image;
                // Converts nanometres to micrometres, so 2500 nm becomes 2.5 µm.
                _umPerPixel = (image.NMPerPixel) / 1000.0;
                _focusQuality = image.FocusQuality;
                _focusHighWaterMark = image.FocusHighWaterMark;

                // focus thresholds are packed into the low two bytes of FiberCenterX
                long minFocusThreshold = 0xff & image.FiberCenterX;
                // Example: FiberCenterX 0x1E0A gives a minimum of 10 from the low byte and a
                // maximum of 30 from the next byte.
                _minFocusThreshold = minFocusThreshold;
                long maxFocusThreshold = 0xff & (image.FiberCenterX >> 8);
                _maxFocusThreshold = maxFocusThreshold;
                // Example: a FiberCenterY of 4250 gives a raw focus of 42.5.
                _rawFocus = image.FiberCenterY / 100.0;
                break;
        }
    }
}
