/*
 * Writable device property that adds a timed set and a non-blocking set request.
 */
package com.daldevex.fit.devices;

public interface IDeviceProperty<T> extends IReadOnlyDevicePropertyT<T> {
    boolean SetValue(int timeout, T value);

    void RequestSetValue(T value);
}
