package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;

import java.io.File;

/**
 * The Workflow interface.
 */
public interface IWorkflow extends INotifyPropertyChanged
{

  /**
   * Get current workflow's active status. True is active.
   */
  boolean getIsActive();

  /**
   * Set current workflow's active status. True is active.
   */
  void setIsActive(boolean value);

  /*
   * Gets a value indicating whether this workflow is selected.
   */
  boolean getIsSelected();

  /*
   * Get the manager of the workflow.  NULL if none
   */
  IWorkflowManager getWorkflowManager();

  /**
   * File most recently saved by this workflow. The contract does not say what is returned before
   * the first save.
   */
  File getLastSavedFile();

}
