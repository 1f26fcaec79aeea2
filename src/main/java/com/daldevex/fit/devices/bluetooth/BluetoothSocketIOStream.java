package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.usb.UsbPortState;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.SCFBTDriver;
import com.daldevex.fit.usbpowermeter.PowerChekBTDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A base implementation for an IO stream that operates over Bluetooth. This class
 * is the generic runner that creates the read thread for bluetooth data. It
 * is exposed to the wrapper class (BluetoothIOStream.java) by way of a listener (Listener)
 * which gives messages back to the Bluetooth wrapper class (BluetoothIOStream.java).
 * In turn, this level of abstraction is intended to process I/O actions as part of a separate thread of
 * operation to avoid overloading the main application processor with constant polling
 * of data received over the Bluetooth channel.
 * <p>
 * Class variables:
 * <p>
 * <ul>
 * <li>_device - The device that was discovered and for which this I/O stream is tied to
 * <li>_state - Internal state of this class
 * </ul>
 *
 */
public class BluetoothSocketIOStream implements Runnable {
    /** Data listener interface */
	public static interface Listener {
		/**
		 * New byte array data received event
		 * @param bytes - New data received as a byte array
		 */
		void onNewData(ByteBuffer bytes);
		
		/**
		 * Run error occurred - abort thread
		 * @param e Reference to exception
		 */
		void onRunError(Exception e);
	}

    private static final UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Bluetooth socket access lock */
    public static Object BLUETOOTH_SOCKET_LOCK = new Object();

    // Bluetooth driver for the connected device
    private BluetoothDriver _bluetoothDriver;
    // Error strings
    private String ERROR_SOFTWARE_CAUSED_CONNECTION_ABORT = "Software caused connection abort";
    /**
     * Matched exactly against the IOException message. On a match the listener is not notified and
     * the state is not reset.
     */
    private String ERROR_TRY_AGAIN = "Try again";
    protected final ILogger _Logger = FCMLog.getLogger(this);

	
	/**
	 * Internal state of this class
	 */
	private UsbPortState _state = UsbPortState.STOPPED;
	private IExceptionHandler _exceptionHandler;
    protected BluetoothDevice _device;
    /** The active bluetooth connection */
    protected BluetoothSocket _connection;
	protected Listener _listener;
	/** Flag that indicates that the Run methods exception handler should not fire if set to true */

	private boolean _ignoreException;
	
	/**
	 * Config Constructor. 
	 * @param device - Bluetooth device
	 * @param socket - Connected bluetooth socket connection
	 * @param listener - callback that receives the read bytes and run errors.
	 */
	public BluetoothSocketIOStream(BluetoothDevice device, BluetoothSocket socket, Listener listener) {
		// The exception handler is installed as the default only when the current default is not
		// already an IExceptionHandler.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		
    	_exceptionHandler = ExceptionHandler.getInstance();
    	
        if (!(currentHandler instanceof IExceptionHandler)) {
        	Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }
		
		_device = device;
		
		_connection = socket;

		_listener = listener;

		_ignoreException = false;
	}
	
	/**
	 * Stops the execution of this thread.
	 */
	public void stop() {
		close();
	}
	
	/**
	 * Close the connection.
	 */
	private synchronized void close() {
		// Holds the socket lock so closing never overlaps open() or a discovery ping. Closing the
		// socket ends a blocked read with an IOException.
		synchronized (BluetoothSocketIOStream.BLUETOOTH_SOCKET_LOCK) {
			if (getState() == UsbPortState.RUNNING) {
				_state = UsbPortState.STOPPING;
			}

			try {
				// STOPPED is set before closing, so the read loop's condition is already false
				// when the read fails.
				_state = UsbPortState.STOPPED;
				if (_bluetoothDriver != null) {
                    _bluetoothDriver.Dispose();
                }
				if (_connection != null) {
                    _connection.close();
                }
			} catch (Exception ex) {
				// Errors while closing are logged, never thrown.
				_Logger.Warn("Error closing BluetoothSocket: " + ex.getMessage());
			}
		}
	}

	/**
	 * Gets the current state.
	 * 
	 * @return the current state.
	 */
	protected synchronized UsbPortState getState() {
		return _state;
	}

	/**
	 * Sets the state.
	 * 
	 * @param newValue
	 *            - the new value.
	 */
	protected synchronized void setState(UsbPortState newValue) {
		_state = newValue;
	}

