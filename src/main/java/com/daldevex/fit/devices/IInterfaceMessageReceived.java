/*
 * Exposes an event that carries InterfaceMessageEventArgs for received interface messages.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface IInterfaceMessageReceived {

    IEventHandlerTEvent<InterfaceMessageEventArgs> InterfaceMessageReceived();
}
