/*
 * Keeps a name-keyed set of PacuDeviceHost objects in step with a lower-level Pacu interface
 * discovery. The constructor seeds the set from the interfaces already present, then follows that
 * discovery's arrival and removal events. Each add or remove updates the map under one lock and
 * then raises this class's ItemArrived or ItemRemoved event outside it. GetAvailableItems hands
 * out snapshots of the map.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.IPacuDeviceInterface;
import com.daldevex.fit.smartclassfiber.IPacuDeviceInterfaceDiscovery;
import com.daldevex.fit.smartclassfiber.PacuDeviceHost;
import com.daldevex.fit.smartclassfiber.SCFDeviceInterfaceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PacuDevHostDiscovery implements IPacuDevHostDiscovery
{
    /**
     * Field initialisers run before the constructor body, so Logger and both event objects exist
     * when the constructor starts logging and adding devices.
     */
    private final ILogger Logger = FCMLog.getLogger(this);
    private Object _lock = new Object();

    /**
     * Keyed by device name, so at most one host per name is kept; every access is guarded by
     * _lock.
     */
    private HashMap<Object,PacuDeviceHost> _availableDevHosts;
    private IDeviceInterfaceDiscovery<IPacuDeviceInterface> _interfaceDiscovery;

    // Events
    private EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>> _itemRemovedEvent =
            new EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>>();

    private EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>> _itemArrivedEvent =
            new EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>>();



    public PacuDevHostDiscovery(IPacuDeviceInterfaceDiscovery interfaceDiscovery)
    {
        Logger.Debug("Creating PacuDevHostDiscovery");
        _availableDevHosts = new HashMap<>();

        _interfaceDiscovery = interfaceDiscovery;
        // Hosts added here raise ItemArrived before any outside subscriber can attach, so callers
        // get the initial set from GetAvailableItems.
        for(IPacuDeviceInterface devInterface : _interfaceDiscovery.GetAvailableDevices())
            AddDevice(devInterface);

        _interfaceDiscovery.DeviceArrived().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<IPacuDeviceInterface>>() {
            @Override
            public void Invoke(Object sender, DeviceDiscoveryEventArgs<IPacuDeviceInterface> e) {
                AddDevice(e.getDeviceInterface());
            }
        });

        _interfaceDiscovery.DeviceRemoved().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<IPacuDeviceInterface>>() {
            @Override
            public void Invoke(Object sender, DeviceDiscoveryEventArgs<IPacuDeviceInterface> e) {
                RemoveDevice(e.getDeviceInterface());
            }
        });
    }

    private void AddDevice(IPacuDeviceInterface devInterface)
    {
        // Determine if the item should be added
        PacuDeviceHost devHost = null;
        synchronized(_lock)
        {
            // A name already present is ignored and raises no event.
            if(!_availableDevHosts.containsKey(devInterface.getName()))
            {
                devHost = new PacuDeviceHost((SCFDeviceInterfaceBase) devInterface);
                _availableDevHosts.put(devHost.getName(),devHost);
            }
        }

        // devHost is non-null only when this call inserted it. The event fires after the lock is
        // released, so handlers never run while holding _lock.
        if(devHost != null)
        {
            Logger.Debug("Adding Pacu Dev host: " + devInterface.getName());
            DiscoveryEventArgs<PacuDeviceHost> args = new DiscoveryEventArgs<PacuDeviceHost>(devHost, DiscoveryEventType.ItemArrived);
            _itemArrivedEvent.Invoke(this, args);
        }
    }

    private void RemoveDevice(IPacuDeviceInterface devInterface)
    {
        PacuDeviceHost devHost = null;
        synchronized(_lock)
        {
            // Unknown names are ignored, so removing a host that was never added raises no event.
            if(_availableDevHosts.containsKey(devInterface.getName()))
            {
                devHost = _availableDevHosts.get(devInterface.getName());
                _availableDevHosts.remove(devInterface.getName());
            }
        }

        if(devHost != null)
        {
            Logger.Debug("Removing Pacu Dev host: " + devInterface.getName());
            DiscoveryEventArgs<PacuDeviceHost> args = new DiscoveryEventArgs<PacuDeviceHost>(devHost, DiscoveryEventType.ItemRemoved);
            _itemRemovedEvent.Invoke(this, args);
        }
    }


    @Override
    public Iterable<PacuDeviceHost> GetAvailableItems()
    {
        synchronized(_lock)
        {
            // The copy is taken under the lock, so callers iterate a fixed, unmodifiable snapshot
            // that later arrivals or removals do not change.
            return Collections.unmodifiableList(new ArrayList<PacuDeviceHost>(_availableDevHosts.values()));
        }
    }



    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<PacuDeviceHost>> ItemArrived()
    {
        return _itemArrivedEvent;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<PacuDeviceHost>>  ItemRemoved()
    {
        return _itemRemovedEvent;
    }
}
