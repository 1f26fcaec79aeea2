package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.IDiscoveryBase;

/**
 * Interface for OPM Device Host Discovery. Implemented by the various Discovery layers for generating
 * OPMDeviceHost objects.
 *
 */
public interface IOPMDevHostDiscovery extends IDiscoveryBase<OPMDeviceHost>
{
}
