package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A queue for device messages to be processed through a IDeviceOutputStream. There is no special intelligence 
 * applied to messages going through this queue. It is a straight passthrough that uses a thread to hand messages
 * off to the IDeviceOutputStream.
 *
 */
public class OutputMessageQueue extends ThreadProcQueue implements ISendDeviceMessage, IDisposable {
	private static final ILogger Logger = FCMLog.getLogger("CDF:OutputMessageQueue");

	/**
	 * The queue. Implemented as a single-threaded executor.
	 */
	protected final ExecutorService _queue;
	/**
	 * Lock on the Queue. This ensures that asynchronous events do not execute concurrently.
	 */
	protected Object _lock = new Object();
	/**
	 * The output adapter allows formatting messages for the output stream.
	 */
	protected IOutputStreamAdapter _outAdapter;
	/**
	 * The output stream to which we send data from the queue.
	 */
	protected IDeviceOutputStream _outStream;

	private EventHandlerDelegate _SyncWaitTimedOut = new EventHandlerDelegate();
	/**
	 * Raised when a wait for synchronous send times out.
	 */
	@SuppressWarnings("rawtypes")
	public IEventHandlerEvent SyncWaitTimedOut() {
		return _SyncWaitTimedOut;
	}

	/**
	 * Creates message output queue with null output adapter.
	 * @param outStream Output stream through device receives messages
	 */
	public OutputMessageQueue(IDeviceOutputStream outStream) {
		this(outStream, null);
	}

	/**
	 * Constructor for OutputMessageQueue. Dispose must be called to shut down the queue thread.
	 * @param outStream The output stream through which a device is receiving messages.
	 * @param outAdapter The output adapter, or null to write message data directly to the stream.
	 */
	public OutputMessageQueue(IDeviceOutputStream outStream, IOutputStreamAdapter outAdapter) {
		if(outStream == null) {
			throw new java.lang.NullPointerException("outStream");
		}

		this._outStream = outStream;
		this._outAdapter = outAdapter;
		// One worker thread, so messages are written in the order SendDeviceMessage was called.
		this._queue = Executors.newSingleThreadExecutor();		

		if(this._outAdapter != null) {
			this._outAdapter.Adapt(this._outStream);
		}
	}

	/**
	 * Allows reconnection from one output stream to another
	 * @param outStream The new output stream
	 */
	public void Reconnect(IDeviceOutputStream outStream) {
		// Taken under _lock so a message being written in MsgProc finishes on the old stream
		// before the switch.
		synchronized(this._lock) {
			this._outStream = outStream;
			if(this._outAdapter != null) {
				this._outAdapter.Adapt(this._outStream);
			} 
		}
	}

	private void MsgProc(final DeviceMessage msg) {
		try {
			synchronized(_lock) {
				if(_outAdapter != null) {
					_outAdapter.SendDeviceMessage(msg);
				} else {
					// Without an adapter, the whole data array of the message is written as is.
					_outStream.Write(msg.getData(), 0, msg.getData().length);
				}
			}
			// The wait happens outside _lock. The worker still blocks here, so the next queued
			// message is not sent until this handle is signaled or the wait returns false. A false
			// result raises SyncWaitTimedOut with the message as sender.
			if(msg.getWaitHandle() != null) {
				boolean signaled = msg.getWaitHandle().WaitOne();
				if(!signaled) {
					_SyncWaitTimedOut.Invoke(msg, EventArgs.Empty);
				}

			}
		} catch(Exception ex) {
			// MessageProcException subscribers see the exception first, and the application
			// handler gets it if it is left unhandled. The queue then moves on to the next
			// message.
			ExceptionEventArgs exArgs = new ExceptionEventArgs(ex, this);
			_exceptionThrownEvent.Invoke(this, exArgs);
			if(!exArgs.getHandled()) {
				_exceptionHandler.post(exArgs);
			}
		}
	}

	public void Dispose() {
		// Messages already submitted still run. A later SendDeviceMessage makes the executor throw
		// RejectedExecutionException.
		this._queue.shutdown();
	}

	@Override
	public void SendDeviceMessage(final DeviceMessage msg) {
		// Returns at once. The send happens later on the queue thread.
		this._queue.submit(new Runnable() {
			public void run() {
				MsgProc(msg);
						
			}			
		});
		
	}
}
