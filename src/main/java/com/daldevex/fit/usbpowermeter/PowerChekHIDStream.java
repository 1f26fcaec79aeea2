/*
 * Provides the PowerChek-specific parts of a HID I/O stream. It always reports a USB connection,
 * keeps an opaque discoverer reference and exposes a connection-type-changed event for
 * subscribers.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class PowerChekHIDStream extends HIDIOStream
	implements IPowerChekStream
{
	private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent =
				new EventHandlerTDelegate<EventArgsT<ConnectionType>>();

	/**
	 * Stored as given and only returned by getDiscoverer.
	 */
	private Object _discoverer;

	public PowerChekHIDStream( 	String hidPath,
								HardwareID hardwareID,
								Object discoverer )
	{
		super( hidPath, hardwareID );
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
		return ConnectionType.USB;
	}

	@Override
	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
	{
		return _modeChangedEvent;
	}

}
