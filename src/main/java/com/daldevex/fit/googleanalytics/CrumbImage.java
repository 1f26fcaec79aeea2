/*
 * An image breadcrumb that fixes the type to CrumbType.Image and leaves every recorded value to
 * the CrumbMicroscope constructor it calls.
 */
package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;

public class CrumbImage extends CrumbMicroscope 
{
	protected CrumbImage(IMicroscope microscope, 
			ICaptureWorkflow workflow, 
			IReporting archivingOptions, 
			IP5000i settings, 
			boolean isSaved, 
			boolean isCaptureWorkflow)
	{
		super(CrumbType.Image, microscope, workflow, archivingOptions, settings, isSaved, isCaptureWorkflow);
	}
}
