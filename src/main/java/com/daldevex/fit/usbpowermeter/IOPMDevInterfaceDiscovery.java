package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;

/**
 * Interface for OPM DeviceInterface Discovery. Implemented by various discovery classes that generate
 * IOPMDeviceInterface objects.
 *
 */
public interface IOPMDevInterfaceDiscovery extends IDeviceInterfaceDiscovery<IOPMDeviceInterface>
{
}
