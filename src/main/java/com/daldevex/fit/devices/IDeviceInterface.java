package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/// <summary>
/// Represents a structural interface of a device such as a JIM, instrument ... etc
/// </summary>
public interface IDeviceInterface extends ISendInterfaceMessage, IInterfaceMessageReceived, IDisposable, IDiscoverable {
    /// <summary>
    /// Handles exceptions occurring on the output processing thread such as dead stream, ...etc.
    /// </summary>
    IEventHandlerTEvent<ExceptionEventArgs> OutputProcException();
    /// <summary>
    /// Handles exceptions occurring on the input processing thread such as parsing data and calling an InterfaceMessageReceived
    /// </summary>
    IEventHandlerTEvent<ExceptionEventArgs> InputProcException();

    /// <summary>
    /// Restablish the communication channel.
    /// </summary>
    /// <remarks> This can be called to initiate a dead channel to attempt to recover</remarks>
    void Connect();

    /// <summary>
    /// Shut down the communication channel. After calling this method if the object is to be reused
    /// Connect() needs to be called.
    /// </summary>
    void Disconnect();

    /// <summary>
    /// The associated data in and data out streams have been closed and disposed of.
    /// </summary>
    IEventHandlerEvent Disconnected();
    /// <summary>
    /// The associated data in and data out streams have been closed and a new stream has been put in place.
    /// </summary>
    IEventHandlerEvent Reconnected();
    /// <summary>
    /// Returns a value indicating whether or not this instances streams are closed or open
    /// </summary>
    boolean getIsConnected();
    /// <summary>
    /// Returns a value indicating whether or not this interface has timed out or received a ping response.
    /// </summary>
    boolean getIsUnresponsive();

    /// <summary>
    /// Gets the model information.
    /// </summary>
    /// <value>
    /// The model information.
    /// </value>
    String getModelInfo();

    /// <summary>
    /// Gets an object which represent the discoverer which informed this instance of a new available device.
    /// </summary>
    Object getDiscoverer();

    /**
     * Disposal is tracked apart from getIsConnected. As the Disconnect summary states, a
     * disconnected interface can be reused through Connect, while this flag reports whether the
     * instance itself has been disposed.
     */
    boolean getIsDisposed();
}
