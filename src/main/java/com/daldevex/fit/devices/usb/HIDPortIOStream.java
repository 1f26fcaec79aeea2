/*
 * Runs the polling loop for a HID device: open claims interface 0 and builds a driver on its first
 * two endpoints, then each step reads once and hands non-empty data to the listener. Until open is
 * called, steps do nothing and write has no driver to use.
 */
package com.daldevex.fit.devices.usb;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HIDPortIOStream extends PortIOStream 
{	 
	private int _bufSize;
	private IDriver _hidDriver;

	public HIDPortIOStream(String portName, Listener listener, int bufSize)
			throws IOException
	{
		super(portName, listener);
		_bufSize = bufSize;
	}

	@Override
	protected void step() throws IOException
	{
		if (_hidDriver != null)
		{
			ByteBuffer readBuffer = _hidDriver.read(_connection);
			if (_listener != null && readBuffer != null
					&& readBuffer.capacity() > 0)
			{
				_listener.onNewData(readBuffer);
			}
			// Pauses 20 ms between reads; an interrupt is ignored, and the loop continues while
			// the state stays RUNNING.
			try{Thread.sleep(20);}
			catch (InterruptedException ie){}
		}
	}

	public void open() throws IOException
	{
		UsbInterface _hidInterface = _device.getInterface(0);
		if (!_connection.claimInterface(_hidInterface, true))
		{
			throw new IOException("Could not claim control interface.");
		}
		UsbEndpoint _readEndpoint = _hidInterface.getEndpoint(0);
		UsbEndpoint _writeEndpoint = _hidInterface.getEndpoint(1);
		_hidDriver = new HIDDriver(_bufSize, _readEndpoint, _writeEndpoint);
	}

	public int write(byte[] src, int timeoutMillis) throws IOException
	{
		// Returns -1 without sending unless the loop is running.
		return getState() == UsbPortState.RUNNING ? _hidDriver.write(src, timeoutMillis, _connection) : -1;
	}
}
