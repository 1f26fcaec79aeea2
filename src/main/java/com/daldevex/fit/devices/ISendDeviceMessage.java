/*
 * Contract for sending a DeviceMessage; the send returns no result.
 */
package com.daldevex.fit.devices;

public interface ISendDeviceMessage {
    void SendDeviceMessage(DeviceMessage message);
}
