package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/// <summary>
/// A communication channel for sending and receiving to an IDeviceInterface or other device.
/// </summary>
public interface IDeviceInputStream {
    /**
     * Incoming bytes are pushed through the DataRead event; there is no read call.
     */
    IEventHandlerTEvent<DataEventArgs> DataRead();
}
