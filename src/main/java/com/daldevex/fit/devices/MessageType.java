package com.daldevex.fit.devices;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Describes the data types carried by a message.
 *
 */
public class MessageType {
	private String _debugInfo;
	protected ArrayList<java.lang.reflect.Type> _msgDataTypes = new ArrayList<java.lang.reflect.Type>();

	/**
	 * Constructor is protected; instances are created through the Define method below.
	 */
	protected MessageType(Type... msgDataTypes) {
		// Types are kept in the given order, and getMessageDataType returns the first.
		for(Type msgDataType : msgDataTypes) {
			_msgDataTypes.add(msgDataType);
		}
	}

	public void setDebugInfo(String debugInfo) {
		this._debugInfo = debugInfo;
	}

	public String getDebugInfo() {
		return (this._debugInfo != null)? this._debugInfo : "";
	}

	public java.lang.reflect.Type getMessageDataType() {
		// Throws IndexOutOfBoundsException when Define was called with no types.
		return _msgDataTypes.get(0);
	}
	
	public Collection<Type> getMessageDataTypes() {
		// Returns the backing list itself, so changes made through it alter this type.
		return _msgDataTypes;
	}

	/**
	 * Returns an instance of MessageType with the specified data types.
	 * @return MessageType object specified with the above types
	 */
	public static MessageType Define(Type... msgDataTypes) {
		return new MessageType(msgDataTypes);
	}

	@Override	
	public String toString() {
		// Falls back to Object's default text when the debug info is null or empty.
		return (this._debugInfo != null && this._debugInfo.length() > 0)? this._debugInfo : super.toString();
	}

}
