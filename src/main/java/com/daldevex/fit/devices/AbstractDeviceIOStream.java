/*
 * Base for device byte streams; it tracks open and disposed state and leaves the actual I/O to the
 * subclass hooks OpenImpl, WriteImpl, CloseImpl, DisposeImpl and FormatBytes. The public Open,
 * Write, Close and Dispose methods catch, print and log any exception from those hooks instead of
 * propagating it. Subclasses push received bytes into comPort_DataReceived, which raises DataRead
 * while the stream is open, and Dispose raises Closed.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base class for IO Streams
 * 
 */
public abstract class AbstractDeviceIOStream implements IDeviceIOStream {

	private EventHandlerTDelegate<DataEventArgs> _dataRead = new EventHandlerTDelegate<DataEventArgs>();
	private EventHandlerDelegate _closed = new EventHandlerDelegate();
	private Object _lock = new Object();
	protected final ILogger _Logger = FCMLog.getLogger(this);
	private IExceptionHandler _exceptionHandler;
	private boolean _isOpen;
	private boolean _isDisposed;
	protected List<Byte> _doNotTrace = Arrays.asList(new Byte[] { (byte) 0x10, (byte) 0x11, (byte) 0x12, (byte) 0x11,
			(byte) 0xAC, (byte) 0xB3, });

	public AbstractDeviceIOStream() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		this._exceptionHandler = ExceptionHandler.getInstance();
		// The shared ExceptionHandler becomes the default uncaught handler only when the current
		// one is not already an IExceptionHandler, so later streams leave it in place.
		if (!(currentHandler instanceof IExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(this._exceptionHandler);
		}
		this._isOpen = false;
		this._isDisposed = false;
	}

	/**
	 * Fired when data is read from the stream.
	 */
	public IEventHandlerTEvent<DataEventArgs> DataRead() {

		return this._dataRead;
	}

	/**
	 * Writes the specified buffer of data to the stream.
	 */
	public void Write(byte[] buffer, int offset, int length) {

		// Writes made while the stream is closed are dropped without error.
		if (this._isOpen) {

			try {

				String msg = FormatBytes(buffer);
				if (msg != null && msg.length() < 100) {
				}

				this.WriteImpl(buffer, offset, length);
			} catch (Exception e) {
				e.printStackTrace();
				this._Logger.Warn(String.format(Locale.US, "Error writing to DeviceIOStream %s.", getName()) + e.getMessage());
			}
		}
	}

	/**
	 * Disposes the connection between the client and the server and disposes of any
	 * objects
	 */
	public void Dispose() {

		// Runs at most once; the flags are set and Closed fires even if DisposeImpl throws.
		if (!this._isDisposed) {

			try {

				this.DisposeImpl();
			} catch (Exception e) {
				e.printStackTrace();
				this._Logger.Warn(String.format(Locale.US, "Error disposing of DeviceIOStream %s. %s", getName(), e.getMessage()));
			}
			this._isOpen = false;
			this._isDisposed = true;
			this._closed.Invoke(this, EventArgs.Empty);
		}
	}

	/**
	 * Opens a connection to the server
	 */
	public void Open() {
		boolean wasopen = this._isOpen;
		try {
			// The unlocked check skips the lock when the stream is already open, and the recheck
			// inside the lock stops two threads from both running OpenImpl.
			if (!wasopen) {// we are not already open?
				synchronized (this._lock) {
					if (this._isOpen) {
						return;
					}
					// Setting the flag first means Write and comPort_DataReceived already accept
					// data while OpenImpl runs.
					this._isOpen = true;
					// dont move this!!!
					this.OpenImpl();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this._Logger.Warn(String.format(Locale.US, "Error opening DeviceIOStream %s. %s", getName(), e.getMessage()));
			// A failed open disposes the stream, which fires Closed and leaves it marked closed.
			this.Dispose();
			this._isOpen = false;
		}
	}

	/**
	 * Closes the connection to the server
	 */
	public void Close() {

		if (this._isOpen) {

			try {
				synchronized (this._lock) {
					this.CloseImpl();
					// The flag is cleared only when CloseImpl returns normally, so after a failed
					// close getIsOpen still reports true.
					this._isOpen = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				this._Logger.Warn(String.format(Locale.US, "Error closing DeviceIOStream %s. %s", getName(), e.getMessage()));
			}
		}
	}

	/**
	 * Returns whether or not an IO connection to the server is open
	 */
	public boolean getIsOpen() {

		return this._isOpen;
	}

	/**
	 * Returns whether or not the object has been disposed
	 */
	public boolean getIsDisposed() {

		return this._isDisposed;
	}

	/**
	 * Fired when the stream is disposed
	 */
	public IEventHandlerEvent Closed() {

		return this._closed;
	}

	protected void comPort_DataReceived(Object sender, ByteBuffer e) {
		if (this._isOpen) {
			// Length comes from the capacity and the whole backing array is passed on, so the
			// buffer must be array-backed and exactly as large as the received data.
			int len = e.capacity();
			if (len > 0) {
				byte[] comBuffer = e.array();
				if (len < 100) {
					FormatBytes(comBuffer);

				}
				this._dataRead.Invoke(this, new DataEventArgs(comBuffer));
			}
		}
	}

	protected abstract void CloseImpl() throws InterruptedException;

	protected abstract void DisposeImpl();

	protected abstract String FormatBytes(byte[] buffer);

	protected abstract void OpenImpl() throws Exception;

	protected abstract void WriteImpl(byte[] buffer, int offset, int length) throws IOException;

}
