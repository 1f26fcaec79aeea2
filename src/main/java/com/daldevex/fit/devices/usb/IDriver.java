/*
 * Read and write over a device connection, shared by the CDC and HID drivers so port streams can
 * use either.
 */
package com.daldevex.fit.devices.usb;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IDriver {
	ByteBuffer read(UsbDeviceConnection connection) throws IOException;
	int write(byte[] src, int timeoutMillis, UsbDeviceConnection connection) throws IOException;
}
