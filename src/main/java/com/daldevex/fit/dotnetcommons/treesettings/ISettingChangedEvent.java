/*
 * Event whose subscribers are ISettingChangedEventHandler instances.
 */
package com.daldevex.fit.dotnetcommons.treesettings;

import com.daldevex.fit.dotnet.IEvent;

public interface ISettingChangedEvent extends IEvent<ISettingChangedEventHandler>
{
}
