package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * This interface is an IDeviceIOStream that is used by the MinnowDeviceInterface class.
 *
 */
public interface IOPMStream extends IDeviceIOStream
{
    /**
     * MinnowDeviceInterface returns this event from its current stream rather than forwarding it.
     */
    IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged();

    ConnectionType getConnectionType();

    Object getDiscoverer();
}
