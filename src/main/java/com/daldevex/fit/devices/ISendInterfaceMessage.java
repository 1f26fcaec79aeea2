package com.daldevex.fit.devices;

/// <summary>
/// Represents a means of sending an IInterfaceMessage to a device. The device is not limited to the meaning
/// of the word "Interface" such as physical, it can mean a programmers API etc.
/// </summary>
public interface ISendInterfaceMessage {

    /// <summary>
    /// Sends an interface message.
    /// </summary>
    /// <param name="message">The message.</param>
    boolean SendInterfaceMessage(InterfaceMessage message);
}
