package com.daldevex.fit.devices;

/**
 * Specifies the type of connection to available to the device
 *
 */
public enum ConnectionType {

		/**
		 * A WiFi connection
		 */
		WIFI,
		/**
		 * A Bluetooth connection
		 */
		BT,
		/*
		 * USB connection
		 * 
		 */
	 USB;
		
}
