/*
 * Fixes the generic handler interface to ButtonEventArgs for button listeners.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.IEventHandlerT;

public interface IButtonEventHandler extends IEventHandlerT<ButtonEventArgs>
{
}
