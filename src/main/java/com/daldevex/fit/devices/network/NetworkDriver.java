package com.daldevex.fit.devices.network;

import android.net.wifi.WifiManager;

import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class NetworkDriver implements IDisposable {
    /// <summary>
    /// The read endpoint on the wire.
    /// </summary>
    protected InputStream _readEndpoint;

    /// <summary>
    /// The write endpoint on the wire.
    /// </summary>
    private OutputStream _writeEndpoint;

    /// <summary>
    /// The read buffer.
    /// </summary>
	protected final byte[] _readBuffer;

    /// <summary>
    /// The size of the read buffer.
    /// </summary>
	protected int _bufSize;
	
    /**
     * The largest number of bytes passed to a single write call. Longer sources are split into
     * chunks of this size.
     */
    private static final int _CHUNKSIZE = 16535;
    /**
     * Milliseconds slept before each chunk is written.
     */
    private static final int _WRITEDELAY = 10;
    
	protected WifiManager _wifiManager;
	
	/**
	 * Starts at construction, so the first one-second window counts from creation.
	 */
	private long LastReadTime = System.currentTimeMillis();
	
	public NetworkDriver(InputStream readEndpoint, OutputStream writeEndpoint, int bufSize)
    {
		
        _readEndpoint = readEndpoint;
        _writeEndpoint = writeEndpoint;
        _bufSize = bufSize;
		_readBuffer = new byte[_bufSize];
		_wifiManager = FCMobileApp.getWifiManager();
    }


    /// <summary>
    /// Reads the data from the network stream.
    /// </summary>
    /// <returns>The data the driver has read, or null if nothing was read.</returns>
    public ByteBuffer read(Socket connection) throws IOException {
        ByteBuffer buffer = null;
	    int _bytesRead = -1;
		// When the socket is not connected or Wifi is off, nothing is read. _bytesRead then stays
		// -1 and counts as no data.
		if(connection.isConnected() && _wifiManager.isWifiEnabled()) {
        	_bytesRead = _readEndpoint.read(_readBuffer, 0, _bufSize);
        	if (_bytesRead > 0) {
				byte[] rtnBuffer = new byte[_bytesRead];
        	    System.arraycopy(_readBuffer, 0, rtnBuffer, 0, _bytesRead);
				// convert to ByteBuffer
				buffer = ByteBuffer.wrap(rtnBuffer);
            }
		}
		// If no bytes received
		if(_bytesRead < 0){
			// and more than 1 second has elapsed since the last read, the connection is treated as lost
			if((System.currentTimeMillis() - LastReadTime) > 1000){
				// Example: if the last good read was at 0 s and a -1 read comes at 1.2 s, this
				// throws. A 0-byte read resets the timer.
				throw new NetworkConnectionException();
			}
		} else {
			// Reset Last Read time
			LastReadTime = System.currentTimeMillis();
		}
	// Null when nothing was read, including after a 0-byte read.
	return buffer;
    }

    /// <summary>
    /// Writes the specified source in chunks. 
    /// </summary>
    /// <param name="src">The source.</param>
	public int write(byte[] src, int timeoutMillis, Socket connection)
            throws IOException
    {
    	int offset = 0;
		int writeLength;
		byte[] writeBuffer = null;
		while (offset < src.length) {
           writeLength = Math.min(src.length - offset, _CHUNKSIZE);
            // The first chunk is written straight from src without a copy; later chunks are copied
            // out. Example: 40000 bytes are written as 16535, 16535 and 6930.
            if(offset == 0 ) {
            	writeBuffer = src;
            } else {
            	writeBuffer = Arrays.copyOfRange(src, offset, offset + writeLength);
            }
			// Checked before each chunk, so a drop mid-transfer throws after the earlier chunks
			// were already sent.
			if(!(connection.isConnected() && _wifiManager.isWifiEnabled())) {
				// Throw a network connection exception
				throw new NetworkConnectionException();
			}
            try {
            	Thread.sleep(_WRITEDELAY);
                _writeEndpoint.write(writeBuffer, 0, writeLength);
            } catch (IOException e) {
                // The message records the failing chunk size and offset.
                throw new IOException(
                        "Error writing " + writeLength + " bytes at offset " + offset +
                                " length=" + src.length);
            } catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(
						"Interrupted before writing " + writeLength + " bytes at offset " + offset +
								" length=" + src.length);
			}
            offset += writeLength;
        }
    	// Equals src.length on success; an empty src returns 0.
    	return offset;
    }
		
	/// <summary>
    /// Performs application-defined tasks associated with freeing, releasing, or resetting unmanaged resources.
    /// </summary>
    @Override
    public void Dispose() {
        // Each stream is closed in its own try, so a failure closing one still closes the other.
        // Errors are ignored.
        try
        {
            this._readEndpoint.close();
        }

        catch (Exception e) { }

        try
        {
            this._writeEndpoint.close();
        }
        catch (Exception e) { }
    }

}
