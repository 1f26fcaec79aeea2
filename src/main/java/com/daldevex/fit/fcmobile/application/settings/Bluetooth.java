/*
 * Keeps the list of paired Bluetooth devices, stored as a count leaf plus one numbered sub-node
 * per device. On construction the stored count is read, and each "PairedDevice_<n>" entry is
 * rebuilt into a BluetoothDiscoveryInfo. Add and remove keep the count leaf in step and raise a
 * property-changed event. savePairedDevices writes the sorted list back and fires
 * PairedDevicesUpdated, and Save does that before saving the child nodes. The list and the update
 * event are static, so all Bluetooth instances share them, while the lock belongs to each
 * instance.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.devices.bluetooth.BluetoothDiscoveryInfo;
import com.daldevex.fit.devices.bluetooth.BluetoothID;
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

public class Bluetooth extends TreeSettingsNode implements IBluetooth, INotifyPropertyChanged
{
	/**
	 * Because the list is static, a second instance's constructor clears and refills the list that
	 * every instance sees.
	 */
	private static ObservableCollection<BluetoothDiscoveryInfo> _pairedDevices = new ObservableCollection<BluetoothDiscoveryInfo>();
	private static EventHandlerDelegate _pairedDevicesUpdated = new EventHandlerDelegate();

	/**
	 * This lock is per instance, so it orders calls on one object only, not calls on different
	 * instances that share the static list.
	 */
	private Object _lock = new Object();

	private IStorageProvider _storageProvider;
	private TreeSettingsLeaf<Integer> _numberPairedDevices;

	public Bluetooth(TreeSettingsNode parent, String nodeLabel, IStorageProvider storageProvider)
	{
		super(parent, nodeLabel);

		_storageProvider = storageProvider;

		_numberPairedDevices = new TreeSettingsLeaf<Integer>(Integer.class, this, "NumberOfPairedDevices", leaf_PropertyChangedHandler, _storageProvider, 0);
		_children.put("NumberOfPairedDevices", _numberPairedDevices);

		// This must run after the count leaf is created, because _populatePairedDevices reads the
		// device count from that leaf.
		_populatePairedDevices();
	}

	@Override
	public IEventHandlerEvent PairedDevicesUpdated()
	{
		return _pairedDevicesUpdated;
	}

	@Override
	public int getNumberOfPairedDevices()
	{
		return _numberPairedDevices.getValue();
	}

	@Override
	public boolean addPairedDevice(BluetoothDiscoveryInfo device)
	{
		synchronized (_lock)
		{
			// The check uses BluetoothDiscoveryInfo equality. A duplicate leaves both the list and
			// the count unchanged and returns false.
			if (_pairedDevices.contains(device))
				return false;

			_pairedDevices.add(device);
			// Sorting after each add keeps the list ordered by toString. savePairedDevices numbers
			// the stored entries in this order.
			_sortPairedDevices();

			_numberPairedDevices.setValue(_pairedDevices.size());
			_propChangedEvent.Invoke(this, new PropertyChangedEventArgs("NumberOfPairedDevices"));

			return true;
		}
	}

	@Override
	public boolean removePairedDevice(BluetoothDiscoveryInfo device)
	{
		synchronized (_lock)
		{
			if (!_pairedDevices.contains(device))
				return false;

			boolean ret = _pairedDevices.remove(device);
			_numberPairedDevices.setValue(_pairedDevices.size());
			_propChangedEvent.Invoke(this, new PropertyChangedEventArgs("NumberOfPairedDevices"));

			return ret;
		}
	}

	@Override
	public List<BluetoothDiscoveryInfo> getPairedDevices()
	{
		synchronized (_lock)
		{
			// Returns the shared list itself, so callers see later changes to it; the lock covers
			// only fetching the reference.
			return _pairedDevices;
		}
	}

	private void _populatePairedDevices()
	{
		synchronized (_lock)
		{
			// The count comes from the stored leaf, whose default is 0, so an empty store gives an
			// empty list.
			int count = getNumberOfPairedDevices();

			_pairedDevices.clear();
			// Entry ii is read from the label "PairedDevice_ii". For a stored count of 2, that
			// means PairedDevice_0 and PairedDevice_1.
			for (int ii = 0; ii < count; ++ii)
			{
				BluetoothSettingsStruct pairedDeviceStruct = new BluetoothSettingsStruct(this, "PairedDevice_" + ii, "", "", -1, _storageProvider);
				String name = pairedDeviceStruct.getDeviceName();
				String address = pairedDeviceStruct.getDeviceAddress();
				int bluetoothClassValue = pairedDeviceStruct.getDeviceClass();

				BluetoothID bluetoothID = new BluetoothID(bluetoothClassValue);
				BluetoothDiscoveryInfo discoveryInfo = new BluetoothDiscoveryInfo(bluetoothID, address, name);

				_pairedDevices.add(discoveryInfo);
			}

			_sortPairedDevices();
		}
	}

	@Override
	public void savePairedDevices()
	{
		synchronized (_lock)
		{
			_sortPairedDevices();

			// ii numbers the entries PairedDevice_0, _1 and so on, matching the labels
			// _populatePairedDevices reads. Entries past the current size, left from an earlier
			// and longer list, are not rewritten here.
			int ii = 0;
			for (BluetoothDiscoveryInfo discoveryInfo : _pairedDevices)
			{
				BluetoothSettingsStruct pairedDeviceStruct = new BluetoothSettingsStruct(this, "PairedDevice_" + ii, "", "", -1, _storageProvider);
				pairedDeviceStruct.setDeviceName(discoveryInfo.toString());
				pairedDeviceStruct.setDeviceAddress(discoveryInfo.getName());
				pairedDeviceStruct.setDeviceClass(discoveryInfo.getBluetoothID().hashCode());
				pairedDeviceStruct.Save();

				++ii;
			}

			// The event fires while the lock is still held, so its handlers run inside the lock.
			_pairedDevicesUpdated.Invoke(this, EventArgs.Empty);
		}
	}

	private void _sortPairedDevices()
	{
		Collections.sort(_pairedDevices, new Comparator<BluetoothDiscoveryInfo>()
		{
			@Override
			public int compare(BluetoothDiscoveryInfo o1, BluetoothDiscoveryInfo o2)
			{
				String o1Name = o1.toString();
				String o2Name = o2.toString();

				// Plain String.compareTo is case-sensitive and uses code-point order, so "Zeta"
				// sorts before "alpha".
				return o1Name.compareTo(o2Name);
			}
		});
	}

	@Override
	public void Save()
	{
		// Device entries are written first. Then each child node that is an ISaveable is saved,
		// and any other child is skipped.
		savePairedDevices();

		for (ITreeSettingsNode node : _children.values())
		{
			ISaveable saveable = Utils.as(node, ISaveable.class);
			if (saveable != null)
			{
				saveable.Save();
			}
		}
	}
}
