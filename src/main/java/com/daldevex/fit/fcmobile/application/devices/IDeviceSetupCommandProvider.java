/*
 * Declares a single method that yields an iterable of setup commands.
 */
package com.daldevex.fit.fcmobile.application.devices;

import com.daldevex.fit.applications.commands.ICATCommand;

public interface IDeviceSetupCommandProvider
{
    Iterable<ICATCommand> GetSetupCommands();
}
