/*
 * Wraps a discovery of Orca device interfaces and turns each interface into one
 * OrcaHandsetDevHost, keyed by name. It raises its own arrived and removed events. The constructor
 * adds every interface already present, then subscribes to the interface discovery's arrival and
 * removal events, which route to AddDevice and RemoveDevice. Both methods hold the lock only to
 * check and update the map, then log and raise events outside it. GetAvailableItems copies the
 * map's values under the lock and returns a read-only snapshot.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDeviceInterfaceDiscovery;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.OrcaDevInterface;
import com.daldevex.fit.smartclassfiber.OrcaDevInterfaceDiscovery;
import com.daldevex.fit.smartclassfiber.OrcaHandsetDevHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class OrcaDevHostDiscovery implements IOrcaDevHostDiscovery
{
    private final ILogger Logger = FCMLog.getLogger(this);
    private IDeviceInterfaceDiscovery<OrcaDevInterface> _interfaceDiscovery;
    /**
     * Guards _availableDevHosts only. Events are raised after it is released, so handlers never
     * run while holding it.
     */
    private Object _lock = new Object();
    private EventHandlerTDelegate<DiscoveryEventArgs<OrcaHandsetDevHost>> _itemRemovedEvent =
            new EventHandlerTDelegate<DiscoveryEventArgs<OrcaHandsetDevHost>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<OrcaHandsetDevHost>> _itemArrivedEvent =
            new EventHandlerTDelegate<DiscoveryEventArgs<OrcaHandsetDevHost>>();
    /**
     * Holds one host per name, so a repeat arrival for a known name creates no second host.
     */
    private HashMap<Object, OrcaHandsetDevHost> _availableDevHosts;

    public OrcaDevHostDiscovery(OrcaDevInterfaceDiscovery interfaceDiscovery)
    {
        Logger.Debug("Creating OrcaDevHostDiscovery");

        // initialize list here
        _availableDevHosts = new HashMap<>();

        _interfaceDiscovery = interfaceDiscovery;

        // Pre-existing interfaces go through AddDevice, so each one gets a host. No handler can be
        // attached to this object's events yet, so those arrivals reach no subscriber.
        for (OrcaDevInterface devInterface : _interfaceDiscovery.GetAvailableDevices())
        {
            AddDevice(devInterface);
        }

        // The anonymous handlers ignore the sender and pass only the interface on.
        _interfaceDiscovery.DeviceArrived().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<OrcaDevInterface>>()
        {
            @Override
            public void Invoke(Object sender, DeviceDiscoveryEventArgs<OrcaDevInterface> e)
            {
                AddDevice(e.getDeviceInterface());
            }
        });

        _interfaceDiscovery.DeviceRemoved().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<OrcaDevInterface>>()
        {
            @Override
            public void Invoke(Object sender, DeviceDiscoveryEventArgs<OrcaDevInterface> e)
            {
                RemoveDevice(e.getDeviceInterface());
            }
        });
    }

    private void AddDevice(OrcaDevInterface devInterface)
    {
        OrcaHandsetDevHost devHost = null;

        // The check and the insert share one lock, so two concurrent arrivals for the same name
        // build only one host.
        synchronized (_lock)
        {
            if (!_availableDevHosts.containsKey(devInterface.getName()))
            {
                devHost = new OrcaHandsetDevHost(devInterface);
                // The entry is stored under the host's name while the check and removal use the
                // interface's name, so the two names must match.
                _availableDevHosts.put(devHost.getName(), devHost);
            }
        }

        // only set when the host was newly added
        if (devHost != null)
        {
            Logger.Debug("Adding Orca Dev host: " + devInterface.getName());

            // Example: if interface "A" arrives while "A" is already mapped, devHost stays null,
            // so nothing is logged and no ItemArrived is raised.
            DiscoveryEventArgs<OrcaHandsetDevHost> args = new DiscoveryEventArgs<>(devHost, DiscoveryEventType.ItemArrived);
            _itemArrivedEvent.Invoke(this, args);
        }
    }

    private void RemoveDevice(OrcaDevInterface devInterface)
    {
        OrcaHandsetDevHost devHost = null;

        synchronized (_lock)
        {
            // Removing an unknown name, or removing the same name twice, leaves devHost null, so
            // nothing is raised.
            if (_availableDevHosts.containsKey(devInterface.getName()))
            {
                devHost = _availableDevHosts.get(devInterface.getName());
                _availableDevHosts.remove(devInterface.getName());
            }
        }

        // only set when a known host was removed
        if (devHost != null)
        {
            Logger.Debug("Removing Orca Dev host: " + devInterface.getName());

            DiscoveryEventArgs<OrcaHandsetDevHost> args = new DiscoveryEventArgs<>(devHost, DiscoveryEventType.ItemRemoved);
            // Handlers get the same host instance that ItemArrived announced earlier for this
            // name.
            _itemRemovedEvent.Invoke(this, args);
        }
    }

    @Override
    public Iterable<OrcaHandsetDevHost> GetAvailableItems()
    {
        ArrayList<OrcaHandsetDevHost> list;

        synchronized (_lock)
        {
            // The values are copied under the lock, so later arrivals or removals leave the
            // returned list unchanged.
            list = new ArrayList<OrcaHandsetDevHost>(_availableDevHosts.values());
        }

        // The wrapper makes the snapshot read-only to callers.
        return Collections.unmodifiableList(list);
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<OrcaHandsetDevHost>> ItemArrived()
    {
        // Always returns the same delegate. Handlers added to it receive the new host with
        // DiscoveryEventType.ItemArrived.
        return _itemArrivedEvent;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<OrcaHandsetDevHost>> ItemRemoved()
    {
        // Handlers added here receive the removed host with DiscoveryEventType.ItemRemoved.
        return _itemRemovedEvent;
    }
}
