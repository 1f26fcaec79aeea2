/*
 * Classifies a reading's state. toString gives the display text: High and Low come from localized
 * string resources, Invalid shows as "----", and Unknown shows as "Unknown".
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

import java.io.Serializable;

public enum ReadingValueType implements Serializable{
	Unknown,
	Valid,
	High,
	Low,
	Invalid,
	;
	public String toString()
	{
		String str = "";
		
		switch (this)
		{
			case Valid:
				str = "Valid";
				break;
			case High:
				str = RStringResolver.getLocalized(R.string.HIGH);
				break;
			case Low:
				str = RStringResolver.getLocalized(R.string.LOW);
				break;
			case Invalid:
				str = "----";
				break;
			case Unknown:
			default:
				str = "Unknown";
				break;
		}
		return str;
	}
}
