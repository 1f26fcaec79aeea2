/*
 * Discovery contract whose discovered items are PacuDeviceHost objects.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.smartclassfiber.PacuDeviceHost;

public interface IPacuDevHostDiscovery extends IDiscoveryBase<PacuDeviceHost>
{
}
