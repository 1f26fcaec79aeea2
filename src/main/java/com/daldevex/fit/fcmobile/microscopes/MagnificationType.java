/*
 * Two magnification levels. fromInteger maps 0 to Low and 1 to High; any other value gives null.
 */
package com.daldevex.fit.fcmobile.microscopes;

import java.io.Serializable;

public enum MagnificationType implements Serializable
{
	Low,
	High;
	
	public static MagnificationType fromInteger(int i)
	{
		return i == 0 ? Low : i == 1 ? High : null;
	}
}
