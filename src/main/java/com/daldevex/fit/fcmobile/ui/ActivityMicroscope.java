/*
 * Hosts the inspection fragment for the microscope device. It ties the selected inspection
 * workflow's active flag to the activity's resume and pause, so the workflow runs only while this
 * screen is in the foreground.
 */
package com.daldevex.fit.fcmobile.ui;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.DeviceStatus;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionWorkflowManager;
import com.daldevex.fit.fcmobile.application.workflow.IWorkflow;
import com.daldevex.fit.fcmobile.ui.inspection.FragmentInspection;

import org.androidannotations.annotations.EActivity;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
@EActivity(R.layout.activity_main)
public class ActivityMicroscope extends MainWindow
{
    @Override
    protected void onStartInitialize()
    {
        // The fragment comes from the container so its dependencies are injected.
        FragmentInspection fired = _container.Resolve(FragmentInspection.class);
        passIntentToFragment(fired);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Deactivated after the base pause has run.
        setIsActive(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reactivated after the base resume has run.
        setIsActive(true);
    }

    private void setIsActive(boolean val){
        // The selected workflow is looked up on each call, so a workflow changed in the meantime
        // is the one toggled.
        IWorkflow selected = _container.Resolve(IInspectionWorkflowManager.class).getSelectedWorkflow();
        selected.setIsActive(val);
    }

    @Override
    protected DeviceStatus getDeviceStatus()
    {
        return DeviceStatus.Microscope_Active;
    }
}
