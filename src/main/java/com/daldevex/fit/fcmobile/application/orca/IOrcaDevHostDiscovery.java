/*
 * Specializes the generic discovery contract so that its items are Orca handset device hosts.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.smartclassfiber.OrcaHandsetDevHost;

public interface IOrcaDevHostDiscovery extends IDiscoveryBase<OrcaHandsetDevHost>
{
}
