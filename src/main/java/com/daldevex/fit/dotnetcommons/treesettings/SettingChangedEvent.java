package com.daldevex.fit.dotnetcommons.treesettings;

import com.daldevex.fit.dotnet.Delegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;

public class SettingChangedEvent
        extends Delegate<ISettingChangedEventHandler>
        implements ISettingChangedEvent, ISettingChangedEventHandler
{
    /**
     * Invokes this handler.<br/>
     *
     * @param sender A reference to the MessageSource.
     * @param pathToSetting The path to the setting that changed.
     *
     */
    @Override
    public void Invoke(ITreeSettingsNode sender, String pathToSetting)
    {
        // A throwing handler is caught so that it cannot escape into the setter that raised the
        // change. It goes to _exceptionHandler when one is set and is printed otherwise.
        try
        {
            baseInvoke(sender, pathToSetting);
        }
        catch (Exception ex)
        {
            if (_exceptionHandler != null)
            {
                _exceptionHandler.Invoke(new ExceptionEventArgs(ex, this));
            }
            else
                ex.printStackTrace();
        }
    }
}
