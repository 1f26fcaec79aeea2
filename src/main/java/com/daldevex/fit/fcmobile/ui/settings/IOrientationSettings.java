/*
 * Orientation branch of the settings tree. It holds a preferred screen orientation, a flag for
 * following the system setting, and a flag saying whether the orientation is locked.
 */
package com.daldevex.fit.fcmobile.ui.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface IOrientationSettings extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged {
    public ScreenOrientation getPreferredOrientation();
    public boolean getUseSystemSetting();
    boolean getIsOrientationLocked();

    public void setPreferredOrientation(ScreenOrientation preferredOrientation);
    public void setUseSystemSetting(boolean useSystemSetting);
    void setIsOrientationLocked(boolean isOrientationLocked);
}
