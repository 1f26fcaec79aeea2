package com.daldevex.fit.devices.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.FCMobileAppModel;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runnable class for processing IO stream data from a USB Port on the separate thread.
 *
 */
public abstract class PortIOStream implements Runnable {

	protected final ILogger _Logger = FCMLog.getLogger(this);
	/**
	 * Implement this interface to handle the data.
	 */
	public interface Listener {
		/**
		 * Called when new data is received.
		 *
		 * @param data The data that was received.
		 */
		void onNewData(ByteBuffer data);

		/**
		 * Called when the Runnable ends due to an error.
		 * @param e The exception that caused the Runnable to end.
		 */
		void onRunError(Exception e);
	}

	private UsbPortState _state = UsbPortState.STOPPED;
	private IExceptionHandler _exceptionHandler;
	
	protected UsbDevice _device;
	protected UsbDeviceConnection _connection;

	protected PortIOStream.Listener _listener;

	public PortIOStream(UsbDevice device, UsbDeviceConnection connection,
			Listener listener)
	{
		_device = device;
		_connection = connection;
		_listener = listener;
	}

	public PortIOStream(String portName, Listener listener) throws IOException
	{
		// Install the application's exception handler unless one is already set.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		_exceptionHandler = ExceptionHandler.getInstance();
		if (!(currentHandler instanceof IExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);	
		}
		
		UsbManager usbManager = FCMobileAppModel.getUsbManager();
		// The port name is the key in the UsbManager device list.
		UsbDevice device = usbManager.getDeviceList()
				.containsKey(portName) ? usbManager
				.getDeviceList().get(portName) : null;

		if (device == null) {
			throw new IOException("Device not found.");
		}

		UsbDeviceConnection connection = null;
		// Without permission no connection is opened, and the constructor fails with an
		// IOException.
		if (usbManager.hasPermission(device)) {
			try {
				connection = usbManager.openDevice(device);
			} catch (Exception e) {
				// The listener is told of the failure, and the IOException below is still thrown.
				listener.onRunError(e);
			}
		}

		if (connection == null) {
			throw new IOException("Could not connect with device.");
		}

		_device = device;
		_connection = connection;
		_listener = listener;
	}

	/**
	 * Stops running the Runnable.
	 */
	public void stop()
	{
		close();
	}

	/**
	 * Close the USB conntection.
	 */
	private synchronized void close()
	{
		// STOPPING is set only briefly. The state always ends as STOPPED, which ends the run loop
		// after its current step.
		if (getState() == UsbPortState.RUNNING)
		{
			_state = UsbPortState.STOPPING;
		}
		try
		{	
			// Ensure run method is allowed to gracefully stop.
			_state = UsbPortState.STOPPED;
			_connection.close();
		}
		catch (Exception ex)
		{
			_Logger.Warn(ex.getMessage());
		}
	}

	/**
	 * Gets the state of the port.
	 * @return The current state.
	 */
	protected synchronized UsbPortState getState() {
		return _state;
	}
	
	/**
	 * Sets the state of the run thread.
	 * @param newValue The new state for the thread.
	 */
	protected synchronized void setState(UsbPortState newValue) {
		_state = newValue;
	}
	
	/**
	 * Method that needs to be implemented which performs a single step
	 * on the thread.
	 * @throws IOException on error.
	 */
	protected abstract void step() throws IOException;

	/**
	 * Called upon thread start.
	 */
	@Override
	public void run() {
		// The check and the set share one lock, so two threads cannot both start running and close
		// cannot interleave.
		synchronized (this)
		{
			if (getState() != UsbPortState.STOPPED)
			{
				throw new IllegalStateException("Already running.");
			}

			setState(UsbPortState.RUNNING);
		}

		_Logger.Info("Running ..");
		try
		{
			// The loop exits when stop() changes the state. step() must return periodically for
			// that change to be seen.
			while (getState() == UsbPortState.RUNNING)
			{
				step();
			}
			
			_Logger.Info("Stopping State=" + getState());
		} catch (Exception e)
		{
			// Any exception ends the run and is reported to the listener rather than rethrown.
			_Logger.Warn("Run ending due to exception: " + e.getMessage(), e);
			if (_listener != null)
			{
				_listener.onRunError(e);
			}
		} finally
		{
			// The state always returns to STOPPED, so run may be started again later.
			synchronized (this)
			{
				setState(UsbPortState.STOPPED);
				_Logger.Info("Stopped.");
			}
		}
	}


	/**
	 * Check to see if the port is open. 
	 * 
	 * True if the port is open; false if it is closed.
	 */
	public boolean getIsOpen()
	{
		return (getState() == UsbPortState.RUNNING);

	}

}
