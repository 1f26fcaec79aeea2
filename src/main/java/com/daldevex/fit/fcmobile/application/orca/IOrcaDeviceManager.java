/*
 * Selector over Orca devices. It offers a read-only observable set of available devices, the
 * current selection, commands to select or set up a device, and firmware update and reset
 * operations.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.ISelector;
import com.daldevex.fit.smartclassfiber.FirmwareResult;

public interface IOrcaDeviceManager extends ISelector<IOrcaDevice>
{
    ReadOnlyObservableCollection<IOrcaDevice> getAvailableDevices();
    IOrcaDevice getSelectedDevice();
    ICATCommandT<IOrcaDevice> getSetSelectedDevice();
    ICATCommandT<IOrcaDevice> getSetupDevice();

    /**
     * Progress is pushed to the caller's delegate as Double values, and the outcome comes back as
     * a FirmwareResult.
     */
    FirmwareResult UpdateFirmware(IOrcaDevice device, ActionTDelegate<Double> progressReport);
    void ResetDevice(IOrcaDevice device);
}
