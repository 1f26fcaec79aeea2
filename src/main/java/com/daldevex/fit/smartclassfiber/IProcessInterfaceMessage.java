/*
 * Single-method contract that renders an InterfaceMessage as a String.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.InterfaceMessage;

public interface IProcessInterfaceMessage
{
	String processInterfaceMessage(InterfaceMessage intMsg);
}
