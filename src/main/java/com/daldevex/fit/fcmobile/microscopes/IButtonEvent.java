/*
 * Fixes the generic event interface to ButtonEventArgs for button presses.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface IButtonEvent extends IEventHandlerTEvent<ButtonEventArgs>
{
}
