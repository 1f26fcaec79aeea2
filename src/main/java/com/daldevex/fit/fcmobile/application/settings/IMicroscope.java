/*
 * Declares the settings contract for a microscope: a settings-tree node that raises setting-change
 * and property-change notifications. It exposes nested auto-focus and P5000i child nodes, plus
 * capture-button and auto-center values.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public abstract interface IMicroscope
  extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
  /**
   * Read-only, because the auto-focus group is a child node whose own values are changed through
   * it.
   */
  public abstract IAutoFocus getAutoFocus();
  
  public abstract ButtonBehavior getCaptureButtonBehavior();
  
  public abstract void setCaptureButtonBehavior(ButtonBehavior value);
  
  public abstract boolean getIsAutoCenterOn();
  
  public abstract void setIsAutoCenterOn(boolean value);
  
  public abstract IP5000i getP5000i();
}
