package com.daldevex.fit.devices;

/// <summary>
/// Sends <c>DeviceMessage</c>s over an adapted <c>IDeviceOutputStream</c>.
/// </summary>
public interface IOutputStreamAdapter extends ISendDeviceMessage {

    /// <summary>
    /// Adapts the specified <see cref="IDeviceOutputStream"/> for sending a <see cref="DeviceMessage"/>.
    /// </summary>
    /// <param name="deviceOutputStream">The device output stream.</param>
    void Adapt(IDeviceOutputStream deviceOutputStream);
}
