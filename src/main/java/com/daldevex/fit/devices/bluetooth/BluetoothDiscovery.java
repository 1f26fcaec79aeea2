/*
 * Runs one Bluetooth discovery session at a time and collects the matching devices into an
 * observable list. pollForDevices adds the wanted IDs to the filter and starts adapter discovery.
 * After a successful start it clears the list and subscribes to the receiver's discovered and
 * discovery-state events. Each discovered device passes through addNewDevice and then
 * _addNewDevice under one lock. Devices that are accepted raise ItemArrived and a
 * NumberOfAvailableDevices change. When the receiver reports that discovery stopped,
 * setDiscoveryInProgress(false) detaches both handlers until the next poll attaches them again.
 */
package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.devices.UnknownDeviceException;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.application.settings.IBluetooth;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class is responsible for notifying system when it is possible to
 * establish connection to particular Bluetooth device
 */
public class BluetoothDiscovery implements IDiscoveryBase<BluetoothDiscoveryInfo>, IBluetoothDiscovery, INotifyPropertyChanged
{
    private Thread.UncaughtExceptionHandler _exceptionHandler;
    private ILogger _logger = FCMLog.getLogger(BluetoothDiscovery.class);
    // Bluetooth adapter definition.
    private BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
        /**
         * Callback given to _discoveryInProgress so that it can raise PropertyChanged through
         * NotifyPropertyChanged. Field initializers run in textual order, so this is already set
         * when the ObservableProperty below is built.
         */
        private IActionT<String> _updateProperty = new IActionT<String>() {
        @Override
        public void Invoke(String item) {
            NotifyPropertyChanged(item);
        }
    };
    
    /**
     * Cleared on each successful discovery start and only added to in _addNewDevice.
     * GetAvailableItems returns this same instance.
     */
    private ObservableCollection<BluetoothDiscoveryInfo> _availableDevices = new ObservableCollection<BluetoothDiscoveryInfo>();

    private ObservableProperty<Boolean> _discoveryInProgress = new ObservableProperty<Boolean>(this, "DiscoveryInProgress", Boolean.class, _updateProperty);
    
    private IBluetoothBroadcastReceiver _receiver = null;
    private EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>> _itemArrived = new EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>> _itemRemoved = new EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>>();
    private Object _lock = new Object();

    /**
     * IDs only accumulate here, because pollForDevices adds to the set and nothing removes from
     * it. IDs from earlier polls keep matching later.
     */
    private Set<BluetoothID> _filterByIDs = new HashSet<BluetoothID>();
    
    private IBluetooth _bluetoothSettings;

    private IEventHandlerT<DiscoveryEventArgs<BluetoothDiscoveryInfo>> _deviceDiscoveredHandler;

    private IEventHandlerT<EventArgsT<Boolean>> _discoveryStateChangedHandler;

    /**
     * Set when a running discovery is cancelled so that a new one can start. The finished
     * broadcast from that cancellation would otherwise end the new session.
     */
    private volatile boolean _skipStaleFinished = false;

