/*
 * Lists the three video states: off, standby and on.
 */
package com.daldevex.fit.fcmobile.microscopes;

public enum VideoState
{
	Off,
	Standby,
	On;
}
