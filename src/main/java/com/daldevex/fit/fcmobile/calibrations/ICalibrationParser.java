/*
 * Contract for any type that yields one Calibration from a single parse call.
 */
package com.daldevex.fit.fcmobile.calibrations;

public interface ICalibrationParser {
	
	Calibration parse();

}
