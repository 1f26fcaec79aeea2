/*
 * Presents one Pacu discovery over any number of added discoveries by forwarding every call to a
 * single DeviceInterfaceDiscoveryAggregator. The class token passed on add and remove types the
 * aggregated interfaces. Availability lists and events come straight from that aggregator, so
 * subscribers get arrivals and removals from every added discovery.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DeviceInterfaceDiscoveryAggregator;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class PacuDeviceInterfaceDiscoveryAggregator implements
		IPacuDeviceInterfaceDiscovery {

	private DeviceInterfaceDiscoveryAggregator<IPacuDeviceInterface> _aggregator = new DeviceInterfaceDiscoveryAggregator<IPacuDeviceInterface>();
	
	public void AddDiscovery(IDeviceInterfaceDiscovery<IPacuDeviceInterface> discovery) {
		_aggregator.Add(discovery, IPacuDeviceInterface.class);
	}
	
	public void RemoveDiscovery(IDeviceInterfaceDiscovery<IPacuDeviceInterface> discovery) {
		_aggregator.Remove(discovery, IPacuDeviceInterface.class);
	}
	
	public Iterable<IPacuDeviceInterface> GetAvailableDevices() {
		return _aggregator.GetAvailableDevices();
	}

	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<IPacuDeviceInterface>> DeviceArrived() {
		return _aggregator.DeviceArrived();
	}

	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<IPacuDeviceInterface>> DeviceRemoved() {
		return _aggregator.DeviceRemoved();
	}

	public Iterable<IPacuDeviceInterface> GetAvailableItems() {
		return _aggregator.GetAvailableItems();
	}

	public IEventHandlerTEvent<DiscoveryEventArgs<IPacuDeviceInterface>> ItemArrived() {
		return _aggregator.ItemArrived();
	}

	public IEventHandlerTEvent<DiscoveryEventArgs<IPacuDeviceInterface>> ItemRemoved() {
		return _aggregator.ItemRemoved();
	}
	
	/**
	 * Disposal is handed entirely to the inner aggregator.
	 */
	public void Dispose() {
		_aggregator.Dispose();
	}
}
