/*
 * Declares the sync settings node: tenant code, last-sync time, a success flag, the auto-sync
 * interval, UI visibility flags, proxy connection fields and the server to sync with.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public abstract interface IStrataSyncInfo
  extends IFCMobileSoftwareInfo, IDolphinFirmwareInfo, IBufeoFirmwareInfo, IOptionInfo, ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
  public abstract String getTenantCode();
  
  public abstract void setTenantCode(String value);
  
  /**
   * Held as a long, like the interval below; what the number means is left to implementations and
   * callers.
   */
  public abstract long getLastSync();
  
  public abstract void setLastSync(long value);
  
  public abstract boolean getHadSuccessfulSync();
  
  public abstract void setHadSuccessfulSync(boolean value);
  
  public abstract long getAutoSyncingInterval();
  
  public abstract void setAutoSyncingInterval(long value);
  
  public abstract boolean getIsAdvancedVisible();
  
  public abstract void setIsAdvancedVisible(boolean value);
  
  public abstract boolean getIsProxyLoginVisible();
  
  public abstract void setIsProxyLoginVisible(boolean value);
  
  public abstract String getProxyServer();
  
  public abstract void setProxyServer(String value);
  
  /**
   * The port is a String, not a number, so any parsing or range check falls to whoever reads it.
   */
  public abstract String getProxyPort();
  
  public abstract void setProxyPort(String value);
  
  public abstract String getProxyUsername();
  
  public abstract void setProxyUsername(String value);
  
  public abstract String getProxyPassword();
  
  public abstract void setProxyPassword(String value);
  
  public abstract String getProxyUrl();
  
  public abstract void setProxyUrl(String value);
  
  /**
   * Also a String, unlike the long LastSync, so the two times are not stored in the same form.
   */
  public abstract String getLatestFirmwareDeployTime();
  
  public abstract void setLatestFirmwareDeployTime(String value);
  
  public abstract String getStrataSyncServer();
  
  public abstract void setStrataSyncServer(String value);
}
