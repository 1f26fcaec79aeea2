package com.daldevex.fit.fcmobile.application.devices;

import com.daldevex.fit.applications.commands.ICATCommand;

/**
 * Model for importing data from a device: per-type flags and counts, a total, the
 * delete-after-import option and the import and delete commands. Counters are updated through
 * Refresh. DeviceImportSetup reports false and zero for every per-type value and reads AllCount
 * from its own property.
 */
public interface IImportModel
{
    /// <summary>
    /// Refresh Data Counters.
    /// </summary>
    void Refresh();
    
    /// <summary>
    /// Gets the flag indicating if there are inspection reports on the device.
    /// </summary>
    boolean getHasInspectionReports();

    /// <summary>
    /// Gets the flag indicating if there are consolidated reports on the device.
    /// </summary>
    boolean getHasConsolidatedReports();

    /// <summary>
    /// Gets the flag indicating if there are captured images on the device.
    /// </summary>
    boolean getHasCapturedImages();

    /// <summary>
    /// Gets the flag indicating if there are OPM measurements on the device.
    /// </summary>
    boolean getHasOPMMeasurements();

    /// <summary>
    /// Gets the number of inspection reports on the device.
    /// </summary>
    int getInspectionReportsCount();

    /// <summary>
    /// Gets the number of consolidated reports on the device.
    /// </summary>
    int getConsolidatedReportsCount();

    /// <summary>
    /// Gets the number of captured images on the device.
    /// </summary>
    int getCapturedImagesCount();

    /// <summary>
    /// Gets the number of OPM measurements on the device.
    /// </summary>
    int getOPMMeasurementCount();

    /// <summary>
    /// Gets the number of inspection reports which are new on the device.
    /// </summary>
    int getNewInspectionReportsCount();

    /// <summary>
    /// Gets the number of consolidated reports which are new on the device.
    /// </summary>
    int getNewConsolidatedReportsCount();

    /// <summary>
    /// Gets the number of captured images which are new on the device.
    /// </summary>
    int getNewCapturedImagesCount();

    /// <summary>
    /// Gets the number of OPM measurements which are new on the device.
    /// </summary>
    int getNewOPMMeasurementCount();

    /// <summary>
    /// Gets the number of measurement data on the device.
    /// </summary>
    int getAllCount();

    /// <summary>
    /// Gets or sets the flag to delete the measurement data on the device after import has completed.
    /// </summary>
    boolean getDeleteAllDataAfterImport();
    void setDeleteAllDataAfterImport(boolean value);

    /// <summary>
    /// Gets the command to import all data from the device.
    /// </summary>
    ICATCommand getImportAll();

    /// <summary>
    /// Gets the command to erase all data from the device.
    /// </summary>
    ICATCommand getDeleteAll();
}
