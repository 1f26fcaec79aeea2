/*
 * Turns discovered OPM device interfaces into device hosts and keeps them in a map keyed by name.
 * The constructor first fills the map from the interfaces already available. It then subscribes to
 * the interface discovery's arrival and removal events, so that AddDevice and RemoveDevice keep
 * the map in step. Both methods change the map under _lock and raise ItemArrived or ItemRemoved
 * only after leaving it, and GetAvailableItems reads a snapshot under the same lock.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class OPMDeviceHostDiscovery implements IOPMDevHostDiscovery
{
	private final ILogger Logger = FCMLog.getLogger(this);
	//--------------------------------------------------------------------------------
	// Variables
	//--------------------------------------------------------------------------------

	private Object _lock;
	private IDeviceInterfaceDiscovery<IOPMDeviceInterface> _interfaceDiscovery;




	//--------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------

	public OPMDeviceHostDiscovery(IOPMDevInterfaceDiscovery interfaceDiscovery)
	{
		// Every field that AddDevice uses is created before the seeding loop below, because that
		// loop already calls AddDevice.
		_lock = new Object();
		_itemRemovedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<OPMDeviceHost>>();
		_itemArrivedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<OPMDeviceHost>>();
		_availableDevHosts = new HashMap<Object, OPMDeviceHost>();

		_interfaceDiscovery = interfaceDiscovery;
		// Hosts added here raise ItemArrived before any outside handler can be attached, so
		// callers find them only through GetAvailableItems.
		for (IOPMDeviceInterface devInterface : _interfaceDiscovery.GetAvailableDevices())
			AddDevice(devInterface);

		_interfaceDiscovery.DeviceArrived().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<IOPMDeviceInterface>>()
		{
			@Override
			public void Invoke(Object sender, DeviceDiscoveryEventArgs<IOPMDeviceInterface> e)
			{
				AddDevice(e.getDeviceInterface());
			}
		});
		_interfaceDiscovery.DeviceRemoved().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<IOPMDeviceInterface>>()
		{
			@Override
			public void Invoke(Object sender, DeviceDiscoveryEventArgs<IOPMDeviceInterface> e)
			{
				RemoveDevice(e.getDeviceInterface());
			}
		});
	}

	//--------------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------------

	private void AddDevice(IOPMDeviceInterface devInterface)
	{
		OPMDeviceHost devHost = null;
		synchronized (_lock)
		{
			// A second arrival whose name is already in the map is ignored: no new host is made
			// and no event fires.
			if (!_availableDevHosts.containsKey(devInterface.getName()))
			{
				// if interface implements interface for power chek use subclass
				if (devInterface instanceof PowerChekDeviceInterface)
				{
					devHost = new PowerChekDeviceHost(devInterface);
				}
				else
				{
					devHost = new OPMDeviceHost(devInterface);
				} 

				_availableDevHosts.put(devHost.getName(), devHost);
			}
		}

		// devHost is non-null only when this call added a new host, and the event is raised
		// outside the lock so handlers do not run while holding it.
		if (devHost != null)
		{
			Logger.Debug("Adding OPM Dev host: " + devInterface.getName());
			DiscoveryEventArgs<OPMDeviceHost> args = new DiscoveryEventArgs<OPMDeviceHost>(devHost, DiscoveryEventType.ItemArrived);
			_itemArrivedEvent.Invoke(this, args);
		}
	}

	private void RemoveDevice(IOPMDeviceInterface devInterface)
	{
		OPMDeviceHost devHost = null;

		synchronized (_lock)
		{
			// A name not in the map leaves it unchanged and raises no event.
			if (_availableDevHosts.containsKey(devInterface.getName()))
			{
				devHost = _availableDevHosts.get(devInterface.getName());
				_availableDevHosts.remove(devInterface.getName());
			}
		}

		if (devHost != null)
		{
			Logger.Debug("Removing OPM Dev host: " + devInterface.getName());
			DiscoveryEventArgs<OPMDeviceHost> args = new DiscoveryEventArgs<OPMDeviceHost>(devHost,
				DiscoveryEventType.ItemRemoved);
			_itemRemovedEvent.Invoke(this, args);
		}
	}
	//--------------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------------

	@Override
	public Iterable<OPMDeviceHost> GetAvailableItems()
	{
		ArrayList<OPMDeviceHost> availableDevices;
		synchronized (_lock)
		{
			// Copies the values while holding the lock, so callers iterate a snapshot that later
			// arrivals or removals do not alter; the returned list cannot be modified.
			availableDevices = new ArrayList<OPMDeviceHost>(_availableDevHosts.values());
		}
		return Collections.unmodifiableList(availableDevices);
	}

	private EventHandlerTDelegate<DiscoveryEventArgs<OPMDeviceHost>> _itemRemovedEvent;

	private EventHandlerTDelegate<DiscoveryEventArgs<OPMDeviceHost>> _itemArrivedEvent;

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<OPMDeviceHost>> ItemArrived()
	{
		return _itemArrivedEvent;
	}

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<OPMDeviceHost>> ItemRemoved()
	{
		return _itemRemovedEvent;
	}


	/**
	 * Maps a device name to its host; it is read and written only inside synchronized (_lock)
	 * blocks.
	 */
	private HashMap<Object, OPMDeviceHost> _availableDevHosts;
}
