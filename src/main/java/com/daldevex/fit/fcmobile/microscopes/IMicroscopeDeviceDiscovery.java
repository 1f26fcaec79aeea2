/*
 * Discovery contract whose items are MicroscopeBase instances.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.IDiscoveryBase;

public interface IMicroscopeDeviceDiscovery extends      
    IDiscoveryBase<MicroscopeBase>
{
}
