/*
 * Adds a post method to the uncaught-exception callback, so caught exceptions can go through the
 * same handler.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.ExceptionEventArgs;

public interface IExceptionHandler extends Thread.UncaughtExceptionHandler 
{
	void post(ExceptionEventArgs args);
}
