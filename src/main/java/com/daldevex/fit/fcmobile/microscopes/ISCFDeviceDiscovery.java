/*
 * Second discovery contract over MicroscopeBase items, with no members of its own.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.IDiscoveryBase;

public interface ISCFDeviceDiscovery extends
    IDiscoveryBase<MicroscopeBase>
{
}
