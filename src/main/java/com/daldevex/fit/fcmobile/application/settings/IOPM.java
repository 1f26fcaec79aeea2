/*
 * Declares the OPM settings node: the folders and base names for log and import files, and an
 * auto-logging switch with its interval.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public abstract interface IOPM
  extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
  public abstract String getLogFileDir();
  
  public abstract void setLogFileDir(String value);
  
  public abstract String getLogFileBaseName();
  
  public abstract void setLogFileBaseName(String value);
  
  public abstract String getImportFileDir();
  
  public abstract void setImportFileDir(String value);
  
  public abstract String getImportFileBaseName();
  
  public abstract void setImportFileBaseName(String value);
  
  public abstract boolean getIsAutoLoggingEnabled();
  
  public abstract void setIsAutoLoggingEnabled(boolean value);
  
  /**
   * Plain int; the implementation unboxes it from an Integer leaf that starts at 5000, and the
   * unit is not stated here.
   */
  public abstract int getAutoLoggingInterval();
  
  public abstract void setAutoLoggingInterval(int value);
}
