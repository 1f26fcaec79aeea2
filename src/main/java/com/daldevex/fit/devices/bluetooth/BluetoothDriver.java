/*
 * Base class for Bluetooth device drivers that own an input stream and an output stream.
 * Subclasses implement read. write sends data in chunks of at most 12 bytes, and before each chunk
 * it checks that the socket is connected and the adapter is enabled. Dispose closes both streams.
 */
package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.dotnet.IDisposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class BluetoothDriver implements IDisposable
{

    private static final int _CHUNKSIZE = 12;
    protected InputStream _readEndpoint;
    private OutputStream _writeEndpoint;
    /**
     * Capacity of _readBuffer, which is allocated once in the constructor for use by subclasses.
     */
    protected int _bufSize;
    protected final byte[] _readBuffer;
    protected int _bytesRead;
    protected BluetoothAdapter _adapter;

    public BluetoothDriver(InputStream readEndpoint, OutputStream writeEndpoint, int bufSize){

        _readEndpoint = readEndpoint;
        _writeEndpoint = writeEndpoint;
        _bufSize = bufSize;
        _readBuffer = new byte[_bufSize];
        _bytesRead = 0;
        
        _adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The bluetooth answer should be read from socket that will always provide
     * either a connection is dropped or a successful response will be
     * retrieved.
     * 
     * @param connection
     *            The connection to read data from
     * @return The fixed or dynamic size byte buffer representing the data
     *         received from the bluetooth device
     */
    public abstract ByteBuffer read(BluetoothSocket connection) throws IOException;

    /**
     * Example: 30 bytes go out as 12, 12 and 6 bytes. Data goes to _writeEndpoint, and the socket
     * is used only for the connection check.
     */
    public int write(byte[] src, int timeoutMillis, BluetoothSocket connection) throws IOException
    {
        int bytesWritten = 0;
        int bytesToWrite = 0;
        byte[] buffer = null;
        int srcLength = src.length;

        while (bytesWritten < srcLength)
        {
            bytesToWrite = Math.min(srcLength - bytesWritten, _CHUNKSIZE);

            if (bytesWritten == 0)
            {
                // The first chunk can use src as it is, because the write call takes bytes from
                // offset 0. Later chunks are copied so they start at index 0.
                buffer = src;
            }
            else
            {
                buffer = Arrays.copyOfRange(src, bytesWritten, bytesWritten + bytesToWrite);
            }
            
            // Checked before every chunk, so a dropped link stops the write partway through with
            // BluetoothConnectionException.
            if (!connection.isConnected() || !_adapter.isEnabled())
            {
                throw new BluetoothConnectionException();
            }

            try
            {
                _writeEndpoint.write(buffer,0,bytesToWrite);
                bytesWritten += bytesToWrite;  
            }
            catch (IOException e)
            {
                // The new message records the chunk size, the offset reached and the total length.
                throw new IOException("Error writing " + bytesToWrite + " bytes at offset " + bytesWritten
                                      + " length=" + src.length);
            }

        }

        return bytesWritten;
    }

    @Override
    public void Dispose()
    {
        // Each close has its own try block, so a failure closing the input stream still lets the
        // output stream close.
        try
        {
            _readEndpoint.close();
        }
        catch (Exception e)
        {
        }

        try
        {
            _writeEndpoint.close();
        }
        catch (Exception e)
        {
        }
    }
}
