package com.daldevex.fit.smartclassfiber;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.bluetooth.BluetoothID;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

import java.io.UnsupportedEncodingException;

/**
 * Subclass of Bluetooth stream that supplies the heartbeat
 * message and wraps outgoing messages in carriage returns
 * for the SCF.
 * 
 * {@link BluetoothIOStream}
 *
 */
public class SCFBTStream extends BluetoothIOStream implements ISCFStream {

	private final static int _HEADERLENGTH = 20;

	/**
	 * Returned by ConnectionTypeChanged. Handlers registered there are held by this delegate.
	 */
	private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent = new EventHandlerTDelegate<EventArgsT<ConnectionType>>();
	private Object _discoverer;

	/**
	 * Constructor for SCF via Bluetooth
	 */
	public SCFBTStream(BluetoothDevice device, BluetoothSocket socket, BluetoothID bluetoothID, Object discoverer) {
		super(device, socket, bluetoothID);
		this._discoverer = discoverer;
	}

	@Override
	public Object getDiscoverer() {
		return _discoverer;
	}

	/**
	 * Returns Bluetooth enum value
	 */
	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.BT;
	}
	
	@Override
	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
	{
	    	return _modeChangedEvent;
	}

	
	/*
	 * Returns our heartbeat message for SCF.
	 */
	@Override
	protected byte[] getHeartbeatMessage() {

	    byte[] heartbeatMsg = new byte[0];
	    try {
			// An empty message is returned if the US-ASCII encoding is unavailable.
			heartbeatMsg = "ECH HEART".getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return heartbeatMsg;
	}
	 
	/*
	 * Wraps our bytes in the leading and trailing carriage
	 * returns that the SCF expects to receive.
	 */
	@Override
	protected byte[] GetMessageWithHeader(byte[] bytes, int length) {
		// Frames all of bytes; the length argument does not limit the copy. For example, a 9-byte
		// message becomes 11 bytes: CR, the 9 bytes, CR.
		byte[] msg = new byte[bytes.length + 2];
		msg[0] = 0x0D;
		System.arraycopy(bytes, 0, msg, 1, bytes.length);
		msg[bytes.length+1] = 0x0D;
		return msg;
	}

}
