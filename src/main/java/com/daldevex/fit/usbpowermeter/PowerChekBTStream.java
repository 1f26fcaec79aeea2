/*
 * Supplies the PowerChek-specific parts of a Bluetooth I/O stream. Its connection type is always
 * Bluetooth, it holds an opaque discoverer reference, and it exposes a connection-type-changed
 * event for subscribers. It also builds the heartbeat command and puts the fixed 4-byte header in
 * front of each outgoing message.
 */
package com.daldevex.fit.usbpowermeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.bluetooth.BluetoothID;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class PowerChekBTStream extends BluetoothIOStream
        implements IPowerChekStream
{
	private static final int _HEADERLENGTH = 4;
	private static final byte[] _HEADER = {(byte)0x00, (byte)0x91, (byte)0x01, (byte) 0x0};

	private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent =
			new EventHandlerTDelegate<EventArgsT<ConnectionType>>();
		

	/**
	 * Stored as given and only handed back by getDiscoverer; this class never reads it.
	 */
	private Object _discoverer;
	
	public PowerChekBTStream(BluetoothDevice device, BluetoothSocket socket, BluetoothID bluetoothID, Object discoverer )
	{
		super( device, socket, bluetoothID );
		_discoverer = discoverer;
	}
	@Override
	public Object getDiscoverer()
	{
		return _discoverer;
	}
	
	@Override
	public ConnectionType getConnectionType()
	{
		return ConnectionType.BT;
	}

	@Override
	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
	{
		return _modeChangedEvent;
	}

	@Override
	protected byte[] getHeartbeatMessage()
	{
		// command byte 0xB3 followed by a zeroed 6 byte nonce
		byte[] myNonce = new byte[6];
		// The array has 8 bytes: the command at index 0, the nonce at indexes 1 to 6, and index 7
		// left at zero.
		byte[] cmd = new byte[2 + myNonce.length];
		cmd[0] = -77;
		System.arraycopy(myNonce, 0, cmd, 1, myNonce.length);
		return cmd;
	}
	@Override
	protected byte[] GetMessageWithHeader(byte[] bytes, int length)
	{
		// Only the first length bytes are sent. For length 3 the result is 7 bytes: the header,
		// then bytes[0..2]. If bytes is shorter than length, arraycopy throws
		// IndexOutOfBoundsException.
		byte[] msg = new byte[ length + _HEADERLENGTH ];
		System.arraycopy( _HEADER, 0, msg, 0, _HEADERLENGTH);
		System.arraycopy( bytes, 0, msg, _HEADERLENGTH, length);
		return msg;
	}
	
}
