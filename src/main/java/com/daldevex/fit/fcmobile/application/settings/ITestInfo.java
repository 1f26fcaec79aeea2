/*
 * Declares the per-test details node: connector, cable, tray/slot and comments as strings, plus a
 * fiber ID held as its own object.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public abstract interface ITestInfo
  extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
  public abstract String getConnectorID();
  
  public abstract void setConnectorID(String value);
  
  /**
   * No setter: callers change the fiber ID through the returned IFiberID object.
   */
  public abstract IFiberID getFiberID();
  
  public abstract String getCableID();
  
  public abstract void setCableID(String value);
  
  public abstract String getTraySlot();
  
  public abstract void setTraySlot(String value);
  
  public abstract String getTestComments();
  
  public abstract void setTestComments(String value);
}
