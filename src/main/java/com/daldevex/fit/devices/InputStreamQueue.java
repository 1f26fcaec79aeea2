package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Moves DataRead events off the stream's thread: each one is handed to a single worker thread and
 * raised again there, in arrival order.
 */
public class InputStreamQueue extends ThreadProcQueue implements IDeviceMessageReceived, IDeviceInputStream, IDisposable {
	private static final ILogger Logger = FCMLog.getLogger("InputStreamQueue");
	/**
	 * Lock on the Queue. This ensures that asynchronous events do not execute concurrently.
	 */
	protected Object _lock = new Object();
	/**
	 * Count of events submitted but not yet processed. It is only used for trace output.
	 */
	private int _queueCount = 0;
	private int x = 0;

	/**
	 * The input adapter allows access to higher-level messages and input outside the context of the input stream.
	 */
	protected IInputStreamAdapter _inAdapter;
	/**
	 * The input stream from which we will retrieve data to enqueue.
	 */
	protected IDeviceInputStream _inStream;

	/**
	 * Delegate for the DataRead event. This DataRead event is raised from the queued events
	 * in EventProc.
	 */
	protected EventHandlerTDelegate<DataEventArgs> _dataReadDelegate;

	protected final ExecutorService _queue;

	public InputStreamQueue(IDeviceInputStream inStream, IInputStreamAdapter inAdapter) {
		if(inStream == null) {
			throw new java.lang.NullPointerException("inStream");
		}
		if(inAdapter == null) {
			throw new java.lang.NullPointerException("inAdapter");
		}
		
		_inAdapter = inAdapter;
		_inStream = inStream;

		_dataReadDelegate = new EventHandlerTDelegate<DataEventArgs>();
		
		// A single-thread executor runs EventProc calls one at a time, in submission order.
		_queue = Executors.newSingleThreadExecutor();

		_instreamHandler = new IEventHandlerT<DataEventArgs>() {

			@Override
			public void Invoke(Object sender, final DataEventArgs e) {
				// Incremented on the stream's thread before the submit; EventProc decrements it on
				// the worker thread.
				synchronized(_queue) {
					_queueCount++;
				}
				_queue.submit(new Runnable() {
					
					@Override public void run() {
						EventProc(e);						
					}
				});
			}
			
		};
		_inStream.DataRead().AddHandler(_instreamHandler);


		// The adapter is given this queue, not the raw stream.
		_inAdapter.Adapt(this);
	}

	/**
	 * Reconnects the input stream to the queue. After locking, it will disconnect the event handler from the currently
	 * connected stream and connect it to the new stream. NOTE: this leaves the input adapter unchanged.
	 * @param inStream The new input stream to be used.
	 */
	public void Reconnect(IDeviceInputStream inStream) {
		if(inStream == null) {
			throw new java.lang.NullPointerException("inStream");
		}
		synchronized(_lock) {
			// Disconnect current one
			if(_inStream != null) {
				_inStream.DataRead().RemoveHandler(_instreamHandler);
			}

			_inStream = inStream;
			_inStream.DataRead().AddHandler(_instreamHandler);

		}
	}


	/**
	 * Handler for the DataRead event of the input stream; each event is enqueued for EventProc.
	 */
	private IEventHandlerT<DataEventArgs> _instreamHandler;

	private void EventProc(DataEventArgs data) {
		final int count;
		synchronized(_queue) {
			count = --_queueCount;
		}
		// Traces the backlog on the first event and on every 100th after it. x cycles through
		// 0..99 and logs when it is 0.
		x %= 100;
		if(x == 0) {
			Logger.Trace("Queue count = " + count);
		}
		x++;
		try {
			// Holding _lock keeps delivery from overlapping with Reconnect while it swaps
			// _inStream.
			synchronized(_lock) {
				// forward to all handlers of the DataRead event from the InputStreamQueue.
				_dataReadDelegate.Invoke(_inStream, data);
			}
			
		} catch(Exception ex) {
			// MessageProcException subscribers can mark the exception handled. Otherwise it goes
			// to the application exception handler. The worker thread keeps running either way.
			ExceptionEventArgs exArgs = new ExceptionEventArgs(ex, this);
			_exceptionThrownEvent.Invoke(this, exArgs);
			if(!exArgs.getHandled()) {
				_exceptionHandler.post(exArgs);
			}
		}
	}

	@Override
	public IEventHandlerTEvent<DataEventArgs> DataRead() {
		return _dataReadDelegate;
	}

	@Override
	public IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReceived() {
		return _inAdapter.DeviceMessageReceived();
	}

	/**
	 * Unsubscribes first so no new events are submitted. Events already queued still run after
	 * shutdown.
	 */
	public void Dispose() {
		if(_inStream != null) {
			_inStream.DataRead().RemoveHandler(_instreamHandler);
		}
		_queue.shutdown();
	}
}
