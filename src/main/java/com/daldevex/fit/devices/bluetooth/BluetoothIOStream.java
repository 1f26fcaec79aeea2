package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.AbstractDeviceIOStream;
import com.daldevex.fit.dotnet.ElapsedEventArgs;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for a device I/O stream that operates over Bluetooth.
 * It derives from AbstractDeviceIOStream. Reading is handled internally by a
 * BluetoothSocketIOStream running on its own thread; a periodic heartbeat checks
 * that the remote device is still responding.
 * <p>
 * Class variables:
 * <ul>
 * <li>_bluetoothID - the Bluetooth device ID (PowerChek, Tantor, etc)
 * <li>_address - The ID of this bluetooth I/O stream  - the BT device address
 * </ul>
 *
 */
public abstract class BluetoothIOStream extends AbstractDeviceIOStream {
    /**
     * Raised by the heartbeat check when no data arrived in any attempt, just before the stream is
     * disposed.
     */
    private EventHandlerDelegate _lostHeartbeat = new EventHandlerDelegate();
    /** Signals that a heartbeat response was received */
    private ManualResetEvent _waitForHeartbeat = new ManualResetEvent(false);
    /** Bluetooth socket wrapper */
    private BluetoothSocketIOStream _socket;
    /** Flag that indicates if heartbeats are turned on or off */
    private boolean _heartbeatEnabled = false;
    /** Number of heartbeats that can be skipped before triggering loss of connection */
    private final int MAX_SKIPPED_HEARTBEATS = 1;
    /** Time to wait for a heartbeat response */
    private final int HEARTBEAT_WAIT = 2000;
    /** The frequency of the heartbeat check (in millis) */
    private final int HEARTBEAT_PERIOD = 1000;
    /** Handle status of heartbeat */
    private boolean _heartbeatReceived = false;
    /** Variable that stores the heartbeat runnable */
    private Runnable _heartbeat = null;
    /** Address of this bluetooth device */
    private String _address;
    /** Internal thread that handles Bluetooth I/O */
    private ExecutorService _internalThread;
    /** Thread that executes the heartbeat */
    private ExecutorService _defibrillatorThread;
    /** Bluetooth ID of this device */
    private BluetoothID _bluetoothID;
    /** Bluetooth device */
    private BluetoothDevice _device;
    /** Bluetooth connection */
    private BluetoothSocket _connection;
    /** Bluetooth adapter for this object */
    private BluetoothAdapter _adapter;
    /** Listener for data read from the bluetooth socket */
    private BluetoothSocketIOStream.Listener _onDataRead;
    /** Timer that checks heart pulse on regular basis */
    private Timer _pulseTimer;

    /**
     * The heartbeat timer starts at the end of construction, before OpenImpl. Each check does
     * nothing but restart the timer while getIsOpen() is false.
     */
    public BluetoothIOStream(BluetoothDevice device, BluetoothSocket socket, BluetoothID bluetoothID) {
        super();

        _address = device.getAddress();
        _internalThread =  Executors.newSingleThreadExecutor();
        _defibrillatorThread = Executors.newSingleThreadExecutor();
        _bluetoothID = bluetoothID;
        _device =  device;
        _connection = socket;
        _adapter = BluetoothAdapter.getDefaultAdapter();
        _onDataRead = new BluetoothSocketIOStream.Listener() {

            @Override
            public void onRunError(Exception e) {
                Dispose();
            }

            @Override
            public void onNewData(ByteBuffer bytes) {
                // Any incoming data counts as a heartbeat response, not only replies to
                // getHeartbeatMessage(). Set() releases the WaitOne in the heartbeat loop early.
                _heartbeatReceived = true;
                _waitForHeartbeat.Set();
                comPort_DataReceived(_socket, bytes);
            }
        };
        _pulseTimer = new Timer(HEARTBEAT_PERIOD);
        _pulseTimer.Elapsed().AddHandler(new IEventHandler() {

            @Override
            public void Invoke(Object sender, EventArgs e) {
                pulseTimer_Elapsed(sender, (ElapsedEventArgs)e);
            }
        });
        // _heartbeatEnabled starts false, so this call always starts the timer.
        setHeartbeatEnabled(true);
    }

    /**
     * Sets the flag that determines if the heartbeat is active or not
     * @param value Value to set heartbeat flag to
     */
    public void setHeartbeatEnabled(boolean value) {
        // Acts only on a change, so repeating the current value neither restarts nor stops the
        // timer.
        if (_heartbeatEnabled != value) {
            _heartbeatEnabled = value;

            if (_heartbeatEnabled) {
                _pulseTimer.Start();
            } else {
                _pulseTimer.Stop();
            }
        }
    }

    /**
     * Retrieves the status of the heartbeat flag
     * @return True if heartbeat is enabled or false otherwise
     */
    public boolean getHeartbeatEnabled() {
        return _heartbeatEnabled;
    }

