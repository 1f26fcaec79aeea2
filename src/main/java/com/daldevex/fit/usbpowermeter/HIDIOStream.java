/*
 * Opens a HID port per port name and exposes it as a device stream, keeping one cached instance
 * per name handed out by the static Get methods. OpenImpl creates the port and runs it on a
 * single-thread executor, incoming data goes through the listener to comPort_DataReceived, and
 * CloseImpl stops both. Disposing closes the stream and drops it from the cache, and a failed
 * write closes, reopens and retries once.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.AbstractDeviceIOStream;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.usb.HIDPortIOStream;
import com.daldevex.fit.devices.usb.PortIOStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HIDIOStream extends AbstractDeviceIOStream
{
    private HIDPortIOStream _comPort;
    private ExecutorService _internalThread;
    private HardwareID _hardwareID;
    private PortIOStream.Listener _onDataRead;
    /**
     * Report buffer size passed to each new HIDPortIOStream: 16 for the PowerChek hardware ID, 8
     * for any other.
     */
    private int _bufSize;

    /// <summary>
    /// Cache of streams by port name; a stream is removed from it when disposed.
    /// </summary>
    private static HashMap<String, HIDIOStream> _StreamMap = new HashMap<String, HIDIOStream>();
    /**
     * Lock shared by both Get overloads and DisposeImpl, so a lookup never races an insert or
     * removal in the cache.
     */
    private static Object _SLock = new Object();
    private String _portName;

    /// <summary>
    /// Attempts to get a cached stream.  If the stream exists in the cache, returns the stream,
    /// else return null.
    /// </summary>
    public static HIDIOStream Get(String portName)
    {
        HIDIOStream stream = null;

        synchronized (_SLock)
        {
            if (_StreamMap.containsKey(portName))
            {
                stream = _StreamMap.get(portName);
            }
            return stream;
        }
    }

    @Override
    public String getName()
    {
        return _portName;
    }

    /// <summary>
    /// Attempts to get a cached stream.  If the stream exists in the cache, returns the stream.
    /// Otherwise creates a new one, stores it, and returns it.
    /// </summary>
    public static HIDIOStream Get(String portName, HardwareID hardwareID)
    {
        HIDIOStream stream;

        // Check and insert happen under one lock, so two callers asking for the same name at once
        // get the same instance.
        synchronized (_SLock)
        {
            if (_StreamMap.containsKey(portName))
            {
                stream = _StreamMap.get(portName);
            }
            else
            {
                stream = new HIDIOStream(portName, hardwareID);
                _StreamMap.put(portName, stream);
            }

            return stream;
        }
    }

    /// <summary>
    /// Constructor. Use HIDIOStream.Get to obtain an instance of the stream.
    /// </summary>
    protected HIDIOStream(String portName, HardwareID hardwareID)
    {
        _portName = portName;
        _internalThread = Executors.newSingleThreadExecutor();
        _hardwareID = hardwareID;

        _onDataRead = new PortIOStream.Listener()
        {
            // An error from the port task disposes the stream, which closes it and removes it from
            // the cache; the next Get with a hardware ID then builds a new one.
            public void onRunError(Exception ex)
            {
                Dispose();
            }

            public void onNewData(ByteBuffer data)
            {
                comPort_DataReceived(_comPort, data);
            }
        };

        // The constant's equals is used, so a null hardware ID falls to the 8-byte size.
        if(PowerChekDeviceHost.HARDWARE_ID.equals(_hardwareID)) {
            _bufSize = 16;
        }else {
            _bufSize = 8;
        }
    }

    public HardwareID getHardwareID()
    {
        return _hardwareID;
    }

    @Override
    protected void CloseImpl()
        throws InterruptedException
    {
        _comPort.stop();
        _internalThread.shutdownNow();

        while(!_internalThread.isShutdown()) {
            Thread.sleep(50);
        }
    }

    @Override
    protected void OpenImpl() throws Exception
    {
        // Each open builds a new port object, so a reopen after an error starts from a fresh port;
        // the port itself is submitted as the executor's task.
        _comPort = new HIDPortIOStream(_portName, _onDataRead, _bufSize);
        _comPort.open();

        _internalThread = Executors.newSingleThreadExecutor();
        _internalThread.submit(_comPort);
    }

    @Override
    protected void DisposeImpl()
    {
        Close();

        synchronized (_SLock)
        {
            _StreamMap.remove(this._portName);
        }
    }

    @Override
    protected void WriteImpl(byte[] bytes, int startIndex, int length) throws IOException
    {
        try
        {
            // Only the first failure is retried; a failure inside UnsafeWrite closes the stream
            // without raising anything to the caller.
            _comPort.write(bytes, 0);
        }
        catch (IOException e)
        {
            Close();
            Open();
            UnsafeWrite(bytes);
        }
    }

    private void UnsafeWrite(byte[] bytes)
    {
        // Skips the write when the reopen left the stream closed.
        if (this.getIsOpen())
        {
            try
            {
                _comPort.write(bytes, 0);
            }
            catch (IOException e)
            {
                Close();
            }
        }
    }

    @Override
    protected String FormatBytes(byte[] bytes)
    {
        String text = null;

        // Returns null for an empty array or for a command byte listed in the inherited
        // _doNotTrace set, else the hex text of the whole message.
        if (bytes.length > 0)
        {
            // Skip the messages that must not be traced.
            byte cmd = bytes[0];
            if (!_doNotTrace.contains(cmd))
            {
                text = OPMMessageUtils.byteArrayToHexString(bytes);
            }
        }

        return text;
    }

}
