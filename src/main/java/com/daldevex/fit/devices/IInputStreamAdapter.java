/*
 * Takes a device input stream through Adapt and exposes received device messages as an event.
 */
package com.daldevex.fit.devices;

public interface IInputStreamAdapter extends IDeviceMessageReceived {
    void Adapt(IDeviceInputStream deviceInputStream);
}
