/*
 * Names the three kinds of auto-focus notification an event can report.
 */
package com.daldevex.fit.fcmobile.microscopes;

public enum AutoFocusEventType {

	AutoFocusStarted,
	AutoFocusFinished,
	ManualFocusStep
	
}
