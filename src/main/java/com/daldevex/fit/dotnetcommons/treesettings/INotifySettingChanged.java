package com.daldevex.fit.dotnetcommons.treesettings;

/**
 * Implemented by nodes that report changed settings by their dot-separated path.
 */
public interface INotifySettingChanged
{
    /**
     * An event that fires when a setting changes.</br>
     * The setting that changed will be passed with the event.</br>
     * The {@link ISettingChangedEvent} is a {@link IDelegate} that expects {@link String}, pathToSetting.<br/>
     *
     * @return An event that fires when a setting changes.
     */
    ISettingChangedEvent SettingChanged();
}
