/*
 * Discovery contract specialised to ISCFDeviceInterface, adding no members.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;

public interface ISCFDevInterfaceDiscovery extends IDeviceInterfaceDiscovery<ISCFDeviceInterface>
{

}