    public BluetoothDiscovery(IBluetooth bluetoothSettings, IBluetoothBroadcastReceiver receiver) {
        _discoveryInProgress.setValue(false);
        
        _bluetoothSettings = bluetoothSettings;

        // Attached to the receiver only between a successful startDiscovery and
        // setDiscoveryInProgress(false).
        _deviceDiscoveredHandler = new IEventHandlerT<DiscoveryEventArgs<BluetoothDiscoveryInfo>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<BluetoothDiscoveryInfo> e) {
                addNewDevice(e.getItem());
            }
        };
        
        // A true (discovery started) clears the skip flag and marks the session as running. The
        // first false that arrives while the flag is set is dropped. Example: a restart sets the
        // flag, the stale FINISHED is swallowed, and the next FINISHED ends the session.
        _discoveryStateChangedHandler = new IEventHandlerT<EventArgsT<Boolean>>() {
            @Override
            public void Invoke(Object sender, EventArgsT<Boolean> e) {
                if (e.getValue()) {
                    _skipStaleFinished = false;
                } else if (_skipStaleFinished) {
                    _skipStaleFinished = false;
                    return;
                }
                setDiscoveryInProgress(e.getValue());
            }
        };
        _receiver = receiver;
    }


    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChanged;
    }


    protected void NotifyPropertyChanged(String propertyName)
    {
        if(_propertyChanged != null)
        {
            _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }
    
    /**
     * Preform device polling
     */
    public void pollForDevices(Collection<BluetoothID> filterbyIDs)
    {
        // These IDs decide which discovered devices addNewDevice accepts directly.
        _filterByIDs.addAll(filterbyIDs);
        
        // The shared ExceptionHandler becomes the process-wide default only if the current default
        // is not already an IExceptionHandler. An existing one is kept.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (_exceptionHandler == null) {
            _exceptionHandler = ExceptionHandler.getInstance();
        }
        
        if (!(currentHandler instanceof IExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }
        //Start polling from the Bluetooth device bus
        _BluetoothPollingMethod();
    }

    public boolean getBluetoothAvailable()
    {
        return _adapter != null;
    }
    
    public boolean getBluetoothEnabled()
    {
        return (_adapter != null && _adapter.isEnabled());
    }
    
    /**
     * Marks the session as stopped but leaves the receiver handlers attached. Only
     * setDiscoveryInProgress(false) removes them.
     */
    public void cancelDiscovery()
    {
        if (_adapter != null)
        {
            _adapter.cancelDiscovery();
            _discoveryInProgress.setValue(false); 
            _logger.Debug("Cancelled ongoing Bluetooth discovery.");
        }
    }
    
    private void _BluetoothPollingMethod()
    {
        try
        {
            if(_adapter == null)
            {
                _logger.Warn("No Bluetooth available.");               
            }
            else
            {
                // The skip flag is set after cancelling, so the cancellation's later FINISHED
                // broadcast is ignored by the state handler.
                if(_adapter.isDiscovering()){
                    cancelDiscovery();
                    _skipStaleFinished = true;
                }
                
                // Nothing is cleared or subscribed if the adapter refuses to start, so the
                // previous list and state stay as they were.
                if (_adapter.startDiscovery())
                {
                    _availableDevices.clear();
                    NotifyPropertyChanged("NumberOfAvailableDevices");
                    _discoveryInProgress.setValue(true);
                    
                    // Subscribed after discovery has started, so a device found before this line
                    // is not seen by the handler.
                    _receiver.DeviceDiscovered().AddHandler(_deviceDiscoveredHandler);
                    _receiver.DiscoveryStateChanged().AddHandler(_discoveryStateChangedHandler);
                    
                    _logger.Debug("Bluetooth discovery requested successfully.");
                }
                else
                {
                    _logger.Warn("Could not request Bluetooth discovery.");
                }
            }
        }
        catch (Exception e)
        {
            // Any exception here is logged and swallowed, so callers get no failure signal from
            // pollForDevices.
            _logger.Error("Error polling for Bluetooth devices.",e);
        }
    }
    
    @Override
    public Collection<BluetoothDiscoveryInfo> GetAvailableItems()
    {
        return _availableDevices;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> ItemArrived()
    {
        return _itemArrived;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> ItemRemoved()
    {
        return _itemRemoved;
    }

    /**
     * Accepts a device in one of two ways: its class ID is in the filter, or its name contains the
     * checked text. The second way re-wraps the device with PowerChekDeviceHost.BLUETOOTH_ID and
     * logs a warning that carries the reported class hash.
     */
    private void addNewDevice(BluetoothDiscoveryInfo device)
    {
        // Multi-Threading Safety: lock
        synchronized (_lock)
        {
            BluetoothDevice deviceObject = device.getDeviceObject();
            String deviceName = deviceObject.getName();

            // A null name is replaced so that the contains check below and the log lines have a
            // string to work with.
            if(deviceName == null)
                deviceName = "unknown";
            
            if (_filterByIDs.contains(device.getBluetoothID())) { // Explicit
                _addNewDevice(device);
            }
            // This code detects PowerChek devices which have changed back into discoverable mode,
            // but with an incompatible Bluetooth device class.
            else if (deviceName.contains("PowerChek")) {
                String address = deviceObject.getAddress();
                _addNewDevice(new BluetoothDiscoveryInfo(PowerChekDeviceHost.BLUETOOTH_ID, address, deviceName));
                String error = String.format(Locale.US,"PowerChek device has unknown BluetoothClass: %d", device.getBluetoothID().hashCode());
                _logger.Warn(error,new UnknownDeviceException(error));
            }
            else
            {
                _logger.Info("Bluetooth Device "+deviceName+" "+device.getBluetoothID().hashCode()+" is not valid Bluetooth Device.");
            }
        }
        
    }
    
    /**
     * The lock is reentrant, so calling this from inside addNewDevice's synchronized block does
     * not deadlock.
     */
    private void _addNewDevice(BluetoothDiscoveryInfo device) {
        // Multi-Threading Safety: lock
        synchronized (_lock)
        {
            // A device is rejected if an equal entry is already listed (same address, name and ID)
            // or if it is among the paired devices in the settings.
            if (!_availableDevices.contains(device) && !_bluetoothSettings.getPairedDevices().contains(device)) {
                _availableDevices.add(device);
                // The device is added before ItemArrived fires, so listeners already see it in
                // GetAvailableItems.
                _itemArrived.Invoke(this, new DiscoveryEventArgs<BluetoothDiscoveryInfo>(device,DiscoveryEventType.ItemArrived));
                NotifyPropertyChanged("NumberOfAvailableDevices");
                _logger.Info("Bluetooth Device " + device.getDeviceObject().getName() + " "
                    + device.getBluetoothID().hashCode() + " is available.");
            }
            else
            {
                _logger.Info("Bluetooth Device "+device.getDeviceObject().getName()+" "
                    +device.getBluetoothID().hashCode()+" is unavailable.");
            }
        }
    }
    
    /**
     * Called by the state handler. Passing false detaches both receiver handlers, so later found
     * broadcasts are ignored until pollForDevices runs again.
     */
    public void setDiscoveryInProgress(boolean status)
    {
        _discoveryInProgress.setValue(status);
        
        if (!status)
        {
            _receiver.DeviceDiscovered().RemoveHandler(_deviceDiscoveredHandler);
            _receiver.DiscoveryStateChanged().RemoveHandler(_discoveryStateChangedHandler);
        }
    }

    /**
     * Determine if discovery mode is in progress.
     * @return boolean flag
     */
    public boolean getDiscoveryInProgress()
    {
        return _discoveryInProgress.getValue();
    }
}
