/*
 * Declares user-selection preferences: preferred inspected magnification, scratch-view and overlay
 * visibility, and the preferred profile and calibration, which are kept for each device.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;

public abstract interface ISelections
  extends INotifyPropertyChanged, INotifySettingChanged, ITreeSettingsNode
{
  public abstract MagnificationType getPreferredInspectedMag();
  
  public abstract void setPreferredInspectedMag(MagnificationType value);
  
  public abstract boolean getShowScratchView();
  
  public abstract void setShowScratchView(Boolean value);
  
  public abstract boolean getShowOverlays();
  
  public abstract void setShowOverlays(Boolean value);
  
  /**
   * Fully qualified because this package declares its own IMicroscope settings node; this one is
   * the device type from the microscopes package, used here as the key for its stored preference.
   */
  public abstract String getPreferredProfile(com.daldevex.fit.fcmobile.microscopes.IMicroscope microscope);
  
  public abstract void setPreferredProfile(com.daldevex.fit.fcmobile.microscopes.IMicroscope microscope, String value);
  
  public abstract String getPreferredCalibration(com.daldevex.fit.fcmobile.microscopes.IMicroscope microscope);
  
  public abstract void setPreferredCalibration(com.daldevex.fit.fcmobile.microscopes.IMicroscope microscope, String value);
}
