/*
 * Groups one device's name, address and class as three leaves under a node whose label the caller
 * chooses, such as "PairedDevice_0". Each constructor argument becomes the default value of its
 * leaf. The getters and setters pass straight through to the leaves. Bluetooth creates one of
 * these per list entry, both when reading devices back and when writing them out, and after
 * setting values it calls Save.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class BluetoothSettingsStruct extends TreeSettingsNode
{
	private IStorageProvider _storageProvider;
	private TreeSettingsLeaf<String> _deviceName;
	private TreeSettingsLeaf<String> _deviceAddress;
	private TreeSettingsLeaf<Integer> _deviceClass;

	public BluetoothSettingsStruct(TreeSettingsNode parent, String nodeLabel, String name, String address, int deviceClass, IStorageProvider storageProvider)
	{
		super(parent, nodeLabel);

		_storageProvider = storageProvider;
		_deviceName = new TreeSettingsLeaf<String>(String.class, this, "Name", leaf_PropertyChangedHandler, _storageProvider, name);
		_deviceAddress = new TreeSettingsLeaf<String>(String.class, this, "Address", leaf_PropertyChangedHandler, _storageProvider, address);
		_deviceClass = new TreeSettingsLeaf<Integer>(Integer.class, this, "Class", leaf_PropertyChangedHandler, _storageProvider, deviceClass);

		// The keys match the leaf labels, so the child map and the stored names stay aligned.
		_children.put("Name", _deviceName);
		_children.put("Address", _deviceAddress);
		_children.put("Class", _deviceClass);
	}

	public String getDeviceName()
	{
		return _deviceName.getValue();
	}

	public void setDeviceName(String name)
	{
		_deviceName.setValue(name);
	}

	public String getDeviceAddress()
	{
		return _deviceAddress.getValue();
	}

	public void setDeviceAddress(String address)
	{
		_deviceAddress.setValue(address);
	}

	public int getDeviceClass()
	{
		// The leaf's Integer is unboxed to int here, so a null stored value would throw a
		// NullPointerException.
		return _deviceClass.getValue();
	}

	public void setDeviceClass(int deviceClass)
	{
		_deviceClass.setValue(deviceClass);
	}
}
