/*
 * Device method that runs with no argument and returns nothing.
 */
package com.daldevex.fit.devices;

public interface IDeviceCommand extends IDeviceMethod {
    void Execute();
}
