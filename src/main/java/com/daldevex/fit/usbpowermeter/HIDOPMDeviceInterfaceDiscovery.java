/*
 * Keeps IOPMDeviceInterface objects for streams from an OPMIOStreamDiscovery, keyed in the base
 * class's item map by stream name. The constructor passes each already available stream to
 * AddDeviceImpl. RemoveDeviceImpl finds an interface by stream name, then disposes and unregisters
 * it.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceInterfaceDiscoveryBase;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

/**
 * HID version of IOPMDevInterfaceDiscovery
 */
public class HIDOPMDeviceInterfaceDiscovery extends DeviceInterfaceDiscoveryBase<IOPMDeviceInterface> implements IOPMDevInterfaceDiscovery
{
    private final ILogger _Logger = FCMLog.getLogger(this);

    private OPMIOStreamDiscovery _hidStreamDisco;

    public HIDOPMDeviceInterfaceDiscovery(OPMIOStreamDiscovery hidStreamDisco)
    {
        _hidStreamDisco = hidStreamDisco;
        for (OPMIOStream hs : _hidStreamDisco.GetAvailableItems())
        {
            AddDeviceImpl(hs);
        }
    }

    private void AddDeviceImpl(OPMIOStream hs)
    {
    }

    private void RemoveDeviceImpl(OPMIOStream hs)
    {
        // A stream whose name is not a key is ignored.
        if (super.getItems().containsKey(hs.getName()))
        {
            IOPMDeviceInterface devInt = super.getItems().get(hs.getName());
            // Disposed before RemoveDevice, so the interface is already shut down when the base
            // class drops it.
            devInt.Dispose();
            _Logger.Debug("Removing HIDDeviceInterface on COM port " + hs.getName());
            super.RemoveDevice(devInt);
        }
    }


    @Override
    public void Dispose()
    {
    }
}
