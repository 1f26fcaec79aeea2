/*
 * Runs the polling loop for a CDC serial device: open claims the control and data interfaces and
 * builds a CDCDriver, then each step reads once and passes non-empty data to the listener. No
 * sleep is needed between steps because each read waits up to 220 ms.
 */
package com.daldevex.fit.devices.usb;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SerialPortIOStream extends PortIOStream {

	private CDCDriver _cdcDriver;

	public SerialPortIOStream(String portName, Listener listener)
			throws IOException {
		super(portName, listener);
	}

	@Override
	protected void step() throws IOException {
		if (_cdcDriver != null) {
			ByteBuffer readBuffer = _cdcDriver.read(_connection);
			if (_listener != null && readBuffer != null
					&& readBuffer.capacity() > 0) {
				_listener.onNewData(readBuffer);
			}
		}
	}

	public void open() throws IOException {
		UsbInterface controlInterface = _device.getInterface(0);
		if (!_connection.claimInterface(controlInterface, true)) {
			throw new IOException("Could not claim control interface.");
		}

		UsbInterface dataInterface = _device.getInterface(1);
		UsbEndpoint _readEndpoint;
		UsbEndpoint _writeEndpoint;

		if (!_connection.claimInterface(dataInterface, true)) {
			throw new IOException("Could not claim data interface.");
		}

		// Endpoint 1 of the data interface is used for reading and endpoint 0 for writing, the
		// reverse of the HID order.
		_readEndpoint = dataInterface.getEndpoint(1);
		_writeEndpoint = dataInterface.getEndpoint(0);
		_cdcDriver = new CDCDriver(_readEndpoint, _writeEndpoint);
		// Sends the CDC SET_CONTROL_LINE_STATE class request (0x21, request 34) to interface 0
		// with value 1, which sets DTR.
		_connection.controlTransfer(0x21, 34, 1, 0, null, 0, 0);
	}

	public int write(byte[] src, int timeoutMillis) throws IOException {
		return getState() == UsbPortState.RUNNING ? _cdcDriver.write(src,
				timeoutMillis, _connection) : -1;

	}
}
