package com.daldevex.fit.usbpowermeter;

/**
 * Used for creating a discovery hub for OPM devices
 *
 */
public interface IOPMDevInterfaceDiscoveryHub extends IOPMDevInterfaceDiscovery
{

    /**
     * Notifies the hub of an interface added or removed by a discovery source.
     */
    void OnDeviceArrived(IOPMDeviceInterface deviceInterface);

    void OnDeviceRemoved(IOPMDeviceInterface newInterface);
}
