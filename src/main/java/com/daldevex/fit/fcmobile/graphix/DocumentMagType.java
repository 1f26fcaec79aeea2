/*
 * Magnification kinds for a document, including a high scratch view and an undefined value.
 */
package com.daldevex.fit.fcmobile.graphix;

public enum DocumentMagType 
{
	Low,
	High,
	HighScratchView,
	Undefined;

}
