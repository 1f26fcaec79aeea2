package com.daldevex.fit.devices.network;

import android.content.IntentFilter;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Methods exposed by Wifi specific Broadcast receivers created at run time to get notified
 * by OS for service or device status changes to applications 
 */
public interface IWifiBroadcastReceiver {

	/**
	 * Informs that a previously connected device is now disconnected and passes information about this device
	 * to the registered call backs 
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DeviceDisconnected();

	/**
	 * Informs that a new Wifi device has been discovered and passes information about discovered device 
	 * to the registered callbacks
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DeviceDiscovered();

	/**
	 * Informs that a device is pinged successfully and passes information about discovered device
	 * to the registered call backs 
	 * 
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DevicePinged();

	/**
	 * Informs that a device is connected successfully and passes information about connected device
	 * to the registered call backs 
	 * 
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> DeviceConnected();

	/**
	 * Informs that discovery is started / stopped
	 */
	IEventHandlerTEvent<EventArgsT<Boolean>> DiscoveryStateChanged();

	/**
	 * Informs that the Wifi is turned ON / OFF by the user
	 */
	IEventHandlerTEvent<EventArgsT<Boolean>> NetworkStateChanged();
	
	/**
	 * Returns Intent Filter set for a receiver
	 */
	IntentFilter 	getFilter();
}
