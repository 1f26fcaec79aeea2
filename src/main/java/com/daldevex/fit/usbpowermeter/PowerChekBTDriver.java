/*
 * Reads one fixed 20-byte frame from a Bluetooth device and returns its 16-byte payload with the
 * 4-byte header removed. The base driver supplies the adapter, read endpoint and shared read
 * buffer; this class fills that buffer through repeated reads until a frame is complete.
 */
package com.daldevex.fit.usbpowermeter;

import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.bluetooth.BluetoothConnectionException;
import com.daldevex.fit.devices.bluetooth.BluetoothDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Each read call starts with _bytesRead at zero, so no partial frame carries over from one call to
 * the next.
 */
public class PowerChekBTDriver extends BluetoothDriver
{
    private static final int _BUFSIZE = 20;


    private int _bytesRead;

    public PowerChekBTDriver(InputStream readEndpoint,
                             OutputStream writeEndpoint)
    {
        super(readEndpoint, writeEndpoint, _BUFSIZE);

        _bytesRead = 0;

    }

    @Override
    public ByteBuffer read(BluetoothSocket connection) throws IOException {
        ByteBuffer buffer = null;
        _bytesRead = 0;

        if( !connection.isConnected() || !_adapter.isEnabled() )
        {
            throw new BluetoothConnectionException();
        }

        // Returns null, with no buffer, when this first read yields 0 or -1 bytes, or when the
        // stream ends before the frame is filled.
        _bytesRead = _readEndpoint.read( _readBuffer, 0, _bufSize );

        // Keep reading until the whole frame has arrived.
        while( _bytesRead > 0 && _bytesRead < _BUFSIZE )
        {
            // Example: the first read returns 7, so this reads up to 13 more bytes starting at
            // offset 7.
            int n = _readEndpoint.read( _readBuffer, _bytesRead, _BUFSIZE - _bytesRead );
            if( n < 0 )
            {
                _bytesRead = -1;
                break;
            }
            _bytesRead += n;
        }

        if (_bytesRead > 0)
        {
            // Only checked when assertions are enabled; the loop above has already filled the
            // whole frame.
            assert (_bytesRead == _BUFSIZE);
            // skip the 4 byte header
            byte[] rtnBuffer = new byte[16];
            System.arraycopy(_readBuffer, 4, rtnBuffer, 0, rtnBuffer.length);
            buffer = ByteBuffer.wrap(rtnBuffer);
            _bytesRead = 0;
        }
        return buffer;
    }
}
