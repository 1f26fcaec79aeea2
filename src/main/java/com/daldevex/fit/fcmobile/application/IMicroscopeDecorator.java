package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.fcmobile.microscopes.MicroscopeBase;

/**
 * An interface that combines a video source and a focus metrics source
 * and gives access to the underlying microscope.
 * 
 * @see IVideoSource
 * @see IFocusMetricsSource
 * @see MicroscopeBase
 * 
 */
public interface IMicroscopeDecorator extends IVideoSource, IFocusMetricsSource
{
	/**
	 * The microscope behind the video and focus data this object supplies.
	 */
	MicroscopeBase getMicroscope();
}
