/*
 * Lists calibrations, commits created and updated sets in one call, and exposes a change-committed
 * event.
 */
package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.dotnet.IEventHandlerEvent;

public interface ICalibrationStore {
	
	Iterable<Calibration> GetCalibrations();

    void CommitChanges(Iterable<Calibration> createdCalibrations, Iterable<Calibration> updatedCalibrations);

    IEventHandlerEvent ChangesCommitted();

}
