package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.IParameterizedCATCommandT2;
import com.daldevex.fit.applications.events.ICATEvent;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionDocumentModel;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;

/**
 * The ITestWorkflow interface.
 */
public interface ITestWorkflow extends ICaptureWorkflow
{

  /**
   * In single inspection this can switch to a new endface, so endface state read before running it
   * may be stale afterwards.
   */
  @SuppressWarnings("unused")
  /*
   * ** TestFiber **
   * Synopsis: Test the fiber at the current endface.
   * Occurs when Test button is pressed.
   * The current endface might change to a new endface in case the workflow is in single inspection.
   * Available States: While workflow is alive, regardless of whether it was frozen before.
   */
  public ICATCommand getTestFiber();

  /*
   * ** InspectionStarted **
   * Synopsis: An inspection is about to start.  
   */
  public ICATEvent getInspectionStartedEvent();

  /*
   * ** SaveReport **
   * Synopsis: Save the PDF report.
   * The file name is generated based on the parameters underneath
   * Accepted at: Finished an inspection not canceled by user.
   * Failed case: The workflow is alive, but no inspection has been done
   * 
   */
  public IParameterizedCATCommandT2<String, String> getSaveReport();

  /*
   * ** IsOpenedFileState **
   * Accepted at: After open workflow from files menu, files/images explorer or startup.
   * 
   */
  public boolean getIsOpenedFileState();

  /*
   * ** InspectionCompleted **
   * Synopsis: An inspection has completed without errors and results can be retrieved via getLastInspectionResult()
   
   * Also, without this event, the last inspection results is not known...
   */
  public ICATEvent getInspectionCompletedEvent();

  /**
   * Same precondition as SaveReport: only after an inspection has finished and was not cancelled
   * by the user. Before any inspection it is not accepted.
   */
  @SuppressWarnings("unused")
  /*
   * ** ViewReport **
   * Synopsis: View the PDF report.
   * Occurs when Report button is pressed.
   * Available States: Finished an inspection not canceled by user.
   */
  public ICATCommand getViewReport();

  /**
   * Shares ViewReport's precondition. In multi-fiber workflows the Result button maps to
   * ViewCurrentInspection instead.
   */
  @SuppressWarnings("unused")
  /*
   * ** ViewReportDetails **
   * Synopsis: View detailed Report.
   * Occurs when result button is pressed.
   * Available States: Finished an inspection not canceled by user.
   */
  public ICATCommand getViewReportDetails();

  /*
   * ** InspectionDocument **
   * Synopsis: The model of the inspection document
   */
  public IInspectionDocumentModel getInspectionDocumentModel();

  /*
   * ** LastInspectionResult **
   * Synopsis: The result of the last inspection
   */
  public CombinedInspectionResult getLastInspectionResult();

  /*
   * ** IsFrozen **
   * Synopsis: The workflow is frozen and can no longer change the inspection parameters.
   */
  public boolean getIsFrozen();

  /*
   * ** IsArchived **
   * Synopsis: The workflow is frozen because results have been archived and thus are no longer displayed in the main map.
   */
  public boolean getIsArchived();

  /*
   * ** IsInspected **
   * Synopsis: Gets a value indicating whether the workflow has been inspected.
   */
  public boolean getIsInspected();

}
