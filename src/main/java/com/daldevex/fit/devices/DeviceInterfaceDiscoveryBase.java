package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

import java.util.HashMap;

/// <summary>
/// <para>Class: DeviceInterfaceDiscoveryBase</para>
/// <para>This class implements the IDeviceInterfaceDiscovery interface.</para>
/// </summary>
/// <typeparam name="T">Specific subclass of IDeviceInterface object to discover</typeparam>
public abstract class DeviceInterfaceDiscoveryBase<T extends IDeviceInterface> extends DiscoveryBase<T> implements
		IDeviceInterfaceDiscovery<T> {
	private EventHandlerTDelegate<DeviceDiscoveryEventArgs<T>> _deviceArrivedEvent;
	private EventHandlerTDelegate<DeviceDiscoveryEventArgs<T>> _deviceRemovedEvent;

	protected DeviceInterfaceDiscoveryBase() {
		_deviceArrivedEvent = new EventHandlerTDelegate<DeviceDiscoveryEventArgs<T>>();
		_deviceRemovedEvent = new EventHandlerTDelegate<DeviceDiscoveryEventArgs<T>>();
	}

	/**
	 * Overridden so that the ItemArrived and ItemRemoved events raised by DiscoveryBase carry
	 * DeviceDiscoveryEventArgs.
	 */
	protected DiscoveryEventArgs<T> NewDiscoveryEventArgs(T item, DiscoveryEventType eventType) {
		return new DeviceDiscoveryEventArgs<T>(item, eventType);
	}

	/// <summary>
	/// Adds a device interface and raises DeviceArrived if it was not already known.
	/// </summary>
	/// <param name="devInterface">Device interface to add</param>
	/// <returns>true if the device interface was added</returns>
	protected boolean AddDevice(T devInterface) {
		boolean added = false;

		// AddItem has already raised ItemArrived, and DeviceArrived follows it, so a new device
		// produces both events in that order. A duplicate name raises neither and returns false.
		if (super.AddItem(devInterface)) {
			_deviceArrivedEvent.Invoke(this,
					new DeviceDiscoveryEventArgs<T>(devInterface, DiscoveryEventType.ItemArrived));
			added = true;
		}

		return added;
	}

	/// <summary>
	/// Removes a device interface and raises DeviceRemoved if it was known.
	/// </summary>
	/// <param name="devInterface">Device interface to remove</param>
	/// <returns>true if the device interface was removed</returns>
	protected boolean RemoveDevice(T devInterface) {
		boolean removed = false;

		// Same order as AddDevice: ItemRemoved first, then DeviceRemoved. An unknown name raises
		// neither.
		if (super.RemoveItem(devInterface)) {
			_deviceRemovedEvent.Invoke(this,
					new DeviceDiscoveryEventArgs<T>(devInterface, DiscoveryEventType.ItemRemoved));
			removed = true;
		}

		return removed;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	protected HashMap<String, T> getDevices() {
		return super.getItems();
	}

	/// <summary>
	/// List detected device interfaces of type T.
	/// </summary>
	public Iterable<T> GetAvailableDevices() {
		return super.GetAvailableItems();
	}

	/// <summary>
	/// Triggered when new device interface has been detected
	/// </summary>
	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<T>> DeviceArrived() {
		return _deviceArrivedEvent;
	}

	/// <summary>
	/// Triggered when device interface has been removed.
	/// </summary>
	public IEventHandlerTEvent<DeviceDiscoveryEventArgs<T>> DeviceRemoved() {
		return _deviceRemovedEvent;
	}

	public abstract void Dispose();
}
