/*
 * Device interface discovery fixed to DolphinDevInterface, adding no members.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.smartclassfiber.DolphinDevInterface;

public interface IMicroscopeDevInterfaceDiscovery extends IDeviceInterfaceDiscovery<DolphinDevInterface> {

}
