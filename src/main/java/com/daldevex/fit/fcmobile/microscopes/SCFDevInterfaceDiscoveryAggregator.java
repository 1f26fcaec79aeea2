/*
 * Gives SCF device interface discovery a concrete type by forwarding every call to one generic
 * DeviceInterfaceDiscoveryAggregator typed to ISCFDeviceInterface. AddDiscovery and
 * RemoveDiscovery register and unregister discoveries, each passing the ISCFDeviceInterface class
 * token. The device and item listings and the arrival and removal events come straight from the
 * inner aggregator, and Dispose is forwarded to it.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DeviceInterfaceDiscoveryAggregator;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.smartclassfiber.ISCFDevInterfaceDiscovery;
import com.daldevex.fit.smartclassfiber.ISCFDeviceInterface;

public class SCFDevInterfaceDiscoveryAggregator implements ISCFDevInterfaceDiscovery
{
	/**
	 * Created once in the constructor and never reassigned; it is the only state and every member
	 * delegates to it.
	 */
	private DeviceInterfaceDiscoveryAggregator<ISCFDeviceInterface> _aggregator;

	public SCFDevInterfaceDiscoveryAggregator()
	{
		_aggregator = new DeviceInterfaceDiscoveryAggregator<ISCFDeviceInterface>();
	}

	public void AddDiscovery(IDeviceInterfaceDiscovery<ISCFDeviceInterface> discovery)
	{
		// The class token gives the generic aggregator the element type at runtime.
		_aggregator.Add(discovery, ISCFDeviceInterface.class);
	}

	public void RemoveDiscovery(IDeviceInterfaceDiscovery<ISCFDeviceInterface> discovery)
	{
		_aggregator.Remove(discovery, ISCFDeviceInterface.class);
	}
	
	public Iterable<ISCFDeviceInterface> GetAvailableDevices()
	{
		return _aggregator.GetAvailableDevices();
	}

	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<ISCFDeviceInterface>> DeviceArrived()
	{
		return _aggregator.DeviceArrived();
	}

	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<ISCFDeviceInterface>> DeviceRemoved()
	{
		return _aggregator.DeviceRemoved();
	}

	public Iterable<ISCFDeviceInterface> GetAvailableItems()
	{
		return _aggregator.GetAvailableItems();
	}

	public IEventHandlerTEvent<DiscoveryEventArgs<ISCFDeviceInterface>> ItemArrived()
	{
		return _aggregator.ItemArrived();
	}

	public IEventHandlerTEvent<DiscoveryEventArgs<ISCFDeviceInterface>> ItemRemoved()
	{
		return _aggregator.ItemRemoved();
	}

	public void Dispose()
	{
		_aggregator.Dispose();
	}
}
