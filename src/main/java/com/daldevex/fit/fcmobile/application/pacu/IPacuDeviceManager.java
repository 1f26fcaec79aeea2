/*
 * Exposes the observable set of available Pacu devices and a device setup command.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

public interface IPacuDeviceManager
{
    ReadOnlyObservableCollection<IPacuDevice> getAvailablePacus();

    ICATCommandT<IPacuDevice> getSetupDevice();
}
