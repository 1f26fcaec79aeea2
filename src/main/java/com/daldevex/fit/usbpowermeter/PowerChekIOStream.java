/*
 * Combines one Bluetooth stream and one HID stream, routed under the names "BT" and "USB", into a
 * single PowerChek stream. USB is preferred: once a USB stream is present, input and output go to
 * it, and removing it sends them back to Bluetooth. Each change of mode raises the
 * connection-type-changed event. The stream's name is its serial number.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceIOStreamRouter;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnetcommons.Utils;

public class PowerChekIOStream extends DeviceIOStreamRouter
		implements IPowerChekStream, IDiscoverable
{
	private EventHandlerTDelegate<EventArgsT<ConnectionType>> _connectionTypeChangedEvent =
			new EventHandlerTDelegate<EventArgsT<ConnectionType>>();

	/**
	 * These fields mirror the routed streams so each setter can check whether the other transport
	 * is there when it picks a route.
	 */
	private HIDIOStream _usbStream;
	private BluetoothIOStream _btStream;

	private int _serialNumber;
	private ConnectionType _connectionType;
	private Object _discoverer;

	public PowerChekIOStream( BluetoothIOStream btStream )
	{
		setBTStream(btStream);
	}

	public PowerChekIOStream( HIDIOStream usbStream )
	{
		setUSBStream(usbStream);
	}

	@Override
	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
	{
		return _connectionTypeChangedEvent;
	}

	protected void setBTStream( BluetoothIOStream value )
	{
		_btStream = value;
		// The old "BT" entry is removed first, so passing null detaches Bluetooth, and a new value
		// never sits beside a stale one.
		RemoveStream("BT");
		if (value != null)
			AddStream( "BT", value );
		// Bluetooth takes over the route only when no USB stream is present; adding BT while USB
		// is active leaves routing and mode unchanged.
		if (_usbStream == null && value != null)
		{
			SetInput( "BT" );
			SetOutput( "BT" );
			setMode( ConnectionType.BT );
		}
	}
	public BluetoothIOStream getBTStream()
	{

		return Utils.as(GetStream("BT"), BluetoothIOStream.class);
	}

	protected void setUSBStream( HIDIOStream value )
	{
		_usbStream = value;
		RemoveStream("USB");
		if (value != null)
		{
			AddStream( "USB", value );
			SetInput( "USB" );
			SetOutput( "USB" );
			setMode( ConnectionType.USB );
		}
		else if (_btStream != null)
		{
			SetInput( "BT" );
			SetOutput( "BT" );
			setMode( ConnectionType.BT );
		}
	}
	public HIDIOStream getUSBStream()
	{
		return Utils.as(GetStream("USB"), HIDIOStream.class);
	}
	protected void setSerialNumber( int value )
	{
		_serialNumber = value;
	}
	public int getSerialNumber()
	{
		return _serialNumber;
	}

	public void setMode( ConnectionType value )
	{
		// The event fires only on a real change, so setting the same mode twice notifies listeners
		// once.
		if (_connectionType != value)
		{
			_connectionType = value;
			_connectionTypeChangedEvent.Invoke(this, new EventArgsT<ConnectionType>( _connectionType ));
		}
	}
	@Override
	public ConnectionType getConnectionType()
	{
		return _connectionType;
	}

	public void setDiscoverer( Object value )
	{
		_discoverer = value;
	}

	@Override
	public Object getDiscoverer()
	{
		return _discoverer;
	}

	@Override
	public String getName()
	{
		// Until setSerialNumber is called, the name is "0", because the int field defaults to
		// zero.
		return String.valueOf(_serialNumber);
	}
}
