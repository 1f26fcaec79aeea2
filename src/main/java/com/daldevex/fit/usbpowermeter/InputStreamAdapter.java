/*
 * Turns raw reads from an IDeviceInputStream into DeviceMessage events. Adapt subscribes a handler
 * to the stream's DataRead event. Each read whose byte array is not null becomes one message whose
 * ID is the first byte. The handler runs under a private lock, so reads are processed one at a
 * time. Calling Adapt again moves the subscription to the new stream.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DataEventArgs;
import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceInputStream;
import com.daldevex.fit.devices.IInputStreamAdapter;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Helper class to wire up the IDeviceInputStream.DataRead event to DeviceMessageReceived event.
 */
public class InputStreamAdapter implements IInputStreamAdapter
{
    private EventHandlerTDelegate<DeviceMessageEventArgs> _deviceMessageReceived = new EventHandlerTDelegate<DeviceMessageEventArgs>();
    private IDeviceInputStream _inStream;
    private Object _lock = new Object();
    
    private IEventHandlerT<DataEventArgs> _processInputStream = new IEventHandlerT<DataEventArgs>()
    {
        @Override
        public void Invoke(Object sender, DataEventArgs e)
        {
            synchronized(_lock)
            {
                ProcessInputStream(sender, e);
            }
        }
    };

    @Override
    public IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReceived()
    {
        return _deviceMessageReceived;
    }

    @Override
    public void Adapt(IDeviceInputStream inStream)
    {
        // A null stream is rejected before the old subscription is touched, so the current wiring
        // stays in place.
        if (inStream == null)
            throw new NullPointerException("inStream");

        // Unsubscribing first stops the previous stream from still producing messages after the
        // switch.
        if (_inStream != null)
            _inStream.DataRead().RemoveHandler(_processInputStream);

        _inStream = inStream;
        _inStream.DataRead().AddHandler(_processInputStream);
    }

    private void ProcessInputStream(Object sender, DataEventArgs e)
    {
        byte[] data = e.getBytes();
        if ((data != null))
        {
            // The whole buffer is kept as the payload, with byte 0 as the ID; a read of {0x11,
            // ...} yields a message with ID 0x11.
            DeviceMessage msg = new DeviceMessage(data[0], data);
            _deviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(msg));
        }
    }
}
