/*
 * Adapts a network I/O stream for OPM devices. It reports a WIFI connection type, keeps the
 * discoverer object given at construction and passes messages on without adding a header.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.network.NetworkDevice;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

import java.net.Socket;

public class OPMNetworkStream extends NetworkIOStream implements IOPMStream 
{
	// Private Members
	private Object _discoverer;
  @Override
  public Object getDiscoverer() { return _discoverer; }

	@Override
	public  ConnectionType getConnectionType() { return ConnectionType.WIFI; }


	/**
	 * Nothing in this class invokes this delegate, since the connection type is always WIFI.
	 */
	private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent = new EventHandlerTDelegate<EventArgsT<ConnectionType>>() ;

   @Override
   public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged() { return _modeChangedEvent; }  


	  // Constructor
	
	public OPMNetworkStream(NetworkDevice device, Socket socket, int netId, Object discoverer)
	{
		super(device, socket, netId);

		_discoverer = discoverer;

		// Heartbeats are switched off right after the base stream is constructed.
		setHeartbeatEnabled(false);
	}
	
	@Override
	protected byte[] getHeartbeatMessage()
	{
		return new byte [] { -128 };
	}
	
	@Override
	protected byte[] GetMessageWithHeader(byte[] bytes, int length)
	{
		// Returns the caller's array itself, adding no header and not trimming it to length.
		return bytes;
	}	
	
	private static final int _HEADERLENGTH = 20;

}
