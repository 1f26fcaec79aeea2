package com.daldevex.fit.fcmobile.application.workflow;

/**
 * The WorkflowManager interface.
 */
public interface IWorkflowManager
{

}
