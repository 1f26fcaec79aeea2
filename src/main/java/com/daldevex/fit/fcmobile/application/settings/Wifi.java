/*
 * Keeps the list of configured network devices for a settings tree node and persists it through an
 * IStorageProvider. The list is stored as a count leaf, NumberOfConfiguredDevices, plus one
 * WifiSettingsStruct per device named ConfiguredDevice_0, ConfiguredDevice_1 and so on. The
 * constructor reads the count and rebuilds the list from those structs. addConfiguredDevice and
 * removeConfiguredDevice change the list under _lock, keep the count leaf equal to the list size
 * and raise a property change. saveConfiguredDevices writes the list back in sorted index order
 * and fires ConfiguredDevicesUpdated; Save does that before saving the child leaves.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.devices.network.NetworkDiscoveryInfo;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Wifi extends TreeSettingsNode implements IWifi, INotifyPropertyChanged
{
	/**
	 * Static, so every Wifi instance shares this one list, and each constructor clears and refills
	 * it from storage.
	 */
	private static ObservableCollection<NetworkDiscoveryInfo> _configuredDevices = new ObservableCollection<NetworkDiscoveryInfo>();
	/**
	 * Static event raised by saveConfiguredDevices once all devices have been written.
	 */
	private static EventHandlerDelegate _configuredDevicesUpdated = new EventHandlerDelegate();
	private Object _lock = new Object();
	private IStorageProvider _storageProvider;
	
	private TreeSettingsLeaf<Integer> _numberConfiguredDevices;
	
	
	public Wifi(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
	{
		super(parent, name);
		_storageProvider = storageProvider;
		
		// The count leaf must exist before _populateConfiguredDevices runs, because that method
		// reads its value to know how many structs to load; 0 is passed as the leaf's default.
		_numberConfiguredDevices = new TreeSettingsLeaf<Integer>(Integer.class, this, "NumberOfConfiguredDevices",
				leaf_PropertyChangedHandler, _storageProvider, 0);
		_children.put("NumberOfConfiguredDevices", _numberConfiguredDevices);
		
		_populateConfiguredDevices();
		
	}
	
	public IEventHandlerEvent ConfiguredDevicesUpdated()
	{
		return _configuredDevicesUpdated;
	}

	public int getNumberOfConfiguredDevices()
	{
		return _numberConfiguredDevices.getValue();
	}
	/**
	 * Duplicates are found with the list's contains, so equality follows
	 * NetworkDiscoveryInfo.equals; a duplicate returns false and changes nothing, not even the
	 * count or the event.
	 */
	public boolean addConfiguredDevice(NetworkDiscoveryInfo device)
	{
		synchronized (_lock)
		{
			if (_configuredDevices.contains(device))
			{
				return false;
			}
			else
			{
				_configuredDevices.add(device);
				// Sorting on every insert keeps the list in the same order that
				// saveConfiguredDevices uses to assign ConfiguredDevice_ indexes.
				_sortConfiguredDevices();
				// The count leaf tracks the in-memory size, so the next load reads back exactly
				// this many structs once it is saved.
				_numberConfiguredDevices.setValue(_configuredDevices.size());
				_propChangedEvent.Invoke(this, new PropertyChangedEventArgs("NumberOfConfiguredDevices"));
				return true;
			}
		}
	}

	public boolean removeConfiguredDevice(NetworkDiscoveryInfo device)
	{
		synchronized (_lock)
		{
			if (!_configuredDevices.contains(device))
			{
				return false;
			}
			else
			{
				// Removal keeps the remaining order, so no re-sort is needed here.
				boolean retVal = _configuredDevices.remove(device);
				_numberConfiguredDevices.setValue(_configuredDevices.size());
				_propChangedEvent.Invoke(this, new PropertyChangedEventArgs("NumberOfConfiguredDevices"));
				return retVal;
			}
		}
	}

	/**
	 * Returns the shared list itself, not a copy, so it reflects later add and remove calls.
	 */
	public List<NetworkDiscoveryInfo> getConfiguredDevices()
	{
		synchronized (_lock)
		{
			return _configuredDevices;
		}
	}

	private void _populateConfiguredDevices()
	{
		synchronized (_lock)
		{
			// With a stored count of 3 this loads ConfiguredDevice_0 to ConfiguredDevice_2; with 0
			// the loop does not run and the list stays empty.
			int numDevices = getNumberOfConfiguredDevices();
			_configuredDevices.clear();
			for (int ii = 0; ii < numDevices; ++ii)
			{
				@SuppressWarnings("deprecation")
				WifiSettingsStruct struct = new WifiSettingsStruct(this, "ConfiguredDevice_"+ii, "", "", -1, _storageProvider);
				String deviceName = struct.getDeviceName();
				String deviceAddress = struct.getDeviceAddress();
				
				NetworkDiscoveryInfo deviceInfo = new NetworkDiscoveryInfo(deviceAddress, deviceName);
				_configuredDevices.add(deviceInfo);
			}
			// Restores the toString order so indexes stay aligned with what saveConfiguredDevices
			// writes.
			_sortConfiguredDevices();
		}
	}

	public void saveConfiguredDevices()
	{
		synchronized (_lock)
		{
			// Sorting first fixes which device receives which index.
			_sortConfiguredDevices();
			
			// Writes indexes 0 to size-1 only; any structs stored at higher indexes are not read
			// back, because _populateConfiguredDevices stops at the count leaf.
			int index = 0;
			for (NetworkDiscoveryInfo device : _configuredDevices)
			{
				@SuppressWarnings("deprecation")
				WifiSettingsStruct struct = new WifiSettingsStruct(this, "ConfiguredDevice_"+index, "", "", -1, _storageProvider);
				// Name and address are stored as _populateConfiguredDevices reads them back.
				struct.setDeviceName(device.getDeviceName());
				struct.setDeviceAddress(device.getAddress());
				struct.Save();
				index++;
			}
			
			_configuredDevicesUpdated.Invoke(this, EventArgs.Empty);
		}
	}

	private void _sortConfiguredDevices()
	{
		Collections.sort(_configuredDevices, new Comparator<NetworkDiscoveryInfo>()
		{
			@Override
			public int compare(NetworkDiscoveryInfo lhs, NetworkDiscoveryInfo rhs)
			{
				// Orders by toString text, so two devices whose strings begin "A" and "B" end up
				// as A then B.
				return lhs.toString().compareTo(rhs.toString());
			}
		});
	}

	@Override
	public void Save()
	{
		// The device structs are written first, then the children, which include the
		// NumberOfConfiguredDevices leaf holding the matching count.
		saveConfiguredDevices();
		for (ITreeSettingsNode child: _children.values())
		{
			// Children that do not implement ISaveable are skipped.
			ISaveable saveable = Utils.as(child,  ISaveable.class);
			if(saveable!= null)
			{
				saveable.Save();
			}
		}
	}
}
