package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerEvent;

/// <summary>
/// A communication channel IInputStream and IOutputStream for sending and receiving to an IDeviceInterface.
/// </summary>
/// <remarks>
/// This interface exists to allow for the same structural operation of a device type that would receive and assemble
/// messages from an IO device externally such as a serial or USB and call a IDeviceInterfaces Received ... etc.
/// </remarks>
public interface IDeviceIOStream extends IDeviceInputStream, IDeviceOutputStream, IDisposable, IDiscoverable {
    /// <summary>
    /// This event is called when the stream has been closed.
    /// </summary>
    IEventHandlerEvent Closed();

    /// <summary>
    /// Returns a value indicating whether the underlying connection is open or not.
    /// </summary>
    boolean getIsOpen();

    /**
     * Disposal is reported separately from getIsOpen, which covers only the connection.
     */
    boolean getIsDisposed();

    @Override
    String getName();

    /**
     * Closed is the event raised when the stream closes, whether through Close or otherwise.
     */
    void Open();
    void Close();
}
