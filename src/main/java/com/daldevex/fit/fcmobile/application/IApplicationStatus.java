package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;

/**
 * Exposes the application's busy state and status text. Since these are on
 * the interface, any class holding it can change those values.
 */
public interface IApplicationStatus extends INotifyPropertyChanged
{
	/**
	 * Calls nest: pair each push with exactly one pop.
	 */
	void pushIsBusy();
	
	void popIsBusy();
	
	void clearStatus();
	
	void setStatus(String status);
	
	String getStatus();
	
	/**
	 * Clears the status and drops every outstanding push in one call.
	 */
	void ResetBusy();

	boolean getIsBusy();
	

}
