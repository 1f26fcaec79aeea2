/*
 * Device method that takes one argument of type T and returns nothing.
 */
package com.daldevex.fit.devices;

public interface IDeviceCommandT<T> extends IDeviceMethod {
    void Execute(T argument);
}
