/*
 * Specializes the generic workflow manager to inspection workflows and adds no members of its own.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.fcmobile.application.workflow.IInspectionWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.IWorkflowManagerT;

public interface IInspectionWorkflowManager extends IWorkflowManagerT<IInspectionWorkflow>
{

}
