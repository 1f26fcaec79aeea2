/*
 * Input message handler that also exposes an event for received messages of type T.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IActionTEvent;

public interface IDeviceEvent<T> extends IInputMessageHandler {
    IActionTEvent<T> MessageReceived();
}
