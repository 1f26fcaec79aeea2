/*
 * Joins interface-message and device-message processing into one contract with no members of its
 * own.
 */
package com.daldevex.fit.devices;

public interface IMessageProcessor extends IInterfaceMessageProcessor, IDeviceMessageProcessor {
}
