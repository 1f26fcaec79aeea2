/*
 * Adds low and high threshold values to a focus metrics source.
 */
package com.daldevex.fit.fcmobile.application;

public interface IFocusMetricsSourceEx extends IFocusMetricsSource {
	
	double getLowThreshold();
	
	double getHighThreshold();
}
