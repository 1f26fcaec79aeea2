/*
 * Moves bytes over a pair of bulk endpoints: read returns what one transfer delivers, and write
 * splits a payload into transfers of at most 10240 bytes. Each transfer runs while holding a
 * per-direction lock on a reusable buffer, so concurrent readers or writers cannot overlap their
 * use of it.
 */
package com.daldevex.fit.devices.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CDCDriver implements IDriver {

	private static final int _BUFSIZE = 10240;
	/**
	 * Keeps each read short, so a polling loop calling read regains control about every 220 ms
	 * when no data arrives.
	 */
	private static final int _READ_WAIT_MILLIS = 220;
	private final ILogger Logger = FCMLog.getLogger(this);

	private UsbEndpoint _readEndpoint;
	private UsbEndpoint _writeEndpoint;
	
	protected final Object _readBufferLock = new Object();
	protected final Object _writeBufferLock = new Object();

	protected byte[] _readBuffer;
	protected byte[] _writeBuffer;

	public CDCDriver (UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint)
	{
		_readEndpoint = readEndpoint;
		_writeEndpoint = writeEndpoint;

		_readBuffer = new byte[_BUFSIZE];
		_writeBuffer = new byte[_BUFSIZE];
	}

	@Override
	public ByteBuffer read(UsbDeviceConnection connection) throws IOException
	{
		// synchronized is used as goal is to ensure messages are not interlaced.
		int len = 0;
		synchronized (_readBufferLock)
		{
			int amtRead = connection.bulkTransfer(_readEndpoint, _readBuffer,
					_BUFSIZE, _READ_WAIT_MILLIS);
			// A negative result means the transfer failed; it and a zero-length read both fall
			// through to the empty buffer below.
			len = (amtRead < 0) ? -1 : amtRead;
		}

		ByteBuffer buffer;
		if (len > 0)
		{
			// Copying out lets the shared read buffer be reused by the next call without changing
			// data already returned.
			byte[] _rtnBuffer = new byte[len];
			System.arraycopy(_readBuffer, 0, _rtnBuffer, 0, len);
			buffer = ByteBuffer.wrap(_rtnBuffer, 0, len);

		}
		else
		{
			buffer = ByteBuffer.allocate(0);
		}
		return buffer;
	}

	@Override
	public int write(byte[] src, int timeoutMillis, UsbDeviceConnection connection) throws IOException
	{
		// synchronized is used as goal is to ensure messages are not interlaced.
		int offset = 0;
		int amtWritten = 0;
		while (offset < src.length)
		{
			int writeLength;
			synchronized (_writeBufferLock)
			{
				writeLength = Math.min(src.length - offset,
						_writeBuffer.length);
				byte[] writeBuffer;

				// The first chunk can go straight from src because the transfer reads from index
				// 0; later chunks are copied to the front of the shared buffer.
				if (offset == 0)
				{
					writeBuffer = src;
				}
				else
				{
					System.arraycopy(src, offset, _writeBuffer, 0, writeLength);
					writeBuffer = _writeBuffer;
				}

				amtWritten = connection.bulkTransfer(_writeEndpoint, 
						writeBuffer, writeLength, timeoutMillis);
			}

			if (amtWritten < 0)
			{
				throw new IOException("Error " + amtWritten
						+ " writing " + writeLength
						+ " bytes at offset " + offset
						+ " length=" + src.length);
			}
			// Advances by the bytes actually sent, so a short transfer resends the rest; 25000
			// bytes fully accepted go as 10240, 10240 and 4520.
			offset += amtWritten;
		}

		return offset;
	}
}
