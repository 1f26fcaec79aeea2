/*
 * Hosts the injected OPM fragment and switches the OPM device manager on while the activity is
 * resumed and off while it is paused.
 */
package com.daldevex.fit.fcmobile.ui;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.DeviceStatus;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.ui.opm.FragmentOPM;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_main)
public class ActivityOPM extends MainWindow
{
    @Override
    protected void onStartInitialize()
    {
        FragmentOPM fired = _container.Resolve(FragmentOPM.class);
        passIntentToFragment(fired);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops OPM activity while the screen is not in the foreground.
        setIsActive(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setIsActive(true);
    }

    private void setIsActive(boolean val){
        // The manager is resolved fresh from the container on each toggle.
        IOPMDeviceManager mgr = _container.Resolve(IOPMDeviceManager.class);
        mgr.setIsActive(val);
    }

    @Override
    protected DeviceStatus getDeviceStatus()
    {
        return DeviceStatus.OPM_Active;
    }
}
