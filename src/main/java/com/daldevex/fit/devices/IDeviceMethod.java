/*
 * Base for device methods: the message type they use and whether one is running.
 */
package com.daldevex.fit.devices;

public interface IDeviceMethod {
    Object getMessageType();

    boolean getIsExecuting();
}
