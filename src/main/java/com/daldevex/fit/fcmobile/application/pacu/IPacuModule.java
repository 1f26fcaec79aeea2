/*
 * Module type for Pacu support that adds no members of its own.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.fcmobile.application.IModule;

public interface IPacuModule extends IModule
{
}
