/*
 * Starts the device import flow for the selected Orca device. Based on the firmware version, it
 * resolves either an import setup or a firmware setup from the dependency container. It then asks
 * a view resolver which fragment class presents that setup, creates the fragment, gives it the
 * setup as its model and hands it the activity's intent. The activity reports the import-active
 * device status.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.ActionBar;
import android.app.Fragment;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.DeviceStatus;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDevice;
import com.daldevex.fit.fcmobile.application.orca.OrcaDevice;
import com.daldevex.fit.fcmobile.application.orca.OrcaFirmwareSetup;
import com.daldevex.fit.fcmobile.application.orca.OrcaImportSetup;
import com.daldevex.fit.fcmobile.ui.adapter.SetupViewResolver;

import org.androidannotations.annotations.EActivity;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
@EActivity(R.layout.activity_main)
public class ActivityImport extends MainWindow
{
    // Runs the import setup when the device firmware is supported, otherwise the firmware setup.
    @Override
    protected void onStartInitialize()
    {
        // List navigation mode in the action bar is used for stepping through the setup.
        setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The cast assumes the selected device is an Orca device.
        IOrcaDevice orca = (IOrcaDevice) _deviceMgr.getSelectedDevice();
        ISetupGroup start;
        if (Version.greaterThanOrEqual(orca.getFirmwareVersion(),OrcaDevice.SupportedOrcaFW))
        {
            // The override makes the container inject this exact device wherever the setup asks
            // for an IOrcaDevice.
            start = _container.Resolve(OrcaImportSetup.class, new DependencyOverride(IOrcaDevice.class, orca));
        } else
        {
            start = _container.Resolve(OrcaFirmwareSetup.class, new DependencyOverride(IOrcaDevice.class, orca));
        }

        SetupViewResolver resolver = _container.Resolve(SetupViewResolver.class);
        // A null result means no fragment is registered for this setup type, and nothing is shown.
        Class fragType = resolver.resolve(start.getClass());

        if (fragType != null)
        {
            UserControl fired = (UserControl) Fragment.instantiate(this, resolver.resolve(start.getClass()).getName());
            if (fired != null)
            {
                // The model is set before the intent is passed, so the fragment already has its
                // setup when it receives the intent.
                fired.setModel(start);
                passIntentToFragment(fired);
            }
        }
    }

    @Override
    protected DeviceStatus getDeviceStatus()
    {
        return DeviceStatus.Import_Active;
    }

}
