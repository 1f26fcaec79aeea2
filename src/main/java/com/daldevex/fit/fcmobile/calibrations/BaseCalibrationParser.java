/*
 * Base for calibration parsers: it keeps the file path given at construction and opens a fresh
 * read stream on it on demand, turning checked I/O failures into unchecked RuntimeExceptions. The
 * string constants are package-visible key names for subclasses to share.
 */
package com.daldevex.fit.fcmobile.calibrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseCalibrationParser implements ICalibrationParser
{
    final File _calibrationFilePath;

    final static String CALIBRATION_FILENAME = "/JDSU/FiberChekMOBILE/Calibrations/Digital FBP Model 2000/Simplex Long Reach (-L) Tips";
    final static String IS_ACTIVE = "IsActive";
    final static String SORT_INDEX = "SortIndex";
    final static String MICROSCOPE_NAME = "MicroscopeName";
    final static String HIGH_MAG_EXPOSURE_LIVE = "HighMagExposureLive";
    final static String HIGH_MAG_EXPOSURE_STILL = "HighMagExposureStill";
    final static String LOW_MAG_EXPOSURE_LIVE = "LowMagExposureLive";
    final static String LOW_MAG_EXPOSURE_STILL = "LowMagExposureStill";
    final static String MICRONS_PER_PIXEL = "MicronsPerPixel";
    final static String CALIBRATION = "Calibration";
    final static String METADATA = "Metadata";
    final static String FIBER_TYPE = "FiberType";

    protected BaseCalibrationParser(String calibrationFilePath)
    {
        try
        {
             // A null path makes File throw, and that exception is rethrown wrapped in a
             // RuntimeException.
             _calibrationFilePath = new File(calibrationFilePath);
        }
        catch (Exception ex)
        {
                throw new RuntimeException(ex);
        }
    }

    protected InputStream getInputStream()
    {
        try
        {
            // Each call opens a new stream, which the caller must close; a missing file surfaces
            // as a RuntimeException wrapping FileNotFoundException.
            return new FileInputStream(_calibrationFilePath);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

    }
}
