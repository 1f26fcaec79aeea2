/*
 * Root settings contract: a tree node that raises setting and property change events and exposes
 * the language and orientation branches.
 */
package com.daldevex.fit.fcmobile.ui.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface IFCMobileUISettings extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged {
    ILanguageSettings getLanguageSettings();
    IOrientationSettings getOrientationSettings();
}
