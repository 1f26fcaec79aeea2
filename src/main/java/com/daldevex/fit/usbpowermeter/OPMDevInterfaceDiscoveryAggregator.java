package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DeviceInterfaceDiscoveryAggregator;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Merges several OPM interface discoveries into one source. Every query and event is delegated to
 * DeviceInterfaceDiscoveryAggregator.
 */
public class OPMDevInterfaceDiscoveryAggregator implements IOPMDevInterfaceDiscovery
{
	// Declare fields
	private DeviceInterfaceDiscoveryAggregator<IOPMDeviceInterface> _aggregator;

	/**
	 * Creates instance of OPMDevInterfaceDiscoveryAggregator
	 */
	public OPMDevInterfaceDiscoveryAggregator()
	{
		_aggregator = new DeviceInterfaceDiscoveryAggregator<IOPMDeviceInterface>();
	}

	/**
	 * Add a discovery to the aggregator.
	 * 
	 * @param discovery
	 *            The discovery to add.
	 */
	public void AddDiscovery(IDeviceInterfaceDiscovery<IOPMDeviceInterface> discovery)
	{
		// Registered under IOPMDeviceInterface.class; RemoveDiscovery passes the same class to
		// undo it.
		_aggregator.Add(discovery, IOPMDeviceInterface.class); 
	}
	
	public void RemoveDiscovery(IDeviceInterfaceDiscovery<IOPMDeviceInterface> discovery)
	{
		_aggregator.Remove(discovery, IOPMDeviceInterface.class);
	}

	/**
	 * Gets the currently available devices.
	 */
	@Override
	public Iterable<IOPMDeviceInterface> GetAvailableDevices() {
		return _aggregator.GetAvailableDevices();
	}

	/**
	 * Raised when an item has been added.
	 */
	@Override
	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<IOPMDeviceInterface>> DeviceArrived() {
		// Arrival and removal events from all added discoveries are raised through these shared
		// events.
		return _aggregator.DeviceArrived();
	}

	/**
	 * Raised when an item has been lost
	 */
	@Override
	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<IOPMDeviceInterface>> DeviceRemoved() {
		return _aggregator.DeviceRemoved();
	}

	/**
	 * Gets the currently available Discovered Items.
	 */
	@Override
	public Iterable<IOPMDeviceInterface> GetAvailableItems() {
		return _aggregator.GetAvailableItems();
	}

	/**
	 * Raised when an item has been added.
	 */
	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<IOPMDeviceInterface>> ItemArrived() {
		return _aggregator.ItemArrived();
	}

	/**
	 * Raised when an item has been lost
	 */
	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<IOPMDeviceInterface>> ItemRemoved() {
		return _aggregator.ItemRemoved();
	}

	/**
	 * Disposes the object
	 */
	@Override
	public void Dispose() {
		// Disposal is delegated to the inner aggregator; this class holds no other resources.
		_aggregator.Dispose();
	}
}
