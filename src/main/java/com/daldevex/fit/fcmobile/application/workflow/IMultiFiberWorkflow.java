package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ConsolidatedReportEventArgs;

/**
 * Fiber indices are 0-based throughout. DefaultMultiFiberTestConfig adds 1 when naming, so index 0
 * becomes fiber number 1.
 */
public interface IMultiFiberWorkflow extends ITestWorkflow
{

  /*
  * ** ReportProgressUpdated **
  * Synopsis: Update progress report.
  * Available States: During a multi-fiber workflow.
  */
  public IEventHandlerTEvent<ConsolidatedReportEventArgs> ReportProgressUpdated();

  /**
   * Moves on from getCurrentFiberIndex and takes no index, unlike GoToFiberIndex.
   */
  @SuppressWarnings("unused")
  /*
   * ** NextFiber **
   * Synopsis: Skip to the next fiber/item to capture/inspect.
   * Occurs when Next button is pressed
   * Available States: During a multi-fiber workflow.
   */
  public ICATCommand getNextFiber();

  /**
   * Restarts from the first fiber rather than returning to home state. SetConfiguration is
   * accepted only at home state.
   */
  @SuppressWarnings("unused")
  /*
   * ** StartOver **
   * Synopsis: Start the inspection from the beginning.
   * Occurs when Start Over button is pressed
   * Available States: During a multi-fiber workflow.
   */
  public ICATCommand getStartOver();

  /**
   * Fails the current fiber by user decision, independently of the inspection result.
   */
  @SuppressWarnings("unused")
  /*
   * ** RejectFiber **
   * Synopsis: Fail/reject the fiber/endface.
   * Occurs when Reject button is pressed.
   * Available States: During a multi-fiber workflow.
   */
  public ICATCommand getRejectFiber();

  /**
   * The parameter is a 0-based fiber index and need not equal getCurrentFiberIndex.
   */
  @SuppressWarnings("unused")
  /*
   * ** ClearInspectionResult **
   * Synopsis: Clear the inspection result of the fiber with the specified index.
   * Occurs when inspection results are cleared via main map context.
   * Available States: During a multi-fiber workflow.
   */
  public ICATCommandT<Integer> getClearInspectionResult();

  /**
   * Index is 0-based. Both the carousel and the main map button check CanGoToFiberIndex with the
   * same index before this runs.
   */
  @SuppressWarnings("unused")
  /*
   * ** GoToFiberIndex **
   * Synopsis: Go to fiber with the specified index.  Index starts with 0.
   * Occurs when fiber index is selected from a carousel.
   * Available States: During a multi-fiber workflow.
   */
  public ICATCommandT<Integer> getGoToFiberIndex();

  /*
   * ** CanGoToFiberIndex **
   * Synopsis: Determine whether it's possible to go to the specified fiber index.
   * Checked when GoToFiberIndex is invoked via either carousel or by clicking the main map's fiber index button.
   * Available States: During a multi-fiber workflow.
   */
  public boolean CanGoToFiberIndex(int newFiberIndex);

  /*
   * ** SetConfiguration **
   * Synopsis: Set the fiber configuration to use for the multi-fiber test
   * Accepted at: Home state and before the InspectionStarted event
   * Failed case: If any other state
   */
  public void SetConfiguration(IMultiFiberTestConfiguration configuration);

  /*
   * ** getConfiguration **
   * Synopsis: Get the fiber configuration.
   */
  public IMultiFiberTestConfiguration getConfiguration();

  /*
   * ** CurrentFiberIndex **
   * Synopsis: Gets the fiber index for which we currently making or about to make an inspection.
   * It's not necessarily the index of the last inspected previously
   * In multi-fiber tests, this synchronizes with the FiberIndex selection button on the main map
   */
  public int getCurrentFiberIndex();

  /*
   * ** TestedFiberCount **
   * Synopsis: Gets the number of tested fibers.
   */
  public int getTestedFiberCount();

  /*
   * ** CurrentInspectionResult **
   * Synopsis: Gets the result for the clas of inspection for the current fiber.
   * In single-fiber tests, this is the result of the single file inspection.
   */
  public CombinedInspectionResult getCurrentInspectionResult();

  /*
   * ** ViewCurrentInspection **
   * Synopsis: View the current fiber's inspection details.
   * Occurs when Result button is pressed during a multi-fiber workflow.
   * In multi-fiber tests, this is the same as clicking on the FiberIndex button on the main map, e.g. 3 of 4
   * Available States: During a multi-fiber workflow.
   */
  public ICATCommand getViewCurrentInspection();

  /*
   * ** DataDirectory **
   * Synopsis: Get the Test Folder where reports and images are saved.
   */
  public String getDataDirectory();

  /*
   * ** CurrentTestName **
   * Synopsis: Get the name of the current test e.g. "Fiber 1"
   */
  public String getCurrentTestName();

  /**
   * Boxed Boolean: unboxing it directly throws if null is returned.
   */
  @SuppressWarnings("unused")
  /*
   * ** CurrentTestResult **
   * Synopsis: Get the result of the current test.
   */
  public Boolean getCurrentTestResult();

  /*
   * ** CurrentTestComments **
   * Synopsis: Get the additional comments of the current test.
   */
  public String getCurrentTestComments();

  /**
   * Comments belong to the current test, whose name comes from the configuration for
   * getCurrentFiberIndex.
   */
  @SuppressWarnings("unused")
  /*
   * ** SetCurrentTestComments **
   * Synopsis: Set the additional comments of the current test.
   */
  public void setCurrentTestComments(String value);

}
