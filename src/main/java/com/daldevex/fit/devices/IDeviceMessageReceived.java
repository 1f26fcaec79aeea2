/*
 * Exposes an event that carries DeviceMessageEventArgs for received device messages.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface IDeviceMessageReceived {
    IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReceived();
}
