/*
 * Discovery contract for Dolphin device hosts, implemented by DolphinDevHostDiscovery in this
 * package.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;

public interface IDolphinDevHostDiscovery extends      
    IDiscoveryBase<DolphinDeviceHost>
{
}
