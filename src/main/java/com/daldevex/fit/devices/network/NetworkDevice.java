/*
 * Holds an address and device name taken from a NetworkDiscoveryInfo; code in the same package may
 * replace the address later.
 */
package com.daldevex.fit.devices.network;

public class NetworkDevice {

    private String _address;
	private String _deviceName;

    public NetworkDevice(NetworkDiscoveryInfo discoveryInfo) {
		// getName returns the address joined with the port, so this value carries a ":port"
		// suffix.
		this._address = discoveryInfo.getName();
		this._deviceName = discoveryInfo.getDeviceName();
    }

	void setAddress(String address) {
		_address = address;
	}

	public String getAddress() {
		return _address;
	}

	public String getDeviceName() {
		return _deviceName;
	}
}
