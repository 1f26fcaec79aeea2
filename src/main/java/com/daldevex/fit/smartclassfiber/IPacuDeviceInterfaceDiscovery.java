/*
 * Discovery contract specialised to IPacuDeviceInterface, adding no members.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;

public interface IPacuDeviceInterfaceDiscovery extends IDeviceInterfaceDiscovery<IPacuDeviceInterface>
{

}
