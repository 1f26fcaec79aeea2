/*
 * Carries one auto-focus notification: the kind of event and its result code. Both are set in the
 * constructor and have only getters, so an instance does not change after it is built.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.smartclassfiber.AutoFocusResultCode;

public class AutoFocusEventArgs extends EventArgs
{
	private AutoFocusEventType _eventType;
	
	public AutoFocusEventType getEventType()
	{
		return _eventType;
	}
	
	private AutoFocusResultCode _resultCode;

	public AutoFocusResultCode getResultCode()
	{
		return _resultCode;
	}
	
	public AutoFocusEventArgs(AutoFocusEventType eventType, AutoFocusResultCode resultCode)
	{
		_eventType = eventType;
		_resultCode = resultCode;
	}
}
