package com.daldevex.fit.fcmobile.application.orca;

/**
 * The purpose of this interface is to map Orca logical devices (e.g. InspectProbe)
 * to their physical device (e.g. an OrcaHandset)
 */
public interface IOrcaDeviceMap
{
    IOrcaDevice TryFindPhysicalDevice( Object logicalDevice );
    /**
     * Inverse of TryFindPhysicalDevice; one physical device may back several logical devices.
     */
    Object [] TryFindLogicalDevices( IOrcaDevice device );
}
