/*
 * Represents one stored Wi-Fi device as a settings node with two string leaves, Name and Address,
 * under the given parent and node name. Both leaves use the same storage provider, and the getters
 * and setters read and write the leaf values directly. Wifi builds one of these per device index
 * to load and save its list.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

@SuppressWarnings("deprecation")
public class WifiSettingsStruct extends TreeSettingsNode
{
	private IStorageProvider _storageProvider;
	private TreeSettingsLeaf<String> _deviceName;
	private TreeSettingsLeaf<String> _deviceAddress;

	public WifiSettingsStruct(TreeSettingsNode parent, String name,  String deviceName, String address, int deviceClass, IStorageProvider storageProvider)
	{
		super(parent, name);
		_storageProvider = storageProvider;

		// The deviceName and address arguments are the leaf defaults; the leaf keys "Name" and
		// "Address" are fixed.
		_deviceName = new TreeSettingsLeaf<String>(String.class, this, "Name", leaf_PropertyChangedHandler, _storageProvider, deviceName);
		_deviceAddress = new TreeSettingsLeaf<String>(String.class, this, "Address", leaf_PropertyChangedHandler, _storageProvider, address);
		
		// Registering the leaves as children lets the node's Save reach them.
		_children.put("Name", _deviceName);
		_children.put("Address", _deviceAddress);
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
}
