package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

/**
 * Declares a settings node for the P5000i that holds one flag, whether to find defects outside
 * zones, with change notifications.
 */
public abstract interface IP5000i
  extends ITreeSettingsNode, INotifyPropertyChanged, INotifySettingChanged
{
  public abstract boolean getFindDefectsOutsideZones();
  
  public abstract void setFindDefectsOutsideZones(boolean value);
}
