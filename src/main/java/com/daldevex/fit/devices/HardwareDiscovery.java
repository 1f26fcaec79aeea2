/*
 * Polls the Android USB manager on one shared background thread, compares the attached devices
 * with a static map of known devices, and passes each arrival or removal to every listening
 * instance through a shared static handler list. Each instance adds its handler when constructed,
 * checks events against its own set of hardware IDs, and raises its own ItemArrived or ItemRemoved
 * events. Polling starts when the first handler is added and stops when Dispose removes the last
 * one. GetAvailableItems runs a poll under the static lock with only this instance's events held
 * back, then returns the known devices that match its filter.
 */
package com.daldevex.fit.devices;

import android.hardware.usb.UsbDevice;

import com.daldevex.fit.dotnet.ActionT2Delegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.HardwareErrorEventArgs;
import com.daldevex.fit.dotnet.IActionT2;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.FCMobileAppModel;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HardwareDiscovery implements IDiscoveryBase<HardwareDiscoveryInfo>, IDisposable {
    private static final ILogger _Logger = FCMLog.getLogger(HardwareDiscovery.class);

    /**
     * Static lock shared by all instances; it guards _UnfilteredDeviceMap and stops a timer poll
     * and a GetAvailableItems poll from running at the same time.
     */
    private static Object _SLock = new Object();
    /**
     * Keyed by the names from UsbManager.getDeviceList; holds every device that has permission,
     * whatever any filter says.
     */
    private static Map<String, HardwareDiscoveryInfo> _UnfilteredDeviceMap = new HashMap<String, HardwareDiscoveryInfo>();
    /**
     * Holds one handler per listening instance; updateThreadExecutor uses its count to decide
     * whether polling should run.
     */
    private static ActionT2Delegate<HardwareDiscoveryInfo, DiscoveryEventType> _FilteredListeners = new ActionT2Delegate<HardwareDiscoveryInfo, DiscoveryEventType>();
    private static ScheduledFuture<?> _queryHandle;
    private static ScheduledExecutorService _scheduleExecutor;
    /**
     * Set by the first constructor and then shared by the poll task and every instance.
     */
    private static IExceptionHandler _exceptionHandler;

    private Object _lock = new Object();

    /**
     * Guarded by _lock; read by every poll notification and by GetAvailableItems.
     */
    private HashSet<HardwareID> _filterHardwareIDs;
    private boolean _isListening = false;
    private EventHandlerTDelegate<DiscoveryEventArgs<HardwareDiscoveryInfo>> _itemArrived = new EventHandlerTDelegate<DiscoveryEventArgs<HardwareDiscoveryInfo>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<HardwareDiscoveryInfo>> _itemRemoved = new EventHandlerTDelegate<DiscoveryEventArgs<HardwareDiscoveryInfo>>();

    /**
     * Only GetAvailableItems sets this, and only while it holds _SLock.
     */
    private boolean _suspendRaisingEvent = false;
    private IActionT2<HardwareDiscoveryInfo, DiscoveryEventType> _arrivedRemovedHandler = new IActionT2<HardwareDiscoveryInfo, DiscoveryEventType>() {
        @Override
        public void Invoke(HardwareDiscoveryInfo param1, DiscoveryEventType param2) {
            // Both checks are needed: the timer thread may be notifying without _SLock while
            // GetAvailableItems has the flag set, and that event must still go through.
            if (_suspendRaisingEvent && Thread.holdsLock(_SLock)) {
                return;
            }

            onItemArrivedRemoved(param1, param2);
        }
    };

    public HardwareDiscovery(Iterable<HardwareID> filterbyIDs) {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if(_exceptionHandler == null) {
            _exceptionHandler = ExceptionHandler.getInstance();
        }
        // The shared handler becomes the default only when the current default is not already an
        // IExceptionHandler.
        if(!(currentHandler instanceof IExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }
        _filterHardwareIDs = new HashSet<HardwareID>();

        // The filter is filled before the handler is added, so the first events are already
        // checked against it; an empty filter means no events and an empty GetAvailableItems
        // result.
        Configure(filterbyIDs);
        InitializeNotification();
    }

    public HardwareDiscovery(HardwareID... filterbyIDs) {
        this(Arrays.asList(filterbyIDs));
    }

    private void Configure(Iterable<HardwareID> filterbyIDs) {
        synchronized(_lock) {
            _filterHardwareIDs.clear();
            for (HardwareID id : filterbyIDs) {
                if (_filterHardwareIDs.contains(id)) {
                    continue;
                }
                _filterHardwareIDs.add(id);
                _Logger.Debug("Added HardwareID " + id.VID + " " + id.PID);
            }
        }
    }

    public void InitializeNotification() {
        if (!_isListening) {
            _isListening = true;
            _FilteredListeners.AddHandler(_arrivedRemovedHandler);
            updateThreadExecutor();
        }
    }

    private static void updateThreadExecutor() {
        // Starts an executor when there is none and at least one handler, stops it when one exists
        // and no handlers remain; otherwise nothing changes.
        if (_scheduleExecutor == null && _FilteredListeners.getHandlerCount()>0) {
            _scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
            Runnable updateStaticHardwareEvents = new Runnable() {
                @Override
                public void run() {
                    try {
                        pollForDevices();
                    } catch(Exception e) {
                        _exceptionHandler.post(new HardwareErrorEventArgs(e));
                    }
                }
            };
            // First poll after 100 ms, then every 250 ms; scheduleAtFixedRate stops all later runs
            // if one run throws, so the catch above keeps polling alive.
            _queryHandle = _scheduleExecutor.scheduleAtFixedRate(updateStaticHardwareEvents, 100, 250, TimeUnit.MILLISECONDS);
        } else if (_scheduleExecutor != null && _FilteredListeners.getHandlerCount()==0){
            final ScheduledFuture<?> queryHandle = _queryHandle;
            // Submitted before shutdown so the cancel still runs; cancel(true) may interrupt a
            // poll that is in progress.
            _scheduleExecutor.submit(new Runnable(){
                @Override
                public void run() {
                    queryHandle.cancel(true);
                }
            });
            // Release the executor so that a later listener starts polling again
            _scheduleExecutor.shutdown();
            // Cleared so that the next call with a listener builds a new executor.
            _scheduleExecutor = null;
        }
    }

    /**
     * Runs on the timer thread, or inside GetAvailableItems with _SLock already held.
     */
    private static void pollForDevices(){
        List<HardwareDiscoveryInfo> addedDiscos = null;
        List<HardwareDiscoveryInfo> removedDiscos = null;
        synchronized (_SLock) {
            HashMap<String, UsbDevice> devices = FCMobileAppModel.getUsbManager().getDeviceList();

            // Nothing happened so get out of here...
            if (devices.size() == 0 && _UnfilteredDeviceMap.size() == 0) {
                return;
            }

            // Get the arrived devices
            Set<String> addedDevs = new HashSet<String>(devices.keySet());
            addedDevs.removeAll(_UnfilteredDeviceMap.keySet());

            // Get the removed devices
            Set<String> removedDevs = new HashSet<String>(_UnfilteredDeviceMap.keySet());
            removedDevs.removeAll(devices.keySet());

            // For the removed devices lets clear things up
            for(String removedDevId : removedDevs) {
                HardwareDiscoveryInfo disco = _UnfilteredDeviceMap.remove(removedDevId);
                if (disco != null) {
                    _Logger.Debug("Hardware item removed! " + disco.getHardwareID());
                    if(removedDiscos == null) {
                        removedDiscos = new ArrayList<HardwareDiscoveryInfo>(1);
                    }
                    removedDiscos.add(disco);
                }
            }

            // For the added devices lets add them to our list
            for(String addedDevId : addedDevs) {
                UsbDevice device = devices.get(addedDevId);
                HardwareID hardwareID = new HardwareID(device.getVendorId(), device.getProductId());
                // The UsbManager may report the device before we are given access.
                // Without permission the device is neither added to _UnfilteredDeviceMap
                // nor reported as "arrived", so it is checked again on the next poll.
                if (!FCMobileAppModel.getUsbManager().hasPermission(device)) {
                    _Logger.Debug("Waiting for permission to add new hardware item! " + hardwareID);
                } else {
                    _Logger.Debug("New hardware item arrived! " + hardwareID);
                    HardwareDiscoveryInfo disco = new HardwareDiscoveryInfo(hardwareID, device);
                    _UnfilteredDeviceMap.put(addedDevId, disco);

                    if (addedDiscos == null) {
                        addedDiscos = new ArrayList<HardwareDiscoveryInfo>(1);
                    }
                    addedDiscos.add(disco);
                }
            }
        }

        // Now that we have cleared or removals and arrivals, let's notify our listeners...
        if (removedDiscos != null) {
            for (HardwareDiscoveryInfo disco : removedDiscos) {
                _FilteredListeners.Invoke(disco, DiscoveryEventType.ItemRemoved);
            }
        }
        if (addedDiscos != null) {
            for (HardwareDiscoveryInfo disco : addedDiscos) {
                _FilteredListeners.Invoke(disco, DiscoveryEventType.ItemArrived);
            }
        }
    }

    /**
     * Events whose hardware ID is not in this instance's filter are dropped, and so are event
     * types other than arrival and removal.
     */
    private void onItemArrivedRemoved(HardwareDiscoveryInfo disco, DiscoveryEventType eventType) {
        boolean raiseEvent;

        // is this an item we are interested in? If so, raise an event.
        synchronized(_lock) {
            // Devices are built with a null InterfaceID, so a filter ID that has an InterfaceID
            // never matches one.
            raiseEvent = _filterHardwareIDs.contains(disco.getHardwareID());
        }

        if (raiseEvent) {
            if (eventType == DiscoveryEventType.ItemArrived) {
                _itemArrived.Invoke(this, new DiscoveryEventArgs<HardwareDiscoveryInfo>(disco, eventType));
            } else if(eventType == DiscoveryEventType.ItemRemoved) {
                _itemRemoved.Invoke(this, new DiscoveryEventArgs<HardwareDiscoveryInfo>(disco, eventType));
            }
        }
    }

    @Override
    public void Dispose() {
        // Removing the last handler makes updateThreadExecutor stop polling.
        if (_isListening){
            _isListening = false;

            // Remove this change listener.
            _FilteredListeners.RemoveHandler(_arrivedRemovedHandler);
            updateThreadExecutor();
        }
    }

    @Override
    public Iterable<HardwareDiscoveryInfo> GetAvailableItems() {
        List<HardwareDiscoveryInfo> list = new ArrayList<HardwareDiscoveryInfo>();
        // Locks are taken _SLock first and then _lock; keep that order wherever both are needed.
        synchronized(_SLock){

            // Mark this block of code as not interested in handling arrived / removed
            // messages because this call will cause them all to be triggered.
            _suspendRaisingEvent = true;
            try {
                pollForDevices();
            } finally {
                // The finally resets the flag even if the poll throws, so later events are not
                // lost.
                _suspendRaisingEvent = false;
            }

            synchronized (_lock) {
                for (HardwareDiscoveryInfo disco : _UnfilteredDeviceMap.values()) {
                    if (_filterHardwareIDs.contains(disco.getHardwareID())) {
                        list.add(disco);
                    }
                }
            }
        }

        // A read-only snapshot; devices that arrive later are not added to it.
        return Collections.unmodifiableList(list);
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<HardwareDiscoveryInfo>> ItemArrived() {
        return _itemArrived;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<HardwareDiscoveryInfo>> ItemRemoved() {
        return _itemRemoved;
    }
}
