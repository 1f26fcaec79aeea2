/*
 * Binds the generic event delegate to button-press arguments under both button interfaces.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;

public class ButtonEvent extends EventHandlerTDelegate<ButtonEventArgs> implements IButtonEvent, IButtonEventHandler
{
}
