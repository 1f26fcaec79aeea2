package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnet.EventArgs;

/**
 * Holds event arguments for a video image
 */
public class VideoImageEventArgs extends EventArgs {

    /**
     * Stores the given reference without copying it; null is accepted.
     */
    private VideoImage _image;

    public VideoImage getImage() {
        return _image;
    }

    /**
     * @param image
     */
    public VideoImageEventArgs(VideoImage image) {
        this._image = image;
    }
}
