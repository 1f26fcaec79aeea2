package com.daldevex.fit.devices;

/// <summary>
/// Supplies an interface for passing <code>IDeviceInterfaceDiscovery</code> objects to an aggregate discovery object.
/// </summary>
/// <typeparam name="T">The type of the device interface to pass to the aggregator.</typeparam>
public interface IDeviceInterfaceDiscoveryAggregator<T extends IDeviceInterface> extends IDeviceInterfaceDiscovery<T> {
    <U extends T> void Add(IDeviceInterfaceDiscovery<U> discovery, Class<U> type);

    <U extends T> void Remove(IDeviceInterfaceDiscovery<U> discovery, Class<U> type);
}
