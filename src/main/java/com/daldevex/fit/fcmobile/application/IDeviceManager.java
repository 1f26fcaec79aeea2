/*
 * Exposes the available devices, the selected one and its status, plus a typed command to change
 * the selection. Changes are reported through property-change notification.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

public interface IDeviceManager extends INotifyPropertyChanged
{
    ReadOnlyObservableCollection<IDevice> getAvailableDevices();
    
    IDevice getSelectedDevice();

    ICATCommandT<IDevice> getSetSelectedDevice();

    DeviceStatus getSelectedDeviceStatus();
}