    /**
     * Retrieves the heartbeat runnable
     * @return Heartbeat runnable
     */
    private Runnable getHeartbeat() {
        if (_heartbeat == null) {
            _heartbeat = new Runnable() {
                @Override
                public void run() {
                    // The timer is stopped while a check runs so no further checks queue up behind
                    // it. It is restarted only when the check ends healthy or the stream is
                    // closed.
                    _pulseTimer.Stop();

                    if (getIsOpen()) {
                        boolean _bluetoothActive;

                        _heartbeatReceived = false;
                        int skippedHeartbeatCount = 0;
                        _bluetoothActive = true;

                        // With MAX_SKIPPED_HEARTBEATS = 1 the loop sends at most 2 heartbeats,
                        // each waiting HEARTBEAT_WAIT = 2000 ms. Silence is therefore declared
                        // after about 4 s, counted from a check that starts HEARTBEAT_PERIOD =
                        // 1000 ms after the last restart.
                        while (!_heartbeatReceived && skippedHeartbeatCount <= MAX_SKIPPED_HEARTBEATS && _bluetoothActive) {
                            _bluetoothActive = _connection.isConnected() && _adapter.isEnabled();

                            if (_bluetoothActive) {
                                // Reset handle to await response
                                _waitForHeartbeat.Reset();

                                // Send report request msg
                                byte[] msg = getHeartbeatMessage();
                                Write(msg, 0, msg.length);

                                // Await response
                                if (!_waitForHeartbeat.WaitOne(HEARTBEAT_WAIT)) {
                                    skippedHeartbeatCount += 1;
                                }
                            }
                        }

                        // The lost-heartbeat event fires before Dispose, so handlers still see the
                        // stream before it is closed.
                        if (!_heartbeatReceived) {
                            _lostHeartbeat.Invoke(this, EventArgs.Empty);
                            _Logger.Error("** Could not revive heart **" + Thread.currentThread().getName());
                            BluetoothIOStream.this.Dispose();
                        } else if (!_bluetoothActive) {
                            BluetoothIOStream.this.Dispose();
                        } else if (_heartbeatEnabled) {
                            _pulseTimer.Start();
                        }
                    } else if (_heartbeatEnabled) {
                        _pulseTimer.Start();
                    }
                }
            };
        }

        return _heartbeat;
    }

    /**
     * Handles methods to be performed whenever heartbeat counter has elapsed
     * @param sender Object that triggered event
     * @param e Args associated with event
     */
    private void pulseTimer_Elapsed(Object sender, EventArgs e) {
        // The single-thread executor runs checks one at a time, and the same Runnable instance is
        // reused for every check.
        _defibrillatorThread.submit(getHeartbeat());
    }

    /**
     * Retrieves the Bluetooth ID of this bluetooth device
     * @return Bluetooth ID
     */
    public BluetoothID getBluetoothID() {
        return _bluetoothID;
    }

    /**
     * Gets the name of this device. Override this if you have a specific
     * name you want to give your Bluetooth stream.
     * @return The device name.
     */
    @Override
    public String getName() {
        return _address;
    }

    /**
     * Format bytes for log writing. Messages whose command byte is on the
     * "do not trace" list are not logged.
     */
    @Override
    protected String FormatBytes(byte[] bytes) {
        String output = null;

        // Returns null for an empty array or for a command byte listed in _doNotTrace.
        if (bytes.length > 0) {
            byte cmd = bytes[0];
            if (!_doNotTrace.contains(cmd)) {
                output = OPMMessageUtils.byteArrayToHexString(bytes);
            }
        }

        return output;
    }

    @Override
    protected void CloseImpl() throws InterruptedException {
        // Set before stopping so the exception from closing the socket under the read loop is not
        // passed to onRunError, which would call Dispose again.
        _socket.ignoreNextException();

        // Stop heartbeat
        _pulseTimer.Stop();

        _socket.stop();


        // shutdownNow interrupts the read task. The loop polls every 50 ms until the executor
        // reports shutdown.
        _internalThread.shutdownNow();
        while(!_internalThread.isShutdown()) {
            Thread.sleep(50);
        }
    }

    @Override
    protected void OpenImpl() throws Exception {
        // A new wrapper and a new executor are created on every open, because CloseImpl shuts down
        // the previous executor and an executor cannot be restarted.
        _socket = new BluetoothSocketIOStream(_device, _connection, _onDataRead);
        _socket.open();
        _internalThread =  Executors.newSingleThreadExecutor();
        _internalThread.submit(_socket);

        // Start heartbeat
        if (_heartbeatEnabled) {
            _pulseTimer.Start();
        }
    }

    @Override
    protected void DisposeImpl() {
        this.Close();
        setHeartbeatEnabled(false);
        _defibrillatorThread.shutdown();
    }

    @Override
    protected void WriteImpl(byte[] bytes, int startIndex, int length) throws IOException {
        // The subclass wraps the payload, and the whole wrapped message is written from offset 0.
        byte[] msg = GetMessageWithHeader(bytes, length);

        try {
            // Timeout 0 is passed. The call returns -1 without writing when the reader is not
            // running.
            _socket.write(msg, 0);
        } catch (BluetoothConnectionException e) {
            // A connection failure disposes the stream instead of propagating. Other IOExceptions
            // reach the caller.
            Dispose();
        }
    }

    /**
     * Retrieves the actual message to be sent over the bluetooth connection
     * @param bytes Original message
     * @param count Size of original message in bytes
     * @return Encapsulated message
     */
    protected abstract byte[] GetMessageWithHeader(byte[] bytes, int count);

    /**
     * Get the heartbeat command so that the Bluetooth stream can ensure that it is connected
     * @return Heartbeat message
     */
    protected abstract byte[] getHeartbeatMessage();
}
