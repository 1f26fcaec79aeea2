package com.daldevex.fit.fcmobile.application.dataImport;

/// <summary>
/// Represents the current status of the data file conversion operation.
/// </summary>
public enum DataOperationStatus
{
    /// <summary>
    /// Import/Export not started.
    /// </summary>
    NotStarted,
    /// <summary>
    /// Import/Export started.
    /// </summary>
    Started,
    /// <summary>
    /// Currently importing/exporting inspection/consolidated reports.
    /// </summary>
    Reports,
    /// <summary>
    /// Currently importing/exporting captured images.
    /// </summary>
    CapturedImages,
    /// <summary>
    /// Currently importing/exporting OPM readings.
    /// </summary>
    OPMReadings,    
    /// <summary>
    /// Importing/Exporting remaining data files.
    /// </summary>
    Progress,
    /// <summary>
    /// Import/Export canceled.
    /// </summary>
    Canceled,
    /// <summary>
    /// Import/Exporting suceeded with no errors.
    /// </summary>
    CompletedSuccessfully,
    /// <summary>
    /// Import/Exporting completed with errors occurring.
    /// </summary>
    CompletedWithErrors
}
