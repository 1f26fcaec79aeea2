package com.daldevex.fit.devices;

import java.util.HashMap;

/// <summary>
/// <para>Class: DeviceInterfaceDiscoveryHelper</para>
/// <para>This class simply exposes the protected AddDevice and RemoveDevice methods for device discoveries
/// that do not need custom handling to detect arrival and removal of devices.</para>
/// </summary>
/// <typeparam name="T">Specific subclass of IDeviceInterface object to discover</typeparam>
public class DeviceInterfaceDiscoveryHelper<T extends IDeviceInterface> extends DeviceInterfaceDiscoveryBase<T> {
	/**
	 * Widens the protected base methods to public so callers can report arrivals and removals
	 * directly.
	 */
	public boolean AddDevice(T item) {
		return super.AddDevice(item);
	}

	public boolean RemoveDevice(T item) {
		return super.RemoveDevice(item);
	}

	public HashMap<String, T> GetDevices() {
		return super.getDevices();
	}

	/**
	 * Nothing to release here. The method exists because the base Dispose is abstract.
	 */
	public void Dispose() {
	}
}
