package com.daldevex.fit.devices;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.dotnet.ConnectionErrorEventArgs;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

/**
 * 
 * The default implementation of IDeviceInterface
 *
 */
public class DefaultDeviceInterface implements IDeviceInterface, IDisposable, INotifyPropertyChanged
{
	/**
	 * general logger for this class
	 */
	protected ILogger _Logger = FCMLog.getLogger("DefaultDeviceInterface");
	
	/**
	 * queue logger for this class
	 */
	protected ILogger _QueueLogger = FCMLog.getLogger("DefaultDeviceQueue");
	
	/**
	 * Nothing in this class assigns this, so getDiscoverer returns null unless a derived class
	 * sets it.
	 */
	protected Object _discoverer;
	protected String _modelInfo;
	
	/**
	 * Failures from Connect and from closing the old stream in Reconnect are posted here instead
	 * of being thrown to the caller.
	 */
	private IExceptionHandler _exceptionHandler;

	/**
	 * Held for the whole stream swap in Reconnect, so two reconnects cannot interleave their
	 * close, swap and open steps.
	 */
	protected final Object _lock = new Object();
	
	/**
	 * True only while Reconnect is swapping streams; SendInterfaceMessage returns false without
	 * sending while it is set.
	 */
	protected boolean _isReconnecting;
	
	protected EventHandlerDelegate Disconnected = new EventHandlerDelegate(); 
	protected EventHandlerDelegate Reconnected = new EventHandlerDelegate();
	protected EventHandlerTDelegate<ExceptionEventArgs> InputProcException = new EventHandlerTDelegate<ExceptionEventArgs>();
	protected EventHandlerTDelegate<ExceptionEventArgs> OutputProcException = new EventHandlerTDelegate<ExceptionEventArgs>();
	protected IEventHandlerT<InterfaceMessageEventArgs> InterfaceMessageReceived;
	/**
	 * Raised for every incoming InterfaceMessage, whether it came from the converter or from the
	 * processor.
	 */
	protected EventHandlerTDelegate<InterfaceMessageEventArgs> _interfaceMessageReceivedEvent = new EventHandlerTDelegate<InterfaceMessageEventArgs>();
	
	/**
	 * IPropertyChanged implementation
	 */
	private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
	
	/**
	 * Event to notify when [property] value change
	 */
	public IPropertyChangedEvent PropertyChanged() { return this._propertyChangedEvent; }
	
	/**
	 * Returns the input queue's own event. The queue object is kept across Reconnect, so these
	 * subscriptions survive a reconnect.
	 */
	public IEventHandlerTEvent<ExceptionEventArgs> InputProcException() { return _inputThreadFunnel.MessageProcException(); }

	public IEventHandlerTEvent<ExceptionEventArgs> OutputProcException() { return _outMsgQueue.MessageProcException(); }

	/**
	 * Observable IsUnresponsive property
	 */
	protected ObservableProperty<Boolean> _isUnresponsive; 
	
	public IEventHandlerEvent Disconnected() { return this.Disconnected; }

	public IEventHandlerEvent Reconnected() { return this.Reconnected; }

	/**
	 * Cleared whenever the processor delivers a non-null InterfaceMessage.
	 */
	public boolean getIsUnresponsive() { return _isUnresponsive.getValue(); }
	
	/**
	 * Kept as fields so Dispose can remove the same handler instance it added.
	 */
	protected IEventHandlerT<DeviceMessageEventArgs> _deviceMessageReceivedHandler;
	
	protected IEventHandlerT<DeviceMessageEventArgs> _deviceMessageReadyHandler;
	
	protected IEventHandlerT<InterfaceMessageEventArgs> _interfaceMessageReadyHandler;
	
	/**
	 * The device IO stream, bidirectional
	 */
	protected IDeviceIOStream _ioStream;
	
	/**
	 * Input stream adapter
	 */
	protected IInputStreamAdapter _inAdapter;
	
	/**
	 * InterfaceMessage to DeviceMessage converter, used only in raw IO interface
	 * mode (when _msgProcessor is null), and will not be used otherwise.
	 */
	protected IMessageConverter _msgConverter;
	
	/**
	 * Output messate queue
	 */
	protected OutputMessageQueue _outMsgQueue;
	
	/**
	 * Message input queue
	 */
	protected InputStreamQueue _inputThreadFunnel;
	/**
	 * The message processor, used for processing messages originated from both
	 * direction, InterfaceMessage to DeviceMessage and vice versa.
	 * It will be null when _msgConverter is not null.
	 */
	protected IMessageProcessor _msgProcessor;
	
