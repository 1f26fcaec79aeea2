/*
 * Carries a discovered device interface and its discovery event type, which the base class stores
 * and these getters return typed.
 */
package com.daldevex.fit.devices;

public class DeviceDiscoveryEventArgs<T extends IDeviceInterface> extends DiscoveryEventArgs<T>
{
	
	public DeviceDiscoveryEventArgs(T deviceInterface, DiscoveryEventType eventType)
	{
		super(deviceInterface, eventType);
	}
	
	public T getDeviceInterface() { return this._item; }
	
	public DiscoveryEventType getEventType() { return this._eventType; }
	
}
