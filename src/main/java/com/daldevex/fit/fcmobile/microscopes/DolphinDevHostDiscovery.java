/*
 * Tracks the Dolphin device hosts built from the microscope interfaces that an interface discovery
 * reports, and announces each host that is added or dropped. The constructor seeds the map from
 * the interfaces available at that moment. It then subscribes to the arrival and removal events,
 * so later changes flow through AddDevice and RemoveDevice. One lock guards the map, and the
 * arrived and removed events are raised only after that lock is released.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.devices.IMicroscopeDevInterface;
import com.daldevex.fit.devices.IMicroscopeDevInterfaceDiscovery;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.DolphinDevInterface;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DolphinDevHostDiscovery implements IDolphinDevHostDiscovery
{
	private final ILogger Logger = FCMLog.getLogger(this);

	/**
	 * Guards every read and write of _availableDevHosts.
	 */
	private Object _lock = new Object();

	private EventHandlerTDelegate<DiscoveryEventArgs<DolphinDeviceHost>> _itemRemovedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<DolphinDeviceHost>>();

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<DolphinDeviceHost>> ItemRemoved()
	{
		return _itemRemovedEvent;
	}

	private EventHandlerTDelegate<DiscoveryEventArgs<DolphinDeviceHost>> _itemArrivedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<DolphinDeviceHost>>();

	@Override
	public IEventHandlerTEvent<DiscoveryEventArgs<DolphinDeviceHost>> ItemArrived()
	{
		return _itemArrivedEvent;
	}

	/**
	 * Maps a name to its host; each name appears at most once, so a repeated arrival for a name
	 * already present adds nothing and raises no event.
	 */
	private HashMap<Object, DolphinDeviceHost> _availableDevHosts;

	private IDeviceInterfaceDiscovery<DolphinDevInterface> _interfaceDiscovery;

	public DolphinDevHostDiscovery(IMicroscopeDevInterfaceDiscovery interfaceDiscovery)
	{
		Logger.Debug("Creating DolphinDevHostDiscovery");

		_availableDevHosts = new HashMap<Object, DolphinDeviceHost>();

		_interfaceDiscovery = interfaceDiscovery;

		// Interfaces present before the subscriptions below are added here, so their ItemArrived
		// events fire during construction, before outside code can hold a reference to this object
		// and subscribe.
		for (IMicroscopeDevInterface devInterface : _interfaceDiscovery.GetAvailableDevices())
		{
			AddDevice(devInterface);
		}

		_interfaceDiscovery.DeviceArrived().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<DolphinDevInterface>>()
		{
			@Override
			public void Invoke(Object sender, DeviceDiscoveryEventArgs<DolphinDevInterface> e)
			{
				AddDevice(e.getDeviceInterface());
			}
		});

		_interfaceDiscovery.DeviceRemoved().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<DolphinDevInterface>>()
		{
			@Override
			public void Invoke(Object sender, DeviceDiscoveryEventArgs<DolphinDevInterface> e)
			{
				RemoveDevice(e.getDeviceInterface());
			}
		});
	}

	private void AddDevice(IMicroscopeDevInterface devInterface)
	{
		DolphinDeviceHost devHost = null;

		synchronized (_lock)
		{
			// The duplicate check uses the interface name, but the entry is stored under the
			// host's name; the two must match for this check and for RemoveDevice to find the
			// entry.
			if (!_availableDevHosts.containsKey(devInterface.getName()))
			{
				// The cast requires the interface to be a DolphinDevInterface; any other
				// implementation throws ClassCastException here.
				devHost = new DolphinDeviceHost((DolphinDevInterface) devInterface);
				// hosts of unknown hardware are not tracked
				if (devHost.getHardwareType().toString().equalsIgnoreCase("UNKNOWN"))
					devHost = null;
				else
				{
					_availableDevHosts.put(devHost.getName(), devHost);
				}
			}
		}

		// devHost is non-null only when a new host was stored, and the event is raised after the
		// lock is released, so handlers run without holding _lock.
		if (devHost != null)
		{
			Logger.Debug("Adding Dolphin Dev host: " + devInterface.getName());

			DiscoveryEventArgs<DolphinDeviceHost> args = new DiscoveryEventArgs<DolphinDeviceHost>(devHost, DiscoveryEventType.ItemArrived);
			_itemArrivedEvent.Invoke(this, args);
		}
	}

	private void RemoveDevice(IMicroscopeDevInterface devInterface)
	{
		DolphinDeviceHost devHost = null;

		synchronized (_lock)
		{
			// An unknown name, including one whose host was skipped as unknown hardware, leaves
			// the map untouched and raises no ItemRemoved event.
			if (_availableDevHosts.containsKey(devInterface.getName()))
			{
				devHost = _availableDevHosts.get(devInterface.getName());
				_availableDevHosts.remove(devInterface.getName());
			}
		}

		if (devHost != null)
		{
			Logger.Debug("Removing Dolphin Dev host: " + devInterface.getName());

			DiscoveryEventArgs<DolphinDeviceHost> args = new DiscoveryEventArgs<DolphinDeviceHost>(devHost, DiscoveryEventType.ItemRemoved);
			_itemRemovedEvent.Invoke(this, args);
		}
	}

	@Override
	public Iterable<DolphinDeviceHost> GetAvailableItems()
	{
		ArrayList<DolphinDeviceHost> list;
		synchronized (_lock)
		{
			// Copies the values under the lock and returns a read-only view of that copy, so later
			// additions or removals do not change what the caller iterates.
			list = new ArrayList<DolphinDeviceHost>(_availableDevHosts.values());
		}

		return Collections.unmodifiableList(list);
	}
}
