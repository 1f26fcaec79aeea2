/*
 * Adapts a PowerChek stream, whether Bluetooth, HID or combined, to the shared device-interface
 * base. Each constructor gives the base the stream, a new input adapter and a new PowerChek
 * message processor, and records the discoverer and a model label. Outgoing messages are traced
 * after the base has handled them, and incoming ones before. The PowerChek view of the stream is
 * swapped on reconnect and dropped on disconnect.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DefaultDeviceInterface;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class PowerChekDeviceInterface extends DefaultDeviceInterface
	implements IOPMDeviceInterface
{
	/**
	 * Kept alongside the base's stream to reach connection type and its event. It is replaced in
	 * OnReconnected and set to null by Disconnect. getConnectionType and ConnectionTypeChanged
	 * throw NullPointerException if called between Disconnect and a reconnect.
	 */
	private IPowerChekStream _pckStream;

	/**
	 * Starts as null and is written only through setSerialNumber.
	 */
	public String _serialNumber;

	EventHandlerTDelegate<DeviceMessageEventArgs> _traceSendMessagesEvent =
			new EventHandlerTDelegate<DeviceMessageEventArgs>();
	EventHandlerTDelegate<DeviceMessageEventArgs> _traceReceivedMessagesEvent =
			new EventHandlerTDelegate<DeviceMessageEventArgs>();



	public PowerChekDeviceInterface( PowerChekBTStream bluetoothStream, Object discoverer )
	{
		super( bluetoothStream,
				new InputStreamAdapter(),
				new PowerChekMessageProcessor() );

		_pckStream = bluetoothStream;
		_discoverer = discoverer;
		_modelInfo = "Bluetooth-PowerChek";
	}

	/**
	 * Only the Bluetooth constructor is public; the HID and combined-stream ones are reachable
	 * only from this package or from subclasses.
	 */
	protected PowerChekDeviceInterface( PowerChekHIDStream hidStream, Object discoverer )
	{
		super( hidStream,
				new InputStreamAdapter(),
				new PowerChekMessageProcessor() );
		
		_pckStream = hidStream;
		_discoverer = discoverer;
		_modelInfo = "HID-PowerChek";
	}
	
	protected PowerChekDeviceInterface( PowerChekIOStream pckStream,
										Object discoverer )
	{
		super( pckStream,
				new InputStreamAdapter(),
				new PowerChekMessageProcessor() );

		_pckStream = pckStream;
		_discoverer = discoverer;
		_modelInfo = "BT/USB-PowerChek";
	}

	@Override
	public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages()
	{
		return _traceSendMessagesEvent;
	}

	/**
	 * Hands the message on to the superclass and then traces it out to the
	 * TraceSendMessages event.
	 */
	@Override
	protected void msgProcessor_DeviceMessageReady( Object sender, DeviceMessageEventArgs e )
	{
		// The base handles the message first, so subscribers to TraceSendMessages see it only
		// after that handling has finished.
		super.msgProcessor_DeviceMessageReady( sender, e );
		_traceSendMessagesEvent.Invoke( this, new DeviceMessageEventArgs( e.getMessage() ) );
	}

	@Override
	public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages()
	{
		return _traceReceivedMessagesEvent;
	}

	/**
	 * Received messages are traced out to the TraceReceivedMessages event.
	 */
	@Override
	protected void inAdapter_DeviceMessageReceived( Object sender, DeviceMessageEventArgs e )
	{
		// Tracing runs before the base handler, so subscribers see each received message even if
		// later handling fails.
		_traceReceivedMessagesEvent.Invoke( this, e );
		super.inAdapter_DeviceMessageReceived( sender, e );
	}

	/**
	 * Overridden to correctly set the _pckStream member variable.
	 */
	@Override
	protected void OnReconnected( IDeviceIOStream disconnectedStream, IDeviceIOStream connectedStream )
	{
		super.OnReconnected( disconnectedStream, connectedStream );
		// The new stream must implement IPowerChekStream, or this cast throws ClassCastException
		// after the base has already reconnected.
		_pckStream = (IPowerChekStream)connectedStream;
	}

	@Override
	public void Disconnect()
	{
		super.Disconnect();
		// Thanks to the null check, a second Disconnect does not dispose the stream again.
		if (_pckStream != null)
		{
			_pckStream.Dispose();
			_pckStream = null;
		}
	}

	/**
	 * Is the device USB or bluetooth?
	 */
	public ConnectionType getConnectionType()
	{
		return _pckStream.getConnectionType();
	}

	/**
	 * ConnectionTypeChanged
	 */
	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
	{
		return _pckStream.ConnectionTypeChanged();
	}

	@Override
	public boolean getPerformUnlock()
	{
		return true;
	}

	@Override
	public boolean getIsORCA()
	{
		return false;
	}

	@Override
	public boolean getIsOLP87()
	{
		return false;
	}

	@Override
	public void setSerialNumber( String value )
	{
		_serialNumber = value;
	}
	@Override
	public String getSerialNumber()
	{
		return _serialNumber;
	}

	@Override
	public void Dispose()
	{
		// The base's I/O stream is closed before the base is disposed.
		_ioStream.Close();
		super.Dispose();
	}

}
