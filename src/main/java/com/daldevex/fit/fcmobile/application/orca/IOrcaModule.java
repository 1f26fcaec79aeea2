/*
 * Application-module contract for Orca support that adds no members of its own.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.fcmobile.application.IModule;

public interface IOrcaModule extends IModule
{
}
