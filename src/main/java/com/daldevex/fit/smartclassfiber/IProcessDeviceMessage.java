/*
 * Single-method contract that converts a DeviceMessage into an InterfaceMessage.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.InterfaceMessage;

public interface IProcessDeviceMessage
{
	InterfaceMessage processDeviceMessage(DeviceMessage dMsg);
}
