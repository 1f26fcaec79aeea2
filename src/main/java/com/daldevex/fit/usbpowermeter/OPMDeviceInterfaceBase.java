package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DefaultDeviceInterface;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Power meter interface over any OPM stream (HID, network or the router of both), speaking the HID
 * report protocol. It adds tracing of sent and received messages and disposes the stream on
 * disconnect.
 */
public class OPMDeviceInterfaceBase extends DefaultDeviceInterface implements IOPMDeviceInterface
{
    private String _serialNumber;

    /**
     * The converter of this interface; the same instance as _msgConverter.
     */
    protected HIDMessageConverter _hidMsgConverter;

    public OPMDeviceInterfaceBase(IOPMStream stream)
    {
        // DefaultDeviceInterface already routes every input message through
        // inAdapter_DeviceMessageReceived, which traces it before normal handling.
        super(stream, new HIDInputStreamAdapter(), new HIDMessageConverter());
        _hidMsgConverter = (HIDMessageConverter)_msgConverter;
        _modelInfo = "HID";
        _discoverer = stream.getDiscoverer();
        // Keeps a typed handle on the stream so Disconnect can dispose it.
        _hidStream = stream;
    }

    /**
     * The connection type of the current stream (USB or WIFI).
     */
    public ConnectionType getConnectionType()
    {
        return ((IOPMStream)_ioStream).getConnectionType();
    }

    /**
     * Access to the value indicating whether the unlock request needs to be performed.
     */
    public boolean getPerformUnlock()
    {
        // A HID connection always requires the unlock step.
        return true;
    }
    
    /**
     * Value indicating whether there is a ORCA is connected, or not
     */
    public boolean getIsORCA()
    {
        // A HID connection never reports an ORCA.
        return false;
    }
    
    /**
     * Value indicating whether there is a Olp87 is connected, or not
     */
    public boolean getIsOLP87()
    {
        // A HID connection never reports an OLP87.
        return false;
    }
    
    /**
     * Access to the serial number of the instrument
     */
    public String getSerialNumber()
    {
        return _serialNumber;
    }
    public void setSerialNumber(String serialNumber)
    {
    	this._serialNumber = serialNumber;
    }

	// ********************************************************************
    /// <summary>
    /// Event representing the messages that are sent over the wire.
    /// </summary>
    private EventHandlerTDelegate<DeviceMessageEventArgs> _traceSendMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();

    /// <summary>
    /// Event representing the messages that are sent over the wire.
    /// </summary>
    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages()
    {
         return (IEventHandlerTEvent<DeviceMessageEventArgs>)_traceSendMessagesEvent;
    }

    /// <summary>
    /// Passes the outgoing message on and then traces it.
    /// </summary>
    protected void msgProcessor_DeviceMessageReady(Object sender, DeviceMessageEventArgs e)
    {
        // Tracing happens only after the base class has passed the message on. Trace handlers get
        // new event args carrying the same message.
        super.msgProcessor_DeviceMessageReady(sender, e);
        _traceSendMessagesEvent.Invoke(this, new DeviceMessageEventArgs(e.getMessage()));
	}


    private EventHandlerTDelegate<DeviceMessageEventArgs> _traceReceivedMessagesEvent= new EventHandlerTDelegate<DeviceMessageEventArgs>();
    /// <summary>
    /// Event representing the messages that are recieved from the device.
    /// </summary>
    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages()
    {
        return (IEventHandlerTEvent<DeviceMessageEventArgs>)_traceReceivedMessagesEvent;
    }


    /// <summary>
    /// Event that receives messages from the device.
    /// </summary>
    protected void inAdapter_DeviceMessageReceived(Object sender, DeviceMessageEventArgs e)
    {
        // Received messages are traced before the base class handles them.
        _traceReceivedMessagesEvent.Invoke(this, e);
        super.inAdapter_DeviceMessageReceived(sender, e);

    }

    /// <summary>
    /// Overriden to keep the stream reference on the reconnected stream.
    /// </summary>
    protected void OnReconnected(IDeviceIOStream disconnectedStream, IDeviceIOStream connectedStream)
    {
        super.OnReconnected(disconnectedStream, connectedStream);
        // Without this, Disconnect would dispose the old stream and leave the reconnected one
        // open.
        _hidStream = connectedStream;
    }

    private IDeviceIOStream _hidStream;

    /// <summary>
    /// Disconnects the interface and disposes the stream.
    /// </summary>
    public void Disconnect()
    {
        super.Disconnect();

        // Cleared after disposal so a second Disconnect does not dispose the stream again.
        if (_hidStream != null)
        {
            _hidStream.Dispose();
            _hidStream = null;
        }
    }

}