	private int _sentMsgCount;
	private int _receivedMsgCount;
	
	// Default constructor for derived classes
	protected DefaultDeviceInterface()
	{
		// Subscribe to IsUnresponsive
		Class<Boolean> booleanClass = Boolean.class;
		// Named after the runtime class, so each derived interface logs property changes under its
		// own name.
		ILogger PropertyLogger = FCMLog.getLogger(this.getClass().getName() + ".Property");
		// The callback forwards the property name to PropertyChanged, so setting IsUnresponsive
		// notifies this object's subscribers.
		_isUnresponsive = new ObservableProperty<Boolean>(this, "IsUnresponsive", booleanClass, new IActionT<String>()
		{

			@Override
			public void Invoke(String item)
			{
				_propertyChangedEvent.Invoke(DefaultDeviceInterface.this, new PropertyChangedEventArgs(item));
				
			}
			
		}, PropertyLogger, false);
		
		// Built here so that every constructor chaining through this() has the handlers before it
		// subscribes them.
		_deviceMessageReceivedHandler = new IEventHandlerT<DeviceMessageEventArgs>()
		{
			@Override
			public void Invoke(Object sender, DeviceMessageEventArgs e)
			{
				inAdapter_DeviceMessageReceived(sender, e);
			}	
		};
		
		_deviceMessageReadyHandler = new IEventHandlerT<DeviceMessageEventArgs>()
		{
			@Override
			public void Invoke(Object sender, DeviceMessageEventArgs e)
			{
				msgProcessor_DeviceMessageReady(sender, e);
			}	
		};
		
		_interfaceMessageReadyHandler = new IEventHandlerT<InterfaceMessageEventArgs>()
		{
			@Override
			public void Invoke(Object sender, InterfaceMessageEventArgs e)
			{
				msgProcessor_InterfaceMessageReady(sender, e);
			}	
		};
	}
	
	/**
	 * @param ioStream
	 * @param inAdapter
	 * @param msgConverter
	 */
	public DefaultDeviceInterface(
			IDeviceIOStream ioStream,
			IInputStreamAdapter inAdapter,
			IMessageConverter msgConverter
			)
	{
		// Converter mode with no output adapter.
		this(ioStream, inAdapter, null, msgConverter);
	}
	
