/*
 * Serves as the Bluetooth setup group: it wraps a BluetoothDiscovery built over the IBluetooth
 * settings and the broadcast receiver. Property changes from the settings and from discovery are
 * re-raised as this group's own, so one listener sees all of them. startBluetoothSetup and
 * stopBluetoothSetup attach and detach the adapter-state handler and should be called as a pair.
 * Selected available and paired devices are held in observable properties; connecting or removing
 * a device updates the paired list and saves it at once, which is why CommitChanges has nothing to
 * do.
 */
package com.daldevex.fit.fcmobile.application.setup;

import android.bluetooth.BluetoothAdapter;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.devices.bluetooth.BluetoothDiscovery;
import com.daldevex.fit.devices.bluetooth.BluetoothDiscoveryInfo;
import com.daldevex.fit.devices.bluetooth.BluetoothID;
import com.daldevex.fit.devices.bluetooth.IBluetoothBroadcastReceiver;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.settings.IBluetooth;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.TantorDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothSetup extends SetupGroup
{
	private static ILogger _logger = FCMLog.getLogger(BluetoothSetup.class);
	
	/**
	 * Field initializers run in textual order, so this action is already set when the two
	 * ObservableProperty fields below receive it; each property uses it to raise
	 * NotifyPropertyChanged with a property name.
	 */
	private IActionT<String> _updateProperty = new IActionT<String>()
	{
		@Override
		public void Invoke(String item)
		{
			NotifyPropertyChanged(item);    				
		}
	};
		
	private ObservableProperty<BluetoothDiscoveryInfo> _selectedAvailableDevice = new ObservableProperty<BluetoothDiscoveryInfo>(this, "SelectedAvailableDevice", BluetoothDiscoveryInfo.class, _updateProperty, _logger);
	private ObservableProperty<BluetoothDiscoveryInfo> _selectedPairedDevice = new ObservableProperty<BluetoothDiscoveryInfo>(this, "SelectedPairedDevice", BluetoothDiscoveryInfo.class, _updateProperty, _logger);
	private IBluetoothBroadcastReceiver _receiver;
	private IBluetooth _bluetoothSettings;
	private BluetoothDiscovery _bluetoothDiscovery;
	private IEventHandlerT<EventArgsT<Boolean>> _bluetoothStateChangedHandler;
	
	public BluetoothSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, IBluetooth bluetooth, IBluetoothBroadcastReceiver receiver)
	{
		super("Bluetooth", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
		
		// Both selections start empty, so connectSelectedDevice and removePairedDevice do nothing
		// until the user picks a device.
		_selectedAvailableDevice.setValue(null);
		_selectedPairedDevice.setValue(null);		
		_receiver = receiver;
		_bluetoothSettings = bluetooth;
		_bluetoothSettings.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
		{
			@Override
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				NotifyPropertyChanged(e.getPropertyName());
			}
		});
		
		_bluetoothDiscovery = new BluetoothDiscovery(_bluetoothSettings, _receiver);
		_bluetoothDiscovery.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
		{
			@Override
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				NotifyPropertyChanged(e.getPropertyName());
			}
		});
		
		// Kept in a field so stopBluetoothSetup can remove the very instance that
		// startBluetoothSetup added; a fresh anonymous handler would not match.
		_bluetoothStateChangedHandler = new IEventHandlerT<EventArgsT<Boolean>>()
		{
			@Override
			public void Invoke(Object sender, EventArgsT<Boolean> e)
			{
				// The adapter state itself is not read here; listeners call getBluetoothEnabled
				// again to get the new value.
				NotifyPropertyChanged("BluetoothEnabled");
			}
		};		
	}

	public void startBluetoothSetup()
	{
		// Add bluetooth event receiver
		_receiver.BluetoothStateChanged().AddHandler(_bluetoothStateChangedHandler);			
	}
	
	public void stopBluetoothSetup()
	{
		// Remove bluetooth event receiver
		_receiver.BluetoothStateChanged().RemoveHandler(_bluetoothStateChangedHandler);
	}
	
    public IBluetooth getBluetoothSettings()
    {
        return _bluetoothSettings;
    }
    
	public boolean getBluetoothEnabled()
	{
		return _bluetoothDiscovery.getBluetoothEnabled();
	}

	public void setBluetoothEnabled(boolean value)
	{
        if (value)
        {
            // Android's enable and disable return before the adapter changes state; the new state
            // reaches listeners through BluetoothStateChanged as BluetoothEnabled, but only while
            // startBluetoothSetup has the handler attached.
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        else
        {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
	}
	
	public boolean getBluetoothAvailable()
	{
		return _bluetoothDiscovery.getBluetoothAvailable();
	}
	
	public boolean getDiscoveryInProgress()
	{
		return _bluetoothDiscovery.getDiscoveryInProgress();
	}
		
	public void beginDiscovery()
	{
		// A set merges the two device hosts' ID lists, so an ID listed by both is polled once.
		Set<BluetoothID> bluetoothIDs = new HashSet<BluetoothID>();		
		bluetoothIDs.addAll(PowerChekDeviceHost.BLUETOOTH_IDS);
		bluetoothIDs.addAll(TantorDeviceHost.BLUETOOTH_IDS);				
		_bluetoothDiscovery.pollForDevices(bluetoothIDs);			
		// Raised right after polling starts, so bound views can refresh their progress state from
		// getDiscoveryInProgress.
		NotifyPropertyChanged("DiscoveryInProgress");			
	}

	@Override
	public void CommitChanges()
	{		
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<BluetoothDiscoveryInfo> getAvailableDevices()
	{
		// The raw cast exposes discovery's own item list, the same list connectSelectedDevice
		// removes from.
		return (List) _bluetoothDiscovery.GetAvailableItems();
	}	
	
    public void connectSelectedDevice()
    {
        BluetoothDiscoveryInfo device = _selectedAvailableDevice.getValue();
        if (device != null)
        {
            // Taking the device out of the available list before adding it as paired keeps it from
            // appearing in both lists.
            _bluetoothDiscovery.GetAvailableItems().remove(device);
            _bluetoothSettings.addPairedDevice(device);
            // Saved immediately rather than in CommitChanges.
            _bluetoothSettings.savePairedDevices();
            _selectedAvailableDevice.setValue(null);
            // Clearing the selection first means a repeat call does nothing until another device
            // is chosen.
            NotifyPropertyChanged("AvailableDevices");
        }
    }

    public void removePairedDevice()
    {
        BluetoothDiscoveryInfo device = _selectedPairedDevice.getValue();
        if (device != null)
        {
            _bluetoothSettings.removePairedDevice(device);
            _bluetoothSettings.savePairedDevices();
            _selectedPairedDevice.setValue(null);
            NotifyPropertyChanged("AvailableDevices");
        }
    }	
    
    public BluetoothDiscoveryInfo getSelectedAvailableDevice()
    {
        return _selectedAvailableDevice.getValue();
    }

    public BluetoothDiscoveryInfo getSelectedPairedDevice()
    {
        return _selectedPairedDevice.getValue();
    }

    public void setSelectedAvailableDevice(BluetoothDiscoveryInfo item)
    {
    	_selectedAvailableDevice.setValue(item);
    }

    public void setSelectedPairedDevice(BluetoothDiscoveryInfo item)
    {
    	_selectedPairedDevice.setValue(item);
    }
}
