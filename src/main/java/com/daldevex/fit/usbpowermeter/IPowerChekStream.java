/*
 * Declares the same members as IOPMStream: a device stream that reports its connection type,
 * raises an event when it changes, and exposes its discoverer.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface IPowerChekStream extends IDeviceIOStream
{
    IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged();

    ConnectionType getConnectionType();

    Object getDiscoverer();
}
