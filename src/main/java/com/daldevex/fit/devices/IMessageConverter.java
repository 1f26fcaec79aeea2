package com.daldevex.fit.devices;

/// <summary>
/// Converts an <c>InterfaceMessage</c> to a <c>DeviceMessage</c> and vice versa
/// </summary>
public interface IMessageConverter {
    /**
     * The argument type picks the direction, so passing a bare null needs a cast.
     */
    DeviceMessage Convert(InterfaceMessage interfaceMessage);

    InterfaceMessage Convert(DeviceMessage deviceMessage);
}
