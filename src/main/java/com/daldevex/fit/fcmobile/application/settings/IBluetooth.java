/*
 * Contract for the paired-device settings. Add and remove return whether the list changed,
 * savePairedDevices stores the list, and PairedDevicesUpdated exposes the event raised after it is
 * stored. It is also a settings-tree node with change notifications.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.devices.bluetooth.BluetoothDiscoveryInfo;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

import java.util.List;

public interface IBluetooth extends INotifyPropertyChanged, INotifySettingChanged, ITreeSettingsNode
{
	int getNumberOfPairedDevices();

	IEventHandlerEvent PairedDevicesUpdated();

	boolean addPairedDevice(BluetoothDiscoveryInfo device);

	boolean removePairedDevice(BluetoothDiscoveryInfo device);

	List<BluetoothDiscoveryInfo> getPairedDevices();

	void savePairedDevices();
}
