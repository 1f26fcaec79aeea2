/*
 * Provides the current focus quality and its maximum, plus an event delegate that carries new
 * readings as FocusMetricsEventArgs.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;

public interface IFocusMetricsSource {
	
	double getCurrentFocusQuality();
	
	double getCurrentFocusQualityMax();
	
	EventHandlerTDelegate<FocusMetricsEventArgs> NewFocusMetrics();
}