	/**
	 * Begins the read loop.
	 */
	@Override
	public void run() {
		// Check and set happen under one lock so two run() calls cannot both start. open() must
		// run first because step() uses the driver it creates.
		synchronized (this) {
			if (getState() != UsbPortState.STOPPED) {
				throw new IllegalStateException("Already running.");
			}
			
			setState(UsbPortState.RUNNING);
		}
		
		_Logger.Info("Running ..");
		
		try {
			// As long as the predicate is true ...
			while (getState() == UsbPortState.RUNNING) {
				// Delegate to the single threaded code.
				step();
			}

			_Logger.Info("Stopping State=" + getState());
		} catch (IOException e) {
			if (ERROR_TRY_AGAIN.equals(e.getMessage())) {
				_Logger.Warn("'Try again' IOException in BluetoothSocketIOStream");
                 _ignoreException = true;
                 setState(UsbPortState.STOPPED);
			}
            else {
                reportException(e);
            }
        } catch (Exception e) {
            reportException(e);
        }
        finally {
            // An ignored exit leaves the state as is: STOPPED, set by close() or by the "Try again"
            // branch above.
            if(!_ignoreException){
				// Let our caller know that we have stopped.
				synchronized (this) {
					setState(UsbPortState.STOPPED);
					_Logger.Info("Stopped.");
				}
			}
            // Cleared each run, so one ignore request covers a single exit.
            _ignoreException = false;
		}

	}

    /**
	 * Notify caller that an exception has occurred
	 * @param e Exception that occurred
	 */
	private void reportException(Exception e){
		if(!_ignoreException){
        	// Logging depends on the adapter being enabled, but the listener is notified either
        	// way.
        	if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
				_Logger.Warn("Exception occurred during socket IO: " + e.getMessage(), e);
                e.printStackTrace();
        	}

			if (_listener != null) {
				_listener.onRunError(e);
			}
        }
	}
	
	/**
	 * This method is responsible to read the bytes from the input stream.
	 */
	protected void step() throws IOException {
        ByteBuffer readBuffer = _bluetoothDriver.read(_connection);

		// Null and zero-capacity buffers are dropped.
		if (_listener != null && readBuffer != null && readBuffer.capacity() > 0) {
			_listener.onNewData(readBuffer);
		}

		try {
			// 20 ms pause between reads. The interrupt is swallowed, so only a state change or an
			// exception ends the loop.
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Open the Bluetooth connection and create the driver matching the device.
	 */
	public void open() throws IOException {
        InputStream readEndpoint;
        OutputStream writeEndpoint;

		synchronized (BluetoothSocketIOStream.BLUETOOTH_SOCKET_LOCK) {
			String deviceName;

			// A missing socket and a failed connect both surface as BluetoothConnectionException.
			if (_connection == null) {
				throw new BluetoothConnectionException("Could not acquire Bluetooth interface.");
			}
			
			if (!_connection.isConnected()){
				try {
					_connection.connect();
				}
				catch (IOException e) {
					throw new BluetoothConnectionException("Could not connect to Bluetooth interface.", e);
				}
			}

			readEndpoint = _connection.getInputStream();

			writeEndpoint = _connection.getOutputStream();

            deviceName = _device.getName();

            // The driver is chosen by a substring of the device name; any other name gets the
            // PowerChek driver.
            if (deviceName != null && (deviceName.contains("FiberChek") || deviceName.contains("FBPP-WiFi"))) {
                _bluetoothDriver = new SCFBTDriver(readEndpoint, writeEndpoint);
            } else {
                _bluetoothDriver = new PowerChekBTDriver(readEndpoint, writeEndpoint);
            }
		}
    }

	/**
	 * Write a message to the BluetoothConnection.
	 * @param src - Source for bytes sent over BluetoothConnection.
	 * @param timeout - Max milliseconds to wait for write to complete (can be ignored by particular BluetoothDriver)
	 * @return result of the driver write, or -1 if not running
	 */
	public int write(byte[] src, int timeout) throws IOException {
		// Returns -1 without throwing when the read loop is not running.
		int result = -1;

		if (getState() == UsbPortState.RUNNING) {
			result = _bluetoothDriver.write(src, timeout, _connection);
		}
		
		return result;
	}
	
	/**
	 * Gets the open status.
	 * 
	 * @return true if open, false otherwise.
	 */
	public boolean getIsOpen() {
		return getState() == UsbPortState.RUNNING;
	}

	/**
	 * ignoreException - sets the flag that the Run methods exception handler
	 * should not fire.
	 */
	public void ignoreNextException() {
		_ignoreException = true;
	}
	
}
