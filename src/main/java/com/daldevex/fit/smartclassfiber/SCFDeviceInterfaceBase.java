/*
 * Adapts an SCF device stream to the shared device-interface base. Each of the four constructors
 * passes a Bluetooth, serial, mixed-transport or network stream to the base class, together with a
 * new SmartFiber parser and converter, and keeps the stream for connection-type queries.
 * SendInterfaceMessage first checks the reconnect and connection state and then converts the
 * outgoing message. It raises the send trace for each device message and hands each one to the
 * base's outgoing queue. Incoming messages are raised on the receive trace before the base class
 * processes them.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.CompositeDeviceMessage;
import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DefaultDeviceInterface;
import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class SCFDeviceInterfaceBase
        extends DefaultDeviceInterface
        implements ISCFDeviceInterface
{
    protected EventHandlerTDelegate<DeviceMessageEventArgs> TraceReceivedMessages = new EventHandlerTDelegate<DeviceMessageEventArgs>();

    protected EventHandlerTDelegate<DeviceMessageEventArgs> TraceSendMessages = new EventHandlerTDelegate<DeviceMessageEventArgs>();

    /**
     * Same object as _deviceIOStream, held through the SCF stream interface so getConnectionType
     * can ask it for its transport.
     */
    private ISCFStream _scfStream;

    public IDeviceIOStream getDeviceIOStream() { return _deviceIOStream;}

    protected IDeviceIOStream _deviceIOStream;

    /**
     * Typed reference to the base class's converter, cast in each constructor; it relies on the
     * base keeping the SmartFiberMessageConverter passed to super.
     */
    protected SmartFiberMessageConverter _smartFiberMsgConverter;

    public boolean getPerformUnlock() { return false; }

    public String getSerialNumber() { return _serialNumber; }
    public void setSerialNumber(String value) { _serialNumber = value; }
    private String _serialNumber;

    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages(){
        return null;
    }

    public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages(){
        return null;
    }

    public SCFDeviceInterfaceBase(SCFBTStream bluetoothStream)
    {
        // Each interface gets its own parser and converter instances.
        super(bluetoothStream, new SmartFiberMessageParser(), new SmartFiberMessageConverter());
        _scfStream = bluetoothStream;
        _deviceIOStream = bluetoothStream;
        _discoverer = bluetoothStream.getDiscoverer();
        _smartFiberMsgConverter = (SmartFiberMessageConverter)_msgConverter;
        SetModelInfo("Bluetooth-SCF");
    }

    protected SCFDeviceInterfaceBase(SCFSerialStream serialStream)
    {
        super(serialStream, new SmartFiberMessageParser(), new SmartFiberMessageConverter());
        _scfStream = serialStream;
        _deviceIOStream = serialStream;
        _discoverer = serialStream.getDiscoverer();
        _smartFiberMsgConverter = (SmartFiberMessageConverter)_msgConverter;
        SetModelInfo("Serial-SCF");
    }

    protected SCFDeviceInterfaceBase(SCFIOStream scfStream)
    {
        super(scfStream, new SmartFiberMessageParser(), new SmartFiberMessageConverter());
        _scfStream = scfStream;
        _deviceIOStream = scfStream;
        _discoverer = scfStream.getDiscoverer();
        _smartFiberMsgConverter = (SmartFiberMessageConverter)_msgConverter;
        // SCFIOStream can route over USB, Bluetooth or WiFi, so its label names all three;
        // getConnectionType reports which one is in use.
        SetModelInfo("WIFI/BT/USB-SCF");
    }

    public SCFDeviceInterfaceBase(SCFNetworkStream networkStream)
    {
        super(networkStream, new SmartFiberMessageParser(), new SmartFiberMessageConverter());
        _scfStream = networkStream;
        _deviceIOStream = networkStream;
        _discoverer = networkStream.getDiscoverer();
        _smartFiberMsgConverter = (SmartFiberMessageConverter)_msgConverter;
        SetModelInfo("Wifi-SCF");
    }

    /**
     * Passes each received message to TraceReceivedMessages before the
     * base class handles it.
     */
    @Override
    protected void inAdapter_DeviceMessageReceived(Object sender, DeviceMessageEventArgs e)
    {
        if (TraceReceivedMessages != null)
            TraceReceivedMessages.Invoke(this, e);
        super.inAdapter_DeviceMessageReceived(sender,e);
    }


    /**
     * Sets the model info.
     * */
    private void SetModelInfo(String modelInfo)
    {
        _modelInfo = modelInfo;
    }

    /**
     * Returns true once every resulting device message is queued, not when the device answers.
     * False means nothing was queued, because the interface is reconnecting or not connected, or
     * because the converter gave null.
     */
    public boolean SendInterfaceMessage(InterfaceMessage msg)
    {
        /* Override SendInterfaceMessage so that we can check for _isReconnecting */
        boolean result;
        if (_isReconnecting)
        {
            // While reconnecting, return early without touching the underlying stream.
            result = false;
        }
        else
        {
            if (!getIsConnected())
            {
                result = false;
            }
            else
            {
                String msgTypeString = "(unknown)";
                // Falls back to "(unknown)" when the message type is not a MessageType, so the
                // trace line is written for any type.
                if (msg.getMessageType() instanceof MessageType) {
                    msgTypeString = ((MessageType) msg.getMessageType()).getDebugInfo();
                }

                String dataString = "(null)";
                if (msg.getData() != null)
                    dataString = msg.getData().toString();

                _Logger.Trace("SendInterfaceMessage: MessageType = " + msgTypeString + ", Data = " + dataString);

                DeviceMessage devMsg = _msgConverter.Convert(msg);
                if (devMsg == null){
                    result = false;
                }
                else{
                    // A composite is sent as its sub-messages in list order, each with its own
                    // send-trace event; an empty composite queues nothing yet still returns true.
                    if (devMsg instanceof CompositeDeviceMessage)
                    {
                        CompositeDeviceMessage compMsg = (CompositeDeviceMessage)devMsg;

                        for(DeviceMessage d : compMsg.SubMessages)
                        {
                            if (TraceSendMessages != null)
                                TraceSendMessages.Invoke(this, new DeviceMessageEventArgs(d));
                            _outMsgQueue.SendDeviceMessage(d);
                        }
                    }
                    else
                    {
                        if (TraceSendMessages != null)
                            TraceSendMessages.Invoke(this, new DeviceMessageEventArgs(devMsg));

                        _outMsgQueue.SendDeviceMessage(devMsg);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public ConnectionType getConnectionType()
    {
        // Delegates to the stream: an SCFNetworkStream always answers WIFI, and an SCFIOStream
        // answers whichever transport it currently routes through.
        return _scfStream.getConnectionType();
    }


}
