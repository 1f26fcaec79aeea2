package com.daldevex.fit.dotnetcommons.treesettings;

import com.daldevex.fit.dotnet.IDelegate;

/**
 * pathToSetting is relative to sender, e.g. "General.Volume" at a grandparent.
 */
public interface ISettingChangedEventHandler extends IDelegate
{
    /**
     * Invokes this handler.<br/>
     *
     * @param sender A reference to the MessageSource.
     * @param pathToSetting The path to the setting that changed.
     *
     */
    void Invoke(ITreeSettingsNode sender, String pathToSetting);
}
