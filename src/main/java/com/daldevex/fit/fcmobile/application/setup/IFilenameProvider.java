/*
 * Declares a single getter that supplies a file name to callers.
 */
package com.daldevex.fit.fcmobile.application.setup;

public interface IFilenameProvider
{
		String getFileName();
}
