package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/// <summary>
/// Handles IDeviceMessages structured by the application.
/// </summary>
/// <remarks>
///	Applications send messages to devices based on the functional
///	requirements of the device or operation being performed.
///	These messages are devpendent
///	upon the test application software functions.
///	</remarks>
public interface IDeviceMessageProcessor {
    /**
     * Output is delivered by raising InterfaceMessageReady, not as ProcessMessage's return value.
     */
    IEventHandlerTEvent<InterfaceMessageEventArgs> InterfaceMessageReady();
    void ProcessMessage(DeviceMessage deviceMessage);
}
