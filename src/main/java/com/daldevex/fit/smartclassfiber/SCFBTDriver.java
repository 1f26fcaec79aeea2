package com.daldevex.fit.smartclassfiber;

import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.bluetooth.BluetoothConnectionException;
import com.daldevex.fit.devices.bluetooth.BluetoothDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Driver to be used for any Android app communicating with an SCF via bluetooth.
 * This subclass overrides the read method, returning a copy of
 * the bytes read from the input stream.
 *
 */
public class SCFBTDriver extends BluetoothDriver {


	/**
	 * The most bytes a single read call can return.
	 */
	private static final int _BUFSIZE = 1024; // Read buffer size
	
	public SCFBTDriver(InputStream readEndpoint, OutputStream writeEndpoint) {
		super(readEndpoint, writeEndpoint, _BUFSIZE);
	}

	/**
	 * Throws BluetoothConnectionException if the socket is not connected or the adapter is
	 * disabled. Returns null when the read yields no bytes (0, or -1 at end of stream), so callers
	 * must handle null.
	 */
	@Override
    public ByteBuffer read(BluetoothSocket connection) throws IOException
    {
        ByteBuffer buffer = null;
        _bytesRead = 0;
        if ( !connection.isConnected() || ! _adapter.isEnabled() )
            throw new BluetoothConnectionException();

        _bytesRead = _readEndpoint.read(_readBuffer, 0, _bufSize);
        if (_bytesRead > 0)
        {
            // The copy has exactly the bytes read and is not overwritten by the next read into the
            // shared _readBuffer. For example, 10 bytes read give a 10-byte buffer, not 1024.
            byte rtnBuffer[] = new byte[_bytesRead];
            System.arraycopy(_readBuffer, 0, rtnBuffer, 0, _bytesRead);
            buffer = ByteBuffer.wrap(rtnBuffer);
            _bytesRead = 0;
        }

        return buffer;
    }

}
