/*
 * Contract for the settings root. It gives typed access to each section node, from microscope and
 * OPM through reporting, user info, EULA, Wi-Fi and Bluetooth to the document model state.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface IFCMobileAppSettings extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
	IMicroscope getMicroscope();

	IOPM getOPM();

	IReporting getReporting();

	IUserInfo getUserInfo();

	IStrataSyncInfo getStrataSyncInfo();

	IEULA getEULA();

	IWifi getWifi();

	IBluetooth getBluetooth();

	ISelections getDocumentModelState();
}
