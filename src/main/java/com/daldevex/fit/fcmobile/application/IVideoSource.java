package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.fcmobile.microscopes.VideoFrameData;

/**
 * For devices or models that are sources of continuous streaming video.
 */
public interface IVideoSource
{
    IActionT<VideoFrameData> NewVideoFrame();
}
