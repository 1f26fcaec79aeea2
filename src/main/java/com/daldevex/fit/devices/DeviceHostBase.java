package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;

import java.util.HashMap;

/**
 * The base implementation for FIT implemented IDeviceHost.
 * Device-specific implementations should inherit from this base and
 * automatically get device property/method behaviors.
 */
public class DeviceHostBase implements INotifyPropertyChanged
{
	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
	protected IDeviceInterface _deviceInterface;
	/**
	 * One handler per message type: registering another handler with an equal type replaces the
	 * earlier one.
	 */
	protected HashMap<Object, IInputMessageHandler> _inputMsgHandlers;
	/**
	 * Manual-reset handle that is pulsed on Disconnected to release waits in progress.
	 */
	protected EventWaitHandle _abortAllWaitingHandle;
	
	/**
	 * Default constructor
	 * 
	 * @param deviceInterface
	 */
	protected DeviceHostBase(IDeviceInterface deviceInterface)
	{
		this._deviceInterface = deviceInterface;
		this._inputMsgHandlers = new HashMap<Object, IInputMessageHandler>();
		
		// Subscribes during construction, so deviceInterface must be non-null and already able to
		// hand out its event.
		this._deviceInterface.InterfaceMessageReceived().AddHandler(new IEventHandlerT<InterfaceMessageEventArgs>()
		{
			@Override
			public void Invoke(Object sender, InterfaceMessageEventArgs e)
			{
				OnInputMessage(e.getMessage());	
			}
		});
		
		_abortAllWaitingHandle = new EventWaitHandle(false, EventResetMode.ManualReset);
		
		_deviceInterface.Disconnected().AddHandler(new IEventHandler()
		{
			@Override
			public void Invoke(Object sender, EventArgs e)
			{
				// Reset right after Set, so the pulse releases current waiters without leaving the
				// handle signalled. Waits started after a reconnect then block normally.
				_abortAllWaitingHandle.Set();
				// Reset the event after SETTING it
				_abortAllWaitingHandle.Reset();
			}
			
		});
	}
	
	/**
	 * Register the given input message handler to this device
	 * 
	 * @param h an IInputMessageHandler
	 */
	protected void RegisterInputHandler(IInputMessageHandler h)
	{
		// An equal message type overwrites the existing entry; the earlier handler stops receiving
		// messages.
		this._inputMsgHandlers.put(h.getMessageType(), h);
	}

	/**
	 * Method to invoke when an input message has been received.
	 * 
	 * @param msg the input message
	 */
	protected void OnInputMessage(InterfaceMessage msg)
	{
		// A message whose type has no registered handler is dropped without notice.
		IInputMessageHandler inputHandler = this._inputMsgHandlers.get(msg.getMessageType());
		
		if (inputHandler != null)
			inputHandler.OnInputMessage(msg);
	}
	
	/**
	 * For adding the property to propertyChangedAction
	 * 
	 * @param property
	 */
	protected void RegisterProperty(INotifyPropertyChanged property)
	{
		property.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
		{

			@Override
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				// The member's change is re-raised on this host with the same arguments, so host
				// subscribers see member property names.
				_propertyChanged.Invoke(DeviceHostBase.this, e);	
			}
			
		});
	}

	/**
	 * For derived FIT implemented device hosts to register their members (which
	 * are property behaviors) that implements INotifyPropertyChanged. This
	 * method will register input handlers via RegisterInputHandler().
	 * Note that multiple calls to this method for the same member has no
	 * undesired effect, except all input messages and property changed events
	 * will be raised multiple times for the same source event.
	 * 
	 * @param member device member that implements IInputMessageHandler and/or INotifyPropertyChanged
	 */
	protected void RegisterMember(Object member)
	{
		// A member may implement both interfaces; each role is registered independently.
		if (member instanceof IInputMessageHandler)
			this.RegisterInputHandler((IInputMessageHandler)member);
		
		if (member instanceof INotifyPropertyChanged)
			this.RegisterProperty((INotifyPropertyChanged)member);
	}

	/**
	 * Notify observer the property value has been changed
	 * 
	 * @param propertyName
	 */
	protected void NotifyPropertyChanged(String propertyName)
	{
		_propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
	}
	
	/**
	 * Subscribe to receiving notification from property change
	 */
	public IPropertyChangedEvent PropertyChanged() { return _propertyChanged; }
	
	/**
	 * To forward to DeviceInterface
	 */
	public boolean getIsUnresponsive() { return _deviceInterface.getIsUnresponsive(); }
}
