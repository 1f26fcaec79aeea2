package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IDisposable;

/**
 * Contains data associated with messages exchanged between the interface and one of the interface adapters
 * associated with the interface.
 *
 */
public class InterfaceMessage implements IDisposable {
	/**
	 * Identifier of the message
	 */	
	public Object _messageType;
	public Object getData() {
		return _data;
	}

	/**
	 * Data included in the message.
	 */
	public Object _data;

	/**
	 * Creates a message with null data.
	 * @param msgType
	 */
	public InterfaceMessage(Object msgType) {
		this(msgType, null);
	}

	/**
	 * Creates a message with specified data.
	 * @param msgType Type of message
	 * @param data Data included in the message
	 */
	public InterfaceMessage(Object msgType, Object data) {
		this._messageType = msgType;
		this._data = data;
	}

	/**
	 * Returns message type information.
	 * @return
	 */
	public Object getMessageType() {
		return this._messageType;
	}

	/**
	 * Disposes the payload only when it is IDisposable. Other data, and null, is left alone.
	 */
	public void Dispose() {
		if(this._data instanceof IDisposable) {
			((IDisposable)_data).Dispose();
		}
	}
}
