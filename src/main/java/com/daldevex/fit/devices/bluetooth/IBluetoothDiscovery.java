/*
 * Declares an empty type with no members that implementers must provide.
 */
package com.daldevex.fit.devices.bluetooth;

public interface IBluetoothDiscovery {
}
