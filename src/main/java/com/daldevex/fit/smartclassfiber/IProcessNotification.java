/*
 * Builds an InterfaceMessage from notification parameters and a function name.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.InterfaceMessage;

public interface IProcessNotification
{
	InterfaceMessage processNotification(String[] parms, String func);
}
