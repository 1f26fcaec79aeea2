/*
 * Public string constants for a test-started token and for the completion of calibration save and
 * load, wavelength load and save, profile-map load and import-file operations.
 */
package com.daldevex.fit.smartclassfiber;

public class EchoCommands
{
    public static final String TestStarted="TEST_STARTED";
    public static final String EchoSaveCalComplete = "CALIBRATION_SAVE_COMPLETE";   
    public static final String EchoLoadCalsComplete = "CALIBRATIONS_LOAD_COMPLETE";
    public static final String EchoLoadWaveComplete = "WAVLENGTH_LOAD_COMPLETE";
    public static final String EchoSaveWaveComplete = "WAVLENGTH_SAVE_COMPLETE";
    public static final String EchoLoadProfileMapComplete = "PROFILE_MAP_LOAD_COMPLETE";
    public static final String EchoLoadImportFileComplete = "IMPORT_FILE_COMPLETE";
}
