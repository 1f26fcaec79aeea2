/*
 * Holds one message's type code and payload bytes, plus an optional wait handle for whoever awaits
 * it.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;

public class DeviceMessage {
	private EventWaitHandle _waitHandle;
	private Object _typeCode;
	private byte[] _data;

	public Object getTypeCode() {
		return _typeCode;
	}

	public byte[] getData() {
		return _data;
	}

	public EventWaitHandle getWaitHandle() {
		return _waitHandle;
	}

	public void setWaitHandle(EventWaitHandle waitHandle) {
		_waitHandle = waitHandle;
	}

	public DeviceMessage() {
		// The default has the boxed Integer 0 as type code and an empty, non-null payload.
		_typeCode = 0;
		_data = new byte[0];
	}

	public DeviceMessage(byte outputTypeCode) {
		// For example, byte 5 gives type code Byte 5 and the one-byte payload {5}.
		this(Byte.valueOf(outputTypeCode), new byte[] { outputTypeCode });
	}

	public DeviceMessage(Object typeCode, byte[] data) {
		_typeCode = typeCode;
		_data = data;
	}
}
