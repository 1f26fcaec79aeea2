/*
 * Wraps an OPM stream as a device interface that exposes the stream's connection type and its
 * change event, and copies traffic onto trace events. Outgoing messages reach TraceSendMessages
 * after the base class handles them. Incoming ones reach TraceReceivedMessages before it does. The
 * stream reference follows reconnection and is disposed and cleared by Disconnect. The serial
 * number is only held in a field, and getPerformUnlock always returns true.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Small wrapper to expose the connection type information
 */
public class MinnowDeviceInterface extends OPMDeviceInterfaceBase implements IOPMDeviceInterface {
    
    /**
     * Set by the constructors and in OnReconnected, and cleared in Disconnect. getConnectionType
     * and ConnectionTypeChanged dereference it, so they throw NullPointerException after a
     * Disconnect.
     */
    private IOPMStream _opmStream;
    
    /**
     * This is the Serial Number of Minnow Instruments.
     */
    public String _serialNumber;
    
    public MinnowDeviceInterface(OPMNetworkStream networkStream) {
        super(networkStream);
        // The same stream is kept here typed as IOPMStream, so connection-type calls need no cast.
        _opmStream = networkStream;
    }

    protected MinnowDeviceInterface(OPMHIDStream hidStream) {
        super(hidStream);
        _opmStream = hidStream;
    }
    
    protected MinnowDeviceInterface(OPMIOStream opmStream) {
        super(opmStream);
        _opmStream = opmStream;
    }

    EventHandlerTDelegate<DeviceMessageEventArgs> _traceSendMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();
    EventHandlerTDelegate<DeviceMessageEventArgs> _traceReceivedMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();

    @Override
    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages() {
        return _traceReceivedMessagesEvent;
    }

    @Override
    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages() {
        return _traceSendMessagesEvent;
    }

    @Override
    protected void msgProcessor_DeviceMessageReady(Object sender, DeviceMessageEventArgs e) {
        // The trace event fires only after base processing, with new event args wrapping the same
        // message.
        super.msgProcessor_DeviceMessageReady(sender, e);
        _traceSendMessagesEvent.Invoke(this, new DeviceMessageEventArgs(e.getMessage()));
    }

    @Override
    protected void inAdapter_DeviceMessageReceived(Object sender, DeviceMessageEventArgs e) {
        // Tracing first means listeners see the incoming message even if base handling throws.
        _traceReceivedMessagesEvent.Invoke(this, e);
        super.inAdapter_DeviceMessageReceived(sender, e);
    }

    @Override
    protected void OnReconnected(IDeviceIOStream disconnectedStream, IDeviceIOStream connectedStream) {
        super.OnReconnected(disconnectedStream, connectedStream);
        // The cast throws ClassCastException if the new stream does not implement IOPMStream.
        _opmStream = (IOPMStream) connectedStream;
    }

    @Override
    public void Disconnect() {
        super.Disconnect();

        // The null check makes a repeated Disconnect leave the already cleared stream alone.
        if (_opmStream != null) {
            _opmStream.Dispose();
            _opmStream = null;
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return _opmStream.getConnectionType();
    }

    public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged() {
        return _opmStream.ConnectionTypeChanged();
    }

    @Override
    public void Dispose() {

        // _ioStream comes from the base class. It is closed before the base Dispose runs.
        _ioStream.Close();

        super.Dispose();


    }

    public boolean getPerformUnlock() {
        return true;
    }

    public void setSerialNumber(String value) {
        // Stored as given, with no validation, so null is accepted.
        this._serialNumber = value;

    }


    public String getSerialNumber() {
        return _serialNumber;
    }
}
