/*
 * Sub-interface of ISCFDeviceInterface that adds no members.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.smartclassfiber.ISCFDeviceInterface;

public interface IMicroscopeDevInterface extends ISCFDeviceInterface {

}
