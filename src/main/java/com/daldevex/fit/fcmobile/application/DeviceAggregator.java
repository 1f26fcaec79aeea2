/*
 * Merges the devices of several discovery sources into one observable collection and re-raises
 * per-device arrivals and removals as its own DeviceArrived and DeviceRemoved events. Add copies a
 * source's current items, subscribes the two shared handlers to its events and records the source
 * under its hash code; Remove detaches the handlers, removes the items and forgets the source.
 * AddDevice and RemoveDevice, guarded by a second lock, keep the collection free of duplicates and
 * fire an event only when the collection actually changes, so a device reported by two sources
 * appears once. Consumers read the collection through a read-only wrapper.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.HashMap;

/**
 Adapter class to handle discoveryBase events
 GetAvailableDevices returns a aggregate ReadOnlyObservableCollection of all of the DiscoveryBase Elements
*/
public class DeviceAggregator implements IDeviceAggregator<IDevice, IDiscoveryBase<IDevice>> {
    /**
     * Guards the source registry in Add and Remove; changes to the device list use _innerLock,
     * because the event handlers reach AddDevice and RemoveDevice without going through Add or
     * Remove.
     */
    private Object _lock = new Object();

    /**
     Provides a facade to the devices retrieved from discovery objects.
     Exposes discovery added / removed events
     exposes ReadOnlyObCollection of all available devices

    */
    public DeviceAggregator(ILoggerFactory factory) {
        _Logger = factory.CreateLogger(this);
        _innerDiscoveries = new HashMap<Integer, Object>();
        _availableDevices = new ObservableCollection<IDevice>();
        // Wraps the same underlying list, so the read-only view reflects every later add and
        // remove.
        _readOnlyAvailableDevices = new ReadOnlyObservableCollection<IDevice>(_availableDevices);
    }

    /**
     Add new device source
    */
    public void Add(IDiscoveryBase<IDevice> discoveryBase) {
        synchronized (_lock) {
            // Sources are identified by hashCode, so adding an already registered source does
            // nothing, and removing an unregistered one does nothing either.
            if (!_innerDiscoveries.containsKey(discoveryBase.hashCode())) {
                _Logger.Debug("Adding discovery base " + discoveryBase.toString());
                // The source's current items are copied in before its events are subscribed.
                for (IDevice device : discoveryBase.GetAvailableItems()) {
                    AddDevice(device);
                }

                // The same two handler objects are shared by every source, which lets Remove
                // detach them by reference.
                discoveryBase.ItemArrived().AddHandler(_addItemHandler);
                discoveryBase.ItemRemoved().AddHandler(_removeItemHandler);
                _innerDiscoveries.put(discoveryBase.hashCode(), discoveryBase);
            }
        }
    }

    /**
     Remove device source base
    */
    public void Remove(IDiscoveryBase<IDevice> discoveryBase) {
        synchronized (_lock) {
            if (_innerDiscoveries.containsKey(discoveryBase.hashCode())) {
                // Detaching first means events from this source no longer reach the aggregator
                // while its items are being taken out.
                discoveryBase.ItemArrived().RemoveHandler(_addItemHandler);
                discoveryBase.ItemRemoved().RemoveHandler(_removeItemHandler);

                // Every item the source still reports is removed, even if another registered
                // source also reports it.
                for (IDevice device : discoveryBase.GetAvailableItems()) {
                    RemoveDevice(device);
                }

                _innerDiscoveries.remove(discoveryBase.hashCode());
            }
        }
    }

    private EventHandlerTDelegate<EventArgsT<IDevice>> _deviceArrivedEvent = new EventHandlerTDelegate<EventArgsT<IDevice>>();

    /**
     Fired when the device is found.
    
    */
    public IEventHandlerTEvent<EventArgsT<IDevice>> DeviceArrived() {
        return _deviceArrivedEvent;
    }

    private EventHandlerTDelegate<EventArgsT<IDevice>> _deviceRemovedEvent = new EventHandlerTDelegate<EventArgsT<IDevice>>();

    /**
     Fired when the device is removed.
    
    */
    public IEventHandlerTEvent<EventArgsT<IDevice>> DeviceRemoved() {
        return _deviceRemovedEvent;
    }

    /**
     Fired when the discoverybase returns the Devices.ItemArrived event
    
    */
    private IEventHandlerT<DiscoveryEventArgs<IDevice>> _addItemHandler = new IEventHandlerT<DiscoveryEventArgs<IDevice>>() {
        public void Invoke(Object sender, DiscoveryEventArgs<IDevice> e) {
            // The event type is checked again, so only ItemArrived notifications add a device,
            // whichever event delivers them.
            if (e.getEventType() == DiscoveryEventType.ItemArrived) {
                AddDevice(e.getItem());
            }
        }
    };

    /**
     Fired when the discoverybase returns the Devices.ItemRemoved event
    
    */
    private IEventHandlerT<DiscoveryEventArgs<IDevice>> _removeItemHandler = new IEventHandlerT<DiscoveryEventArgs<IDevice>>() {
        public void Invoke(Object sender, DiscoveryEventArgs<IDevice> e) {
            if (e.getEventType() == DiscoveryEventType.ItemRemoved) {
                RemoveDevice(e.getItem());
            }
        }
    };

    /**
     * Separate lock for the device list; when AddDevice or RemoveDevice is reached from Add or
     * Remove, _lock is held first and _innerLock second.
     */
    private Object _innerLock = new Object();
    protected void RemoveDevice(IDevice device) {
        synchronized (_innerLock) {
            // Removing an absent device does nothing and raises no event.
            if (_availableDevices.contains(device)) {
                _Logger.Debug("Removing device " + device.getDisplayName());
                _availableDevices.remove(device);
                // Raised while _innerLock is held, so handlers run inside the lock.
                _deviceRemovedEvent.Invoke(this, new EventArgsT<IDevice>(device));
            }
        }
    }

    private void AddDevice(IDevice device) {
        synchronized (_innerLock) {
            // A device already present, for example one reported by two sources, is not added
            // again and raises no second arrival event.
            if (!_availableDevices.contains(device)) {
                _Logger.Debug("Adding device " + device.getDisplayName());
                _availableDevices.add(device);
                _deviceArrivedEvent.Invoke(this, new EventArgsT<IDevice>(device));
            }
        }
    }

    private ILogger _Logger;
    /**
     * Values are the registered sources, keyed by their hashCode.
     */
    private HashMap<Integer,Object> _innerDiscoveries;
    private ObservableCollection<IDevice> _availableDevices;
    public ReadOnlyObservableCollection<IDevice> GetAvailableDevices() {
        return _readOnlyAvailableDevices;
    }
    private ReadOnlyObservableCollection<IDevice> _readOnlyAvailableDevices;
}
