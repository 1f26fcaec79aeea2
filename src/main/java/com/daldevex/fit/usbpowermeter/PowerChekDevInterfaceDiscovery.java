package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceInterfaceDiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashSet;
import java.util.Set;

/**
 * This is the class that is the single point for the device discovery layer to
 * use to discover OPM devices. It takes the I/O streams from the stream
 * discoverer passed to it and creates instances of
 * PowerChekDeviceInterface (IOPMDeviceInterface implementation) objects to be
 * returned.
 */
public class PowerChekDevInterfaceDiscovery extends
		DeviceInterfaceDiscoveryBase<IOPMDeviceInterface>
{
	/**
	 * Streams are matched to device interfaces by stream name, which for PowerChekIOStream is the
	 * serial number.
	 */
	private static ILogger _Logger = FCMLog.getLogger( "PowerChekDevInterfaceDiscovery" );

	private Set<String> _resurrectionCandidates = new HashSet<String>();
	private Set<String> _actuallyRemovedResCandidates = new HashSet<String>();

	/**
	 * The stream discoverer that was passed to this object's constructor.
	 */
	private IDiscoveryBase<PowerChekIOStream> _pckStreamDisco;

	private IEventHandlerT<DiscoveryEventArgs<PowerChekIOStream>> _arrivedHandler;
	private IEventHandlerT<DiscoveryEventArgs<PowerChekIOStream>> _removedHandler;

	public PowerChekDevInterfaceDiscovery( IDiscoveryBase<PowerChekIOStream> pckStreamDisco )
	{
		_pckStreamDisco = pckStreamDisco;
		// create existing-object list
		for (PowerChekIOStream item : _pckStreamDisco.GetAvailableItems())
			OnItemArrived( item );
		//subscribe to events of the pckStream - stream
		_pckStreamDisco.ItemArrived().AddHandler(_arrivedHandler = new IEventHandlerT<DiscoveryEventArgs<PowerChekIOStream>>()
		{
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<PowerChekIOStream> e)
			{
				OnItemArrived(e.getItem());
			}
		});
		_pckStreamDisco.ItemRemoved().AddHandler(_removedHandler = new IEventHandlerT<DiscoveryEventArgs<PowerChekIOStream>>()
		{
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<PowerChekIOStream> e)
			{
				OnItemRemoved(e.getItem());
			}
		});
	}
	
	@Override
	public void Dispose()
	{
		_pckStreamDisco.ItemArrived().RemoveHandler(_arrivedHandler);
		_pckStreamDisco.ItemRemoved().RemoveHandler(_removedHandler);
	}
	
	/**
	 * A stream has arrived that will be used to create a device interface
	 * from.
	 * @param stream
	 */
	private void OnItemArrived( PowerChekIOStream stream )
	{
		// A name in the candidate set reuses its existing interface through Reconnect instead of
		// creating a new one. If no interface is stored under that name, nothing happens.
		if(!_resurrectionCandidates.contains(stream.getName()))
		{
			super.AddDevice(new PowerChekDeviceInterface( stream, this ));
		}
		else
		{
			IOPMDeviceInterface devInterface = super.getItems().get(stream.getName());
			if (devInterface != null)
			{
				devInterface.Reconnect( stream );
				// Once reconnected, the name leaves both sets, so a later removal deletes the
				// interface normally.
				_resurrectionCandidates.remove( stream.getName() );
				_actuallyRemovedResCandidates.remove(stream.getName());
			}
		}
	}

	/**
	 * A stream has been removed.  Disconnect the device interface that was
	 * using the stream.
	 * @param stream
	 */
	private void OnItemRemoved( PowerChekIOStream stream )
	{
		IOPMDeviceInterface devInterface = super.getItems().get(stream.getName());
		
		// indicate that the device has disconnected
		devInterface.Disconnect();
		// either remove the device interface now or wait a little while
		if(!_resurrectionCandidates.contains(stream.getName()))
			super.RemoveDevice(devInterface);
		else
			_actuallyRemovedResCandidates.add(stream.getName());
	}
}
