package com.daldevex.fit.devices.bluetooth;

import android.content.IntentFilter;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Methods exposed by BT devices specific Broadcast receivers created at run time to get notified
 * by OS for service or device status changes to applications 
 */
public interface IBluetoothBroadcastReceiver {

	/**
	 * Informs that a new BT device has been discovered and passes information about discovered device 
	 * to the registered callbacks
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DeviceDiscovered();
	
	/**
	 * Informs that a device is pinged successfully and passes information about discovered device
	 * to the registered call backs 
	 * 
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DevicePinged();
	
	/**
	 * Informs that a device is connected successfully and passes information about connected device
	 * to the registered call backs 
	 * 
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DeviceConnected();
	
	/**
	 * Informs that a previously connected device is now disconnected and passes information about this device
	 * to the registered call backs
	 */
	IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DeviceDisconnected();
	
	/**
	 * Informs that discovery is started / stopped by OS
	 */
	IEventHandlerTEvent<EventArgsT<Boolean>> DiscoveryStateChanged();

	/**
	 * Informs that Bluetooth is turned ON / OFF by the user
	 */
	IEventHandlerTEvent<EventArgsT<Boolean>> BluetoothStateChanged();
	
	
	/**
	 * Returns Intent Filter set for a receiver
	 */
	IntentFilter 	getFilter();

}
