/*
 * Combines devices from discovery providers, added and removed at run time, into one read-only
 * observable list. Events are raised as devices arrive or are removed. Each provider T discovers
 * devices of type U.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;

public interface IDeviceAggregator<U extends IDevice, T extends IDiscoveryBase<U>>
{
    ReadOnlyObservableCollection<IDevice> GetAvailableDevices();

    IEventHandlerTEvent<EventArgsT<IDevice>> DeviceArrived();

    IEventHandlerTEvent<EventArgsT<IDevice>> DeviceRemoved();

    void Add(T provider);

    void Remove(T provider);
}
