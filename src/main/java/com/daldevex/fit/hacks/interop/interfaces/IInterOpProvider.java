/*
 * Supplies an IInterOpCOMObject, with or without an IDeviceEvents listener for device
 * notifications.
 */
package com.daldevex.fit.hacks.interop.interfaces;

public interface IInterOpProvider {
    IInterOpCOMObject getInterOpCOMObject();

    IInterOpCOMObject getInterOpCOMObject(IDeviceEvents deviceEvents);
}
