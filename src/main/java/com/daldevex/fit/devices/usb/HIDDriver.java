/*
 * Reads and writes a HID device's endpoints with bulk transfers: one read per call into a fixed
 * buffer sized by the caller, and writes split into chunks of the write endpoint's maximum packet
 * size.
 */
package com.daldevex.fit.devices.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HIDDriver implements IDriver
{
	private final int _bufSize;
	private final byte[] _readBuffer;
	
	private UsbEndpoint _readEndpoint;
	private UsbEndpoint _writeEndpoint;
	
	public HIDDriver(int bufSize, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint)
	{
		_bufSize = bufSize;
		_readBuffer = new byte[bufSize];
		_readEndpoint = readEndpoint;
		_writeEndpoint = writeEndpoint;
	}

	@Override
	public ByteBuffer read(UsbDeviceConnection connection) throws IOException 
	{
		ByteBuffer buffer = null;
		// A timeout of 0 makes Android wait with no time limit, so this blocks until the device
		// sends data; null is returned when nothing was read.
		int amt = connection.bulkTransfer(_readEndpoint, _readBuffer, _bufSize, 0);
		if (amt > 0)
		{
		byte[] ret = new byte[amt];
		System.arraycopy(_readBuffer, 0, ret, 0, amt);
		buffer = ByteBuffer.wrap(ret);
		}
		return buffer;
	}

	@Override
	public int write(byte[] src, int timeoutMillis, UsbDeviceConnection connection) throws IOException 
	{
		int offset = 0;
		int chunksize = _writeEndpoint.getMaxPacketSize();
		
		while (offset < src.length)
		{
			byte[] writeBuffer;
			int writeLength = Math.min(src.length - offset, chunksize);			
			if (offset == 0)
			{
				writeBuffer = src;
			}
			else
			{
				// Later chunks are copied out because the transfer always starts at index 0; with
				// a 64-byte packet size, 150 bytes go as 64, 64 and 22.
				writeBuffer =Arrays.copyOfRange(src, offset, offset + writeLength);
			}
			
			int amt = connection.bulkTransfer(_writeEndpoint, writeBuffer, writeLength, timeoutMillis);
			if (amt < 0)
			{
				throw new IOException("Error " + amt
						+ " writing " + writeLength
						+ " bytes at offset " + offset
						+ " length=" + src.length);	
			}
			offset += amt;
		}
		return offset;
	}

}
