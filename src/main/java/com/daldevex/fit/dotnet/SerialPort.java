/*
 * Presents a serial port stream as an object that can be opened, written to and closed, with
 * received data raised through an event. Open attaches a listener to a new stream, opens it, runs
 * it on a single-thread executor and polls every 100 ms until the stream reports itself open. The
 * listener hands each incoming buffer to DataReceived subscribers and disposes the port on a
 * stream run error. Close stops the stream, shuts the executor down and clears the stream state,
 * after which Open can run again.
 */
package com.daldevex.fit.dotnet;

import com.daldevex.fit.devices.usb.PortIOStream;
import com.daldevex.fit.devices.usb.SerialPortIOStream;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialPort implements IDisposable {
	private boolean _isOpen;

	public boolean getIsOpen() {
		return _isOpen;
	}

	private ActionTDelegate<ByteBuffer> _dataReceived = new ActionTDelegate<ByteBuffer>();

	public IActionTEvent<ByteBuffer> DataReceived() {
		return _dataReceived;
	}

	public void Write(byte[] bytes, int startIndex, int length)
			throws IOException {
		int bytesWritten = _stream.write(bytes, 0);
		_Logger.Trace("SerialStream.Write: bytesWritten = " + bytesWritten);
	}

	private String _portName;

	public SerialPort(String portName) {
		_portName = portName;
		// The executor is created here. Close shuts it down and Open recreates it when
		// needed.
		_internalThread = Executors.newSingleThreadExecutor();
	}

	private ExecutorService _internalThread;

	private SerialPortIOStream _stream;
	private PortIOStream.Listener _streamListener;

	private final ILogger _Logger = FCMLog.getLogger(this);

	@Override
	public void Dispose() {
		try {
			Close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Close() {
		try {
			if (_stream != null) {
				_stream.stop();
			}

			if (_internalThread != null) {
				_internalThread.shutdown();
			}

			_streamListener = null;
			_stream = null;
			_isOpen = false;

			// wait for shutdown...
			while (!_internalThread.isShutdown()) {
				Thread.sleep(50);
			}
		} catch (Exception e) {
		}
	}

	public void Open() throws Exception {
		try {
			_streamListener = new PortIOStream.Listener() {

				@Override
				public void onRunError(Exception e) {
					Dispose();
				}

				@Override
				public void onNewData(ByteBuffer bb) {
					_dataReceived.Invoke(bb);
				}
			};

			_stream = new SerialPortIOStream(_portName, _streamListener);
			_stream.open();
			// Close leaves the executor shut down, and a shut-down executor rejects new tasks, so
			// a reopen needs a fresh one.
			if (_internalThread.isShutdown()) {
				_internalThread = Executors.newSingleThreadExecutor();
			}
			_internalThread.submit(_stream);

			// wait for open...
			while (!_stream.getIsOpen()) {
				Thread.sleep(100);
			}
			_isOpen = true;
		} catch (Exception e) {
			// Tears down whatever was set up before the exception is rethrown.
			Close();
			throw e;
		}
	}
}
