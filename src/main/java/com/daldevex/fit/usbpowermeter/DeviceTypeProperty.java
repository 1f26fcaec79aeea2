/*
 * Read-only property for the meter's model, registered with the DeviceType message type.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;

public class DeviceTypeProperty extends ReadOnlyDeviceProperty<DeviceType>
{
    public DeviceTypeProperty(final DeviceType deviceType, ISendInterfaceMessage msgSender)
    {
        super(DeviceType.class, "DeviceType", OPMMessageTypes.DeviceType, msgSender, deviceType, null);

        // A known type is preset and marked initialized, needing no device request; Unknown leaves
        // it uninitialized.
        if (deviceType != DeviceType.Unknown)
        {
            _returnedValue = deviceType;
            _oldValue = deviceType;
            setValueInitialized(true);
        }
    }
}
