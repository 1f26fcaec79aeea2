/*
 * Static helpers, each of which builds one breadcrumb object from app or device state and passes
 * it to the shared Reporter. Every helper catches Exception, logs the failure and prints the stack
 * trace, so an error in building or recording a crumb never reaches the caller. The share helper
 * also records a social event for its target.
 */
package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IReadingsLogger;
import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

/*
 * "Cut the Breadcrumb Trail!"
 */
public class Breadknife
{
	/**
	 * One logger, named after the class, shared by every helper.
	 */
	private static final ILogger Logger = FCMLog.getLogger(Breadknife.class.getSimpleName());
	// Image Breadcrumb
	public static void makeImageBreadcrumb(
			IMicroscope microscope, 
			ICaptureWorkflow workflow, 
			IReporting archivingOptions, 
			IP5000i settings,
			boolean isSaved)
	{
		try
		{
			// Any workflow that is not an ITestWorkflow, null included, counts as a capture
			// workflow.
			boolean isCaptureWorkflow = !(workflow instanceof ITestWorkflow);
			CrumbImage crumb = new CrumbImage(microscope, workflow, archivingOptions, settings, isSaved, isCaptureWorkflow);
			Reporter.getReporter().recordBreadcrumb(crumb);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}
	
	// Report Breadcrumb
	public static void makeReportBreadcrumb(
			IMicroscope microscope, 
			ITestWorkflow workflow, 
			IReporting archivingOptions, 
			IP5000i settings,
			CombinedInspectionResult cir,
			boolean isSaved)
	{
		try
		{
			// The workflow parameter is an ITestWorkflow, so the flag that makeImageBreadcrumb
			// derives is simply false here.
			boolean isCaptureWorkflow = false; 
			CrumbReport crumb = new CrumbReport(
					microscope, 
					workflow, 
					archivingOptions, 
					settings, 
					isSaved, 
					isCaptureWorkflow,
					cir);
			Reporter.getReporter().recordBreadcrumb(crumb);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}

	// Power Reading Breadcrumb
	public static void makePowerReadingBreadcrumb(IReadingsLogger readingsLogger, IOPMDevice opmDevice)
	{
		try
		{
			// The argument order is reversed from this method's parameters: the crumb constructor
			// takes the device first.
			CrumbPowerReading crumb = new CrumbPowerReading(opmDevice, readingsLogger);
			Reporter.getReporter().recordBreadcrumb(crumb);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}
	
	    
	// Share Breadcrumb
	public static void makeShareBreadcrumb(String target, int readings, int reports, int groups, int images)
	{
		try
		{
			CrumbShare crumb = new CrumbShare(target, readings, reports, groups, images);
			Reporter.getReporter().recordBreadcrumb(crumb);
			// This is a separate event, so if recordBreadcrumb throws, the social record is
			// skipped.
			Reporter.getReporter().recordSocial(target, "Share", null);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}

	// Import Breadcrumb
	public static void makeImportBreadcrumb(IDevice device, int readings, int reports, int groups, int images)
	{
		try
		{
			// Records the same counts as makeShareBreadcrumb, but tied to the source device
			// instead of to a share target.
			CrumbImport crumb = new CrumbImport(device, readings, reports, groups, images);
			Reporter.getReporter().recordBreadcrumb(crumb);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}
	
	// State Breadcrumb
	public static void makeStateBreadcrumb(IDevice device, CrumbState.Action action, String fromState, String toState)
	{
		try
		{
			// Takes the predefined action enum, while makeCustomStateBreadcrumb below follows the
			// same path with a free-form action string.
			CrumbState crumb = new CrumbState(device, action, fromState, toState);
			Reporter.getReporter().recordBreadcrumb(crumb);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}
	
	// Custom state breadcrumb
	public static void makeCustomStateBreadcrumb(IDevice device, String action, String fromState, String toState)
	{
		try
		{
			CrumbState crumb = new CrumbState(device, action, fromState, toState);
			Reporter.getReporter().recordBreadcrumb(crumb);
		}
		catch (Exception ex)
		{
			Logger.Error("Could not make breadcrumb.", ex);
			ex.printStackTrace();
		}
	}
}
