package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

/**
 * getWorkflowManager returns only the untyped base, so callers cast to this to reach the selection
 * and the workflow list.
 */
public interface IWorkflowManagerT<T extends IWorkflow> extends IWorkflowManager
{

  /*
   * Raised when a property changes
   */
  public IPropertyChangedEvent PropertyChanged();

  /*
   * Gets the selected workflow
   */
  public T getSelectedWorkflow();

  /*
   * Gets the list of all available workflows
   * Collection may change during time.
   */
  public ReadOnlyObservableCollection<T> getAvailableWorkflows();
}