	/**
	 * @param ioStream
	 * @param inAdapter
	 * @param outAdapter
	 * @param msgConverter
	 */
	public DefaultDeviceInterface(
			IDeviceIOStream ioStream,
			IInputStreamAdapter inAdapter,
			IOutputStreamAdapter outAdapter,
			IMessageConverter msgConverter
			)
	{
		// Must run first: the handler fields it creates are subscribed below.
		this();
		// Hook into Android exception handler
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

		_exceptionHandler = ExceptionHandler.getInstance();
		// Installs the shared handler only when no IExceptionHandler is already the default, so an
		// existing one is not replaced.
		if (!(currentHandler instanceof IExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
		// Initialize IOStream
		_ioStream = ioStream;
		// Initialize Input Stream Adapter
		_inAdapter = inAdapter;
		// Initialize Message Converter
		_msgConverter = msgConverter;
		// Initialize OutputMessage Queue
		_outMsgQueue = new OutputMessageQueue(_ioStream, outAdapter);
		// Initialize InputStream Reader Thread
		_inputThreadFunnel = new InputStreamQueue(ioStream, inAdapter);
		// Hook event to InputStream Reader
		_inputThreadFunnel.DeviceMessageReceived().AddHandler(_deviceMessageReceivedHandler);
	}

	/**
	 * @param ioStream
	 * @param inAdapter
	 * @param msgProcessor
	 */
	public DefaultDeviceInterface(
			IDeviceIOStream ioStream,
			IInputStreamAdapter inAdapter,
			IMessageProcessor msgProcessor
			)
	{
		// Processor mode with no output adapter.
		this(ioStream, inAdapter, null, msgProcessor);
	}
	
	/**
	 * @param ioStream
	 * @param inAdapter
	 * @param outAdapter
	 * @param msgProcessor
	 */
	public DefaultDeviceInterface(
			IDeviceIOStream ioStream,
			IInputStreamAdapter inAdapter,
			IOutputStreamAdapter outAdapter,
			IMessageProcessor msgProcessor
			)
	{
		// In this mode _msgConverter stays null, so all traffic goes through the processor.
		this();
		
		// Initialize IOStream
		_ioStream = ioStream;
		// Initialize Input Stream Adapter
		_inAdapter = inAdapter;
		// Initialize OutputMessage Queue
		_outMsgQueue = new OutputMessageQueue(_ioStream, outAdapter);
		// Initialize InputStream Reader Thread
		_inputThreadFunnel = new InputStreamQueue(ioStream, inAdapter);
		// Hook event to InputStream Reader
		_inputThreadFunnel.DeviceMessageReceived().AddHandler(_deviceMessageReceivedHandler);
		_exceptionHandler = ExceptionHandler.getInstance();
		// Initialize Message Processor
		_msgProcessor = msgProcessor;
		// msgProcessor must be non-null; AddHandler on null throws NullPointerException.
		_msgProcessor.DeviceMessageReady().AddHandler(
			_deviceMessageReadyHandler
		);
		// Messages the processor decodes come back through msgProcessor_InterfaceMessageReady.
		_msgProcessor.InterfaceMessageReady().AddHandler(
			_interfaceMessageReadyHandler
		);
		_sentMsgCount = 0;
		_receivedMsgCount = 0;
	}
	
	/**
	 * Event handler for the InterfaceMessage event of the IMessageProcessor
	 */
	protected void msgProcessor_InterfaceMessageReady(Object sender, InterfaceMessageEventArgs e)
	{
		InterfaceMessage msg = e.getMessage();
		
		// A null message is ignored: no event is raised and IsUnresponsive keeps its value.
		if (msg != null)
		{
			// These fallback labels only affect the trace line.
			String msgTypeString = "(unknown)";
			
			if (msg.getMessageType() instanceof MessageType)
				msgTypeString = ((MessageType)msg.getMessageType()).getDebugInfo();
			
			String dataString = "(null)";
			
			if (msg.getData() != null)
				dataString = msg.getData().toString();

			_Logger.Trace("InterfaceMessage received: MessageType = " + msgTypeString + ", Data = " + dataString);
			_interfaceMessageReceivedEvent.Invoke(this, new InterfaceMessageEventArgs(msg));
			// We get valid msg from the device, we can safely reset
			// the IsUnresponsive property
			_isUnresponsive.setValue(false);
		}
	}
	
	/**
	 * Event handler for the DeviceMessage event of the IMessageProcessor
	 */
	protected void msgProcessor_DeviceMessageReady(Object sender, DeviceMessageEventArgs e)
	{
		// Counted when the message is handed to the output queue.
		_sentMsgCount++;
		_outMsgQueue.SendDeviceMessage(e.getMessage());
	}
	
	/**
	 * Event handler for the DeviceMessage event of the IInputStreamAdapter
	 */
	protected void inAdapter_DeviceMessageReceived(Object sender, DeviceMessageEventArgs e)
	{
		// Counted for every raw message, even one the converter later drops.
		_receivedMsgCount++;
		
		// The converter takes precedence; the processor is used only when there is no converter.
		if (_msgConverter != null)
		{
			InterfaceMessage msg = _msgConverter.Convert(e.getMessage());
			// A null result means the message has no mapping, and it is dropped.
			if (msg != null)
				_interfaceMessageReceivedEvent.Invoke(this, new InterfaceMessageEventArgs(msg));
		}
		else if (_msgProcessor != null)
			_msgProcessor.ProcessMessage(e.getMessage());
	}
	/**
	 * Raises the InterfaceMessageReceived event for the given message
	 *
	 * @param msg an InterfaceMessage to be passed to the subscribers
	 */
	protected void SendInterfaceMessageReceived(InterfaceMessage msg)
	{
		if (msg != null)
		{
			_interfaceMessageReceivedEvent.Invoke(this, new InterfaceMessageEventArgs(msg));
		}
	}
	
	/**
	 * Reconnect to another device IO stream without reseting all event subscriptions
	 * 
	 * @param ioStream IDeviceIOStream
	 */
	public void Reconnect(IDeviceIOStream ioStream)
	{
		// Make sure no message is sent out to the OLD device when
		// we are trying to reconnect to a NEW one
		IDeviceIOStream disconnected = this._ioStream;
		// The old stream is captured before locking, and OnReconnected runs after the lock is
		// released, so subscribers never run while holding _lock.
		synchronized (_lock)
		{
			// Set the flag before all work, and make sure it is
			// reset at the end of the method
			_isReconnecting = true;
			
			// A close or dispose failure is posted rather than thrown, so the switch to the new
			// stream still happens.
			try
			{
				// Close old IO-stream first
				if (_ioStream.getIsOpen())
					_ioStream.Close();
				
				_ioStream.Dispose();
			}
			catch (Exception e)
			{
				// _ioStream still refers to the old stream here, so the error names the device
				// being dropped.
				_exceptionHandler.post(new ConnectionErrorEventArgs(e, _ioStream.getName()));
			}
			
			_ioStream = ioStream;
			// Both queues are pointed at the new stream before it is opened, so neither reader nor
			// writer keeps using the old one.
			_outMsgQueue.Reconnect(this._ioStream);
			_inputThreadFunnel.Reconnect(this._ioStream);
			
			// Open the new IO-stream
			try
			{
				_ioStream.Open();
			}
			finally
			{
				_isReconnecting = false;
			}
		}
		this.OnReconnected(disconnected, this._ioStream);
		
	}
	
	/**
	 * Method invoked when device interface is reconnected to a different device,
	 * default implementation raises Reconnected() event. Derived class can override.
	 * 
	 * @param disconnectedStream the previous device's IO stream
	 * @param connectedStream the newly connected device's IO stream
	 */
	protected void OnReconnected(IDeviceIOStream disconnectedStream, IDeviceIOStream connectedStream)
	{
		this.Reconnected.Invoke(this, EventArgs.Empty);
	}
	
	/**
	 * For outside object to send InterfaceMessage to the IDeviceInterface
	 * 
	 * @param msg an InterfaceMessage to be sent out to the IO stream
	 */
	public boolean SendInterfaceMessage(InterfaceMessage msg)
	{
		// Returns false while reconnecting, when the stream is closed, or when the converter
		// yields null. In processor mode, true only means the message was handed to the processor.
		boolean sent = false;
		// Check reconnecting mode
		if (!_isReconnecting)
		{
			if (this.getIsConnected())
			{
				if (this._msgConverter != null)
				{
					DeviceMessage devMsg = this._msgConverter.Convert(msg);
					
					if (devMsg == null)
						return sent;
					
					this._outMsgQueue.SendDeviceMessage(devMsg);
				}
				else if (this._msgProcessor != null)
					this._msgProcessor.ProcessMessage(msg);
				
				sent = true;
			}
		}
		else
			return sent;
		
		return sent;
	}

	/**
	 * Open the connection to the device
	 */
	public void Connect()
	{
		try
		{
			// Open failures are posted, not thrown; callers should check getIsConnected
			// afterwards.
			this._ioStream.Open();
		}
		catch (Exception e)
		{
			this._exceptionHandler.post(new ExceptionEventArgs(e));
		}
	}
	
	/**
	 * Close the IO-stream
	 */
	public void Disconnect()
	{
		// Disconnected is raised after the close; DeviceHostBase uses it to release pending waits.
		this._ioStream.Close();
		this.Disconnected.Invoke(this, EventArgs.Empty);
	}
	
	/**
	 * Check if we have an open IO-stream
	 */
	public boolean getIsConnected()
	{
		return this._ioStream.getIsOpen();
	}
	
	/**
	 * Check if the device host is disposed or not
	 */
	public boolean getIsDisposed()
	{
		return this._ioStream.getIsDisposed();
	}
	
	/**
	 * Dispose the device host
	 */
	public void Dispose()
	{
		// Null only when the object was built through the protected constructor.
		if (_inputThreadFunnel != null)
		{
			// Unhook event from InputStream Reader
			this._inputThreadFunnel.DeviceMessageReceived().RemoveHandler(_deviceMessageReceivedHandler);	
			this._inputThreadFunnel.Dispose();
		}
		
		this._ioStream.Dispose();
		// Dispose also raises Disconnected, so pending waits are released here too.
		this.Disconnected.Invoke(this, EventArgs.Empty);
	}
	
	public void setModelInfo(String modelInfo)
	{
		_modelInfo = modelInfo;
	}
	
	public String getModelInfo()
	{
		return _modelInfo;
	}
	
	/**
	 * Returns the object instance that created this interface implementation. 
	 */
	public Object getDiscoverer()
	{
		return _discoverer;
	}
	
	public String getName()
	{
		return this._ioStream.getName();
	}
	
	/**
	 * Subscribe to receive InterfaceMessages coming from the device
	 */
	public IEventHandlerTEvent<InterfaceMessageEventArgs> InterfaceMessageReceived()
	{
		return _interfaceMessageReceivedEvent;
	}
	
	/**
	 * Give the hosts access to the underlying IDeviceIOStream.
	 */
	public IDeviceIOStream getIOStream()
	{
		return this._ioStream;
	}

}
