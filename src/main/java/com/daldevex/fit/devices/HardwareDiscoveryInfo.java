/*
 * Pairs an Android UsbDevice with the vendor/product HardwareID built from it; getName returns the
 * device's own name from UsbDevice.
 */
package com.daldevex.fit.devices;

import android.hardware.usb.UsbDevice;

public class HardwareDiscoveryInfo implements IDiscoverable {
    HardwareID _hardwareID;
    UsbDevice _deviceObject;

    public HardwareDiscoveryInfo(HardwareID deviceID, UsbDevice deviceObject) {

        _hardwareID = deviceID;
        _deviceObject = deviceObject;
    }

    @Override
    public String getName() {
        return _deviceObject.getDeviceName();
    }

    public HardwareID getHardwareID(){
        return _hardwareID;
     }

    public UsbDevice getDeviceObject() {
        return _deviceObject;
    }
}
