package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgsT;

/**
 * Carries the bytes one read from a device stream returned to DataRead handlers.
 */
public class DataEventArgs extends EventArgsT<byte[]> {

	public DataEventArgs(byte[] bytes) {
		super(bytes);
	}

	public byte[] getBytes() {
		return getValue();
	}
}
