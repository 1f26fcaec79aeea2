/*
 * Tells whether lighting calibration covers one lighting value or all of them.
 */
package com.daldevex.fit.fcmobile.microscopes;

public enum LightingCalSupport
{
	SingleLightingValue,
	AllLightingValues
}
