/*
 * Exposes sync status flags, two ways to sync a device (with or without explicit sync settings),
 * the devices that can sync, and change notifications.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;

public interface IStrataSyncManager extends INotifyPropertyChanged
{
	boolean getIsStrataSyncEnabled();
	boolean getHadSuccessfulSync();
	void SyncDevice(IStrataSyncDevice device);
	void SyncDevice(IStrataSyncDevice device, IStrataSyncInfo strataSyncInfo);
	Iterable<IStrataSyncDevice> GetSyncableDevices();
}
