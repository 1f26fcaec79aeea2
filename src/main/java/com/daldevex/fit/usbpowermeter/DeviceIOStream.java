/*
 * Declares an abstract stream type with no members of its own, only marking it as IDiscoverable.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.IDiscoverable;

public abstract class DeviceIOStream
    implements IDiscoverable
{

}
