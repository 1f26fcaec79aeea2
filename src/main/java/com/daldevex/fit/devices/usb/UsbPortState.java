/*
 * Lifecycle of a port stream's polling loop, which steps only while RUNNING.
 */
package com.daldevex.fit.devices.usb;

public enum UsbPortState {
	STOPPED,
	RUNNING,
	STOPPING
}
