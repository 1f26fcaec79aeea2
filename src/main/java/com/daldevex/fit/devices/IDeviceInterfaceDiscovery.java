package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/// <summary>
/// Represents a discovery method for a <code>IDeviceInterface</code> -- usually over a specific interface
/// (like serial port)
/// </summary>
/// <typeparam name="T">The type of <code>IDeviceInterface</code> that will be discovered.</typeparam>
public interface IDeviceInterfaceDiscovery<T extends IDeviceInterface> extends IDiscoveryBase<T>, IDisposable {
    /**
     * Typed device events, alongside the generic item events inherited from IDiscoveryBase.
     */
    IEventHandlerTEvent<DeviceDiscoveryEventArgs<T>> DeviceArrived();
    IEventHandlerTEvent<DeviceDiscoveryEventArgs<T>> DeviceRemoved();

    Iterable<T> GetAvailableDevices();
}
