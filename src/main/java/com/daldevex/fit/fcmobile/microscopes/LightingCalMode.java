/*
 * Lists four lighting calibration modes, each pairing Low or High with Live or Still.
 */
package com.daldevex.fit.fcmobile.microscopes;

public enum LightingCalMode
{
	LowLive,
	LowStill,
	HighLive,
	HighStill
}
