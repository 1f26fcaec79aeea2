package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * A service that logs the current readings of an OPM when requested.
 */
public interface IReadingsLogger
{
	/**
	 * The base file name of the current logging file.
	 */
	String getLogFileBaseName();

	/**
	 * Sets the base name returned by getLogFileBaseName.
	 */
	void setLogFileBaseName(String logFileBaseName);

	/**
	 * Whether or not automatic logging at intervals is enabled.
	 */
	boolean getIsAutoLoggingEnabled();
	/**
	 * Turning auto logging on is separate from running it. Starting and stopping go through the
	 * start and stop commands, and getIsAutoLoggingRunning reports the running state.
	 */
	ICATCommandT<Boolean> getSetIsAutoLoggingEnabled();

	/**
	 * Sets the automatic logging interval.
	 */
	void setAutoLoggingInterval(int interval);

	/**
	 * Whether or not automatic logging is active.
	 */
	boolean getIsAutoLoggingRunning();

	/**
	 * The current automatic logging interval.
	 */
	int getAutoLoggingInterval();

	/**
	 * The notes text for the current log.
	 */
	String getCurrentLogNotes();
	/**
	 * Replaces the notes returned by getCurrentLogNotes.
	 */
	void setCurrentLogNotes(String currentLogNotes);

	/**
	 * Logs the current reading.
	 */
	ICATCommand getLogCurrentReading();

	/**
	 * Starts the automatic logging of readings.
	 */
	ICATCommand getStartAutoLogging();
	
	/**
	 * Stops the automatic logging of readings.
	 */
	ICATCommand getStopAutoLogging();
	
	/**
	 * An event that occurs when the readings are logged.
	 */
	IEventHandlerTEvent<ReadingsLoggedEventArgs> ReadingsLogged();

	/**
	 * Gets the device manager.
	 */
	IOPMDeviceManager getDeviceManager();
}
