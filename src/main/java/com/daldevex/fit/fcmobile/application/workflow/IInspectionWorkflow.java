package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.fcmobile.application.IMPCSelector;

public interface IInspectionWorkflow extends IWorkflow
{
  /*
   * Gets value indicating if we are in home state.
   */
  public boolean getIsInHomeState();

  /*
   * Force the workflow in home state.
   */
  public void GoToHomeState();

  /**
   * Raised on entering home state. Multi-fiber SetConfiguration is accepted only in that state.
   */
  public IEventHandlerEvent EnteredHomeState();

  /*
   * Gets the Mating Plate Configuration selector to select the MPC at the beginning of the inspection process.
   */
  public IMPCSelector getMPCSelector();

}
