/*
 * Plain serializable holder for per-image capture data: focus readings, microscope and
 * magnification details, the fiber circle found in the image, the pixel scale, how many images
 * were summed, and a time stamp.
 */
package com.daldevex.fit.fcmobile.graphix;

import com.daldevex.fit.fcmobile.microscopes.FocusRegion;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;

import java.io.Serializable;

public class ImageMetadata implements Serializable {

	private static final long serialVersionUID = -4251747867422400945L;
	
	public double FocusQuality;
	public double RawFocusQuality;
	public double FocusHighWaterMark;
	public FocusRegion FocusRegion;
	public MagnificationType Magnification;
	public MicroscopeType MicroscopeType;
	public FiberCircle FiberCircle;
	public String MicroscopeFullName;
	public String MicroscopeSensor;
	public double MicronsPerPixel;
	public int NumImagesSummed;
    public long TimeStamp;
	
}
