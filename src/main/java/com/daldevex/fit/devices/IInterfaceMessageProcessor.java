package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/// <summary>
/// Handles IInterfaceMessages where the following are fulfilled <para />
/// <b>The format of the packet is well defined.</b> <br /> <br />
/// <b>The implementation being performed is in layer 2 of OSI model. <br />
/// </b>
/// </summary>
///<remarks> For example implementing a SCPI interpreter <br /> <br />
/// <b>Example Usage:</b><br /> <br />
///<code>
/// class MyScpiProcessor : IInterfaceMessageProcessor <br />
/// { <br />
/// &nbsp; public event EventHandler{DeviceMessageEventArgs} DeviceMessageReady <br />
/// &nbsp; ... <br />
/// &nbsp; public void ProcessMessage(InterfaceMessage message) <br />
/// &nbsp;&nbsp;{ <br />
/// &nbsp;&nbsp;&nbsp;string str = Encoding.ASCII.GetString(message.Packets[0].Data); <br /><br />
/// &nbsp;&nbsp;&nbsp; switch(str) <br />
/// &nbsp;&nbsp;&nbsp; { <br />
/// &nbsp;&nbsp;&nbsp;&nbsp; case ":INIT": <br /><br />
/// &nbsp;&nbsp;&nbsp;&nbsp; //Initiate the specified measurement <br /><br />
/// &nbsp;&nbsp;&nbsp;&nbsp; var deviceMsg = new DeviceMessage(new InitiateMessage()); <br />
/// &nbsp;&nbsp;&nbsp;&nbsp; DeviceMessageReady(this, new DeviceMessageEventArgs(deviceMsg)); <br /><br />
/// <!-- More commands are checked in a similar manner --> <br /><br />
/// &nbsp;&nbsp;&nbsp;&nbsp; //Does not exist <br />
/// &nbsp;&nbsp;&nbsp;&nbsp; default: <br />
/// &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; break; <br />
/// &nbsp;&nbsp;&nbsp;&nbsp; } <br /><br />
/// &nbsp;&nbsp;&nbsp; var retInterfaceMessage = new InterfaceMessage(); <br />
/// &nbsp;&nbsp;&nbsp; retInterfaceMessage.AddPacket("OK",new byte[]{0x0D, 0x0A}); <br /><br />
/// &nbsp;&nbsp;&nbsp; InterfaceMessageReady(this, new InterfaceMessageEventArgs(retInterfaceMessage));<br />
/// &nbsp;&nbsp;}<br />
/// &nbsp;} <br />
///
///</code>
/// </remarks>
public interface IInterfaceMessageProcessor {
    /**
     * Results are delivered by raising DeviceMessageReady, not returned from ProcessMessage. One
     * interface message can raise several events or none, as the default branch of the example
     * above shows.
     */
    IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReady();

    void ProcessMessage(InterfaceMessage interfaceMessage);
}
