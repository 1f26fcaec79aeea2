/*
 * Declares the Wi-Fi settings node: it keeps a list of configured network devices, lets callers
 * add or remove them, raises an event when the list is updated, and saves it on request.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.devices.network.NetworkDiscoveryInfo;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

import java.util.List;

public abstract interface IWifi
  extends INotifyPropertyChanged, INotifySettingChanged, ITreeSettingsNode
{
  public abstract List<NetworkDiscoveryInfo> getConfiguredDevices();
  
  public abstract int getNumberOfConfiguredDevices();
  
  /**
   * Returns a boolean so that callers can tell whether the list changed; what makes it return
   * false is up to the implementation.
   */
  public abstract boolean addConfiguredDevice(NetworkDiscoveryInfo device);
  
  public abstract boolean removeConfiguredDevice(NetworkDiscoveryInfo device);
  
  public abstract IEventHandlerEvent ConfiguredDevicesUpdated();
  
  /**
   * A separate call, so adding or removing a device does not by itself say anything about
   * persistence.
   */
  public abstract void saveConfiguredDevices();
}
