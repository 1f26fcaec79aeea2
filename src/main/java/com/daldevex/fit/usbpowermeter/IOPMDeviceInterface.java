/*
 * Extends IDeviceInterface with OPM-specific members: serial number access, an unlock flag, trace
 * events for sent and received messages, exception events from input and output processing,
 * reconnection onto a new IDeviceIOStream, and device-type flags.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IDeviceInterface;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * OPM device specific interface.
 *
 */
public interface IOPMDeviceInterface extends IDeviceInterface
{

    /**
     * MinnowDeviceInterface always returns true here.
     */
    boolean getPerformUnlock();

    public void setSerialNumber(String value);

    IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages();

    IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages();

    String getSerialNumber();

    IEventHandlerTEvent<ExceptionEventArgs> InputProcException();

    IEventHandlerTEvent<ExceptionEventArgs> OutputProcException();

    void Reconnect(IDeviceIOStream networkStream);

    /**
     * Event that occurs when device reconnects to FCM host.
     */
    IEventHandlerEvent Reconnected();

    boolean getIsORCA();

    boolean getIsOLP87();
}
