/*
 * Returns the calibration store that belongs to a given microscope.
 */
package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.fcmobile.microscopes.IMicroscope;

public interface ICalibrationStoreMap {
	
	ICalibrationStore GetStore(IMicroscope microscope);

}
