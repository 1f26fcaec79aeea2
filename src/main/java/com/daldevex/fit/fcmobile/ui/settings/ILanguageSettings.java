/*
 * Language branch of the settings tree: a locale to use, plus a flag for following the system
 * locale instead.
 */
package com.daldevex.fit.fcmobile.ui.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

import java.util.Locale;

public interface ILanguageSettings extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged {
    public Locale getLocale();
    public boolean getUseSystemLocale();

    public void setLocale(Locale locale);
    public void setUseSystemLocale(boolean useSystemLocale);
}
