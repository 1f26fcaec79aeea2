/*
 * Event arguments carrying a focus quality reading and its maximum, set in the constructor. Both
 * fields are also public and can be written directly.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.EventArgs;

public class FocusMetricsEventArgs extends EventArgs {
	public double _focusQuality;
	public double _focusQualityMax;

	public FocusMetricsEventArgs(double focusQuality, double focusQualityMax) {
		_focusQuality = focusQuality;
		_focusQualityMax = focusQualityMax;
	}
	
	public double getFocusQuality() {
		return _focusQuality;
	}
	
	public double getFocusQualityMax() {
		return _focusQualityMax;
	}
	
}
