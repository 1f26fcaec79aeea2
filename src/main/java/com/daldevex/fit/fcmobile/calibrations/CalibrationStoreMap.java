/*
 * Hands out the calibration store for a microscope. A microscope that is itself a store is
 * returned as is. Otherwise a disk-backed CalibrationStore is created once per microscope full
 * name and cached, and SCF microscopes get it wrapped in a DolphinCalibrationStore together with
 * the microscope's device host.
 */
package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;

import java.util.HashMap;

public class CalibrationStoreMap implements ICalibrationStoreMap
{
    private ILoggerFactory _loggerFactory;
    private HashMap<String, CalibrationStore> _calibrationMap;

    public CalibrationStoreMap(ILoggerFactory loggerFactory)
    {
        _loggerFactory = loggerFactory;
        _calibrationMap = new HashMap<>();
    }

    @Override
    public ICalibrationStore GetStore(IMicroscope microscope)
    {
        ICalibrationStore store;
        if (microscope instanceof ICalibrationStore)
        {
            store = (ICalibrationStore)microscope;
        }
        else
        {
            String microscopeFullName = microscope.getFullName();
            CalibrationStore calibrationStore = _calibrationMap.get(microscopeFullName);
            if (calibrationStore == null)
            {
                final String CAL_DIR = "/JDSU/FiberChekMOBILE/Calibrations/";
                // E.g. the full name "X" maps to Folders.Downloads +
                // "/JDSU/FiberChekMOBILE/Calibrations/X".
                String microscopeCalsDir = Folders.Downloads  + CAL_DIR  + microscopeFullName;
                calibrationStore = new CalibrationStore(microscopeCalsDir);
                // The directory is read right away, so the store's cached list is filled before
                // first use.
                calibrationStore.GetCalibrations();

                if (calibrationStore != null)
                {
                    _calibrationMap.put(microscopeFullName, calibrationStore);
                }

            }

            if (microscope instanceof SCFMicroscope)
            {
                SCFMicroscope scfMicroscope = (SCFMicroscope)microscope;
                DolphinDeviceHost deviceHost = scfMicroscope.getDeviceHost();
                // A new wrapper is built on every call, and each one loads its own merged map on
                // its first GetCalibrations call, while the disk store beneath it is shared.
                store = new DolphinCalibrationStore(deviceHost, calibrationStore, _loggerFactory);
            }
            else
            {
                store = calibrationStore;
            }
        }
        return  store;

    }
}
