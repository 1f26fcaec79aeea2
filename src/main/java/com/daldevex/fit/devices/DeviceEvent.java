package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IActionTEvent;

public class DeviceEvent<T> implements IDeviceEvent<T>
{
	private ActionTDelegate<T> _messageReceivedEvent = new ActionTDelegate<T>();
	protected Object _messageType;
	/**
	 * Holds the wait handles of callers waiting on this event; all are signalled through Set when
	 * a matching message arrives.
	 */
	protected EventWaitHandleRegistry _responseRegistry;

	public DeviceEvent(Object messageType)
	{
		_messageType = messageType;
		_responseRegistry = new EventWaitHandleRegistry();
	}
	
	public Object getMessageType() { return _messageType; }

	/**
	 * Handles input message by calling the common handler
	 */
	public void OnInputMessage(InterfaceMessage msg)
	{
		// msg and its type must be non-null. Messages of any other type are ignored.
		if (msg.getMessageType().equals(_messageType)) 
		{
			// Subscribers run before the waiters are set, so a released waiter already sees their
			// effects.
			_messageReceivedEvent.Invoke((T)msg.getData());
			_responseRegistry.Set();
		}
	}

	/**
	 * Registers the given EventWaitHandle to the event. Individual response-waiting
	 * behaviors will create and register an EventWaitHandle.
	 * 
	 * @param h EventWaitHandle to be registered (presumably sent from 'outside')
	 */
	@Override
	public void RegisterWaitHandle(EventWaitHandle h)
	{
		this._responseRegistry.Add(h);
	}

	/**
	 * Unregisters the given EventWaitHandle to the event. Individual response-waiting
	 * behaviors will unregister their EventWIatHandle once they are done.
	 * 
	 * @param h EventWaitHandle to be unregistered
	 */
	@Override
	public void UnregisterWaitHandle(EventWaitHandle h)
	{
		this._responseRegistry.Remove(h);
	}
	
	public IActionTEvent<T> MessageReceived() { return _messageReceivedEvent; }

}
