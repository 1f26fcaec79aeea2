/*
 * Tracks which HID power meters are attached by keeping a set of their device names, fed by a
 * HardwareDiscovery scan and its arrival and removal events. Each new name gets a cached
 * HIDIOStream from HIDIOStream.Get and raises ItemArrived; a name removed by the hardware event or
 * by the stream's Closed event raises ItemRemoved. The name set is the shared state, and every
 * read or change of it is synchronized on the set itself.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.HardwareDiscovery;
import com.daldevex.fit.devices.HardwareDiscoveryInfo;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A discovery service to manages all the available power meter streams.
 */
public class HIDIOStreamDiscovery
    implements IDiscoveryBase<HIDIOStream>, IDisposable
{
    private final ILogger _Logger = FCMLog.getLogger(this);

    /**
     * Handles the discovered new item event.
     */
    private EventHandlerTDelegate<DiscoveryEventArgs<HIDIOStream>> _itemArrived =
            new EventHandlerTDelegate<DiscoveryEventArgs<HIDIOStream>>();

    /**
     * Handles the item removed event.
     */
    private EventHandlerTDelegate<DiscoveryEventArgs<HIDIOStream>> _itemRemoved =
            new EventHandlerTDelegate<DiscoveryEventArgs<HIDIOStream>>();

    private HashSet<String> _availableCOMPorts = new HashSet<String>();
    private HardwareDiscovery _hardwareDiscovery;

    /// <summary>
    /// Constructor; Sets up device arrival and removal notification.
    /// </summary>
    public HIDIOStreamDiscovery(List<HardwareID> validHardwareIDs)
    {
        // Devices already plugged in are added before any handler can have been attached to
        // ItemArrived, so they are reported only through GetAvailableItems.
        _hardwareDiscovery = new HardwareDiscovery(validHardwareIDs);

        // Iterate through the collection and add the powermeters that are already plugged in.
        for (HardwareDiscoveryInfo info : _hardwareDiscovery.GetAvailableItems())
        {
            TryAddDevice(info);
        }

        _hardwareDiscovery.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<HardwareDiscoveryInfo>>() { public void Invoke(final Object sender, final DiscoveryEventArgs<HardwareDiscoveryInfo> args) { final HIDIOStreamDiscovery self = HIDIOStreamDiscovery.this; self.TryAddDevice(args.getItem()); }});
        _hardwareDiscovery.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<HardwareDiscoveryInfo>>() { public void Invoke(final Object sender, final DiscoveryEventArgs<HardwareDiscoveryInfo> args) { final HIDIOStreamDiscovery self = HIDIOStreamDiscovery.this; self.TryRemoveDevice(args.getItem()); }});

        // Notifications start only after both handlers are attached.
        _hardwareDiscovery.InitializeNotification();
    }

    private void TryAddDevice(HardwareDiscoveryInfo info)
    {
        String comPort = info.getDeviceObject().getDeviceName();

        boolean added;
        synchronized (_availableCOMPorts)
        {
            // A null name is ignored, and add returns false for a name already present, so a
            // device reported twice raises one ItemArrived.
            added = (comPort != null) && (_availableCOMPorts.add(comPort));
        }
        if (added)
        {
            _Logger.Debug("HID COM Port arrived: " + comPort);

            HIDIOStream stream = HIDIOStream.Get(comPort, info.getHardwareID());

            // A closed stream counts as removed: its name leaves the set and ItemRemoved fires
            // whether or not the hardware is still attached, and a later arrival can add it again.
            stream.Closed().AddHandler(new IEventHandler() {
                public void Invoke(Object sender, EventArgs args){
                    HIDIOStream s = (HIDIOStream)sender;
                    TryRemoveDeviceHelper(s.getHardwareID(), s.getName());
                }
            });

            _itemArrived.Invoke(this, new DiscoveryEventArgs<HIDIOStream>(stream, DiscoveryEventType.ItemArrived));
        }
    }

    private void TryRemoveDevice(HardwareDiscoveryInfo info)
    {
        TryRemoveDeviceHelper(info.getHardwareID(), info.getDeviceObject().getDeviceName());
    }

    private void TryRemoveDeviceHelper(HardwareID hardwareID, String name)
    {
        boolean removed;
        synchronized (_availableCOMPorts)
        {
            // remove returns false for a name already gone, so a Closed event followed by the
            // hardware removal raises ItemRemoved once.
            removed = (name != null) && (_availableCOMPorts.remove(name));
        }
        if (removed)
        {
            _Logger.Debug("HID COM Port removed: " + name);
            // If the stream has left HIDIOStream's cache, for example after a port error disposed
            // it, this call creates and caches a new one.
            HIDIOStream stream = HIDIOStream.Get(name, hardwareID);
            _itemRemoved.Invoke(this, new DiscoveryEventArgs<HIDIOStream>(stream, DiscoveryEventType.ItemRemoved));
        }
    }

    /**
     * <see cref="IDiscovery{T}.GetAvailableItems"/> for comments.
     */
    public Iterable<HIDIOStream> GetAvailableItems()
    {
        ArrayList<HIDIOStream> availableDevices = new ArrayList<HIDIOStream>();
        // The names are copied under the lock, so the returned list is a snapshot, wrapped
        // read-only.
        synchronized (_availableCOMPorts)
        {
            for (String deviceID : _availableCOMPorts)
            {
                // The one-argument Get only looks in the cache, so a name whose stream is no
                // longer cached gives a null entry.
                availableDevices.add(HIDIOStream.Get(deviceID));
            }
        }

        return Collections.unmodifiableList(availableDevices);
    }

    /**
     * <see cref="IDiscovery{T}.ItemArrived"/> for comments.
     */
    public IEventHandlerTEvent<DiscoveryEventArgs<HIDIOStream>> ItemArrived()
    {
        return _itemArrived;
    }

    /**
     * <see cref="IDiscovery{T}.ItemRemoved"/> for comments.
     */
    public IEventHandlerTEvent<DiscoveryEventArgs<HIDIOStream>> ItemRemoved()
    {
        return _itemRemoved;
    }

    /// <summary>
    /// Releases the underlying port discovery
    /// </summary>
    public void Dispose()
    {
        // Only the hardware discovery is disposed; this method does not close or dispose any
        // stream.
        _hardwareDiscovery.Dispose();
    }
}
