/*
 * Callbacks for a device arriving, being removed or being selected, each given that device's
 * DeviceDescription.
 */
package com.daldevex.fit.hacks.interop.interfaces;

import com.daldevex.fit.hacks.interop.structs.DeviceDescription;

public interface IDeviceEvents {
    void onDeviceArrived(DeviceDescription description);
    void onDeviceRemoved(DeviceDescription description);
    void onDeviceSelected(DeviceDescription description);
}
