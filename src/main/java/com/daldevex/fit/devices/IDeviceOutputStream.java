/*
 * Output sink that writes size bytes of buffer, starting at offset.
 */
package com.daldevex.fit.devices;

public interface IDeviceOutputStream {
    void Write(byte[] buffer, int offset, int size);
}
