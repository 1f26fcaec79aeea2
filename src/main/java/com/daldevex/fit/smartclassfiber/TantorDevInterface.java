/*
 * Device interface over an SCF stream that adds message tracing and connection-type access to
 * SCFDeviceInterfaceBase. It keeps its own ISCFStream reference to the stream given to the
 * constructor. That reference is swapped for the new stream on reconnect, and is disposed and
 * cleared on Disconnect. Outgoing messages are traced after the base class handles them, and
 * incoming ones before, so trace subscribers see received data ahead of base processing.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IMicroscopeDevInterface;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class TantorDevInterface extends SCFDeviceInterfaceBase implements IMicroscopeDevInterface {

    //region Variables

    //TraceSendMessages event
    EventHandlerTDelegate<DeviceMessageEventArgs> _traceSendMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();

    //TraceReceivedMessages event
    EventHandlerTDelegate<DeviceMessageEventArgs> _traceReceivedMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();

    /**
     * Public, so it can be set directly as well as through setSerialNumber.
     */
    public String _serialNumber;

    //endregion

    //region Constructor

    public TantorDevInterface(SCFBTStream bluetoothStream) {
        super(bluetoothStream);
        // The cast throws ClassCastException at construction if the given stream does not
        // implement ISCFStream.
        _tantorStream = (ISCFStream) bluetoothStream;
    }

    protected TantorDevInterface(SCFIOStream tantorStream) {
        super(tantorStream);
        _tantorStream = (ISCFStream) tantorStream;
    }

    protected TantorDevInterface(SCFSerialStream serialStream) {
        super(serialStream);
        _tantorStream = (ISCFStream) serialStream;
    }

    //endregion


    @Override
    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages() { return _traceReceivedMessagesEvent; }

    @Override
    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages() {
        return _traceSendMessagesEvent;
    }

    @Override
    protected void msgProcessor_DeviceMessageReady(Object sender, DeviceMessageEventArgs e) {
        super.msgProcessor_DeviceMessageReady(sender, e);
        // Trace subscribers get a new event-args object wrapping the same message.
        _traceSendMessagesEvent.Invoke(this, new DeviceMessageEventArgs(e.getMessage()));
    }
    @Override
    protected void inAdapter_DeviceMessageReceived(Object sender, DeviceMessageEventArgs e) {
        // Subscribers receive the same args object that the base class then processes.
        _traceReceivedMessagesEvent.Invoke(this, e);
        super.inAdapter_DeviceMessageReceived(sender, e);
    }

    private ISCFStream _tantorStream;
    @Override
    protected void OnReconnected(IDeviceIOStream disconnectedStream,
                                 IDeviceIOStream connectedStream) {
        super.OnReconnected(disconnectedStream, connectedStream);
        // _tantorStream is assigned in the constructors and replaced here, on reconnect.
        _tantorStream = (ISCFStream) connectedStream;
    }

    @Override
    public void Disconnect()
    {
        super.Disconnect();
        if (_tantorStream != null)
        {
            _tantorStream.Dispose();
            _tantorStream = null;
        }
    }

    @Override
    public ConnectionType getConnectionType()
    {
        // Precondition: no Disconnect since the last connect or reconnect, otherwise
        // _tantorStream is null.
        return _tantorStream.getConnectionType();
    }

    public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
    {
        // Like getConnectionType, this needs a connected stream; after Disconnect the reference is
        // null.
        return _tantorStream.ConnectionTypeChanged();
    }

    @Override
    public boolean getPerformUnlock()
    {
        // Returns true no matter which stream or connection type is in use.
        return true;
    }

    @Override
    public void setSerialNumber(String value) {
        _serialNumber = value;
    }

    @Override
    public String getSerialNumber() {
        return _serialNumber;
    }

    @Override
    public void Dispose()
    {
        // Closes the inherited _ioStream before the base class disposes.
        _ioStream.Close();
        super.Dispose();
    }
}
