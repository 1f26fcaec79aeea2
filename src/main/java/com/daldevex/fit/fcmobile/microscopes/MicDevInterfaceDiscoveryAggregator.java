/*
 * Exposes microscope device discovery by wrapping one generic aggregator typed to
 * DolphinDevInterface, and every method forwards to it. Callers register and unregister discovery
 * sources with AddDiscovery and RemoveDiscovery. The device listing and events, and the item
 * listing and events, come straight from the aggregator. Dispose passes disposal on to it. The
 * aggregator is the only state, and it is created with the object.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DeviceInterfaceDiscoveryAggregator;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.devices.IMicroscopeDevInterfaceDiscovery;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.smartclassfiber.DolphinDevInterface;

public class MicDevInterfaceDiscoveryAggregator implements IMicroscopeDevInterfaceDiscovery
{
	private DeviceInterfaceDiscoveryAggregator<DolphinDevInterface> _aggregator = new DeviceInterfaceDiscoveryAggregator<DolphinDevInterface>();

	public void AddDiscovery(IDeviceInterfaceDiscovery<DolphinDevInterface> discovery)
	{
		// The class object goes along with the discovery. Generic type arguments are erased, so
		// this gives the aggregator the element type at runtime.
		_aggregator.Add(discovery,DolphinDevInterface.class);
	}
	
	public void RemoveDiscovery(IDeviceInterfaceDiscovery<DolphinDevInterface> discovery)
	{
		_aggregator.Remove(discovery,DolphinDevInterface.class);
	}
	
	@Override
	public Iterable<DolphinDevInterface> GetAvailableDevices()
	{
		return _aggregator.GetAvailableDevices();
	}


	@Override
	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<DolphinDevInterface>> DeviceArrived()
	{
		return _aggregator.DeviceArrived();
	}

	@Override
	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<DolphinDevInterface>> DeviceRemoved()
	{
		return _aggregator.DeviceRemoved();
	}

	@Override
	public Iterable<DolphinDevInterface> GetAvailableItems()
	{
		return _aggregator.GetAvailableItems();
	}

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<DolphinDevInterface>> ItemArrived()
	{
		return _aggregator.ItemArrived();
	}

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<DolphinDevInterface>> ItemRemoved()
	{
		return _aggregator.ItemRemoved();
	}

	@Override
	public void Dispose()
	{
		_aggregator.Dispose();
	}

}
