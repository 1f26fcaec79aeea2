/*
 * Coarse sync phase carried by SyncStatusEventArgs, with no conversion helpers.
 */
package com.daldevex.fit.stratasync;

public enum SyncStatus
{
    Initializing,
    Connecting,
    DownloadingFiles,
    UploadingFiles,
    SyncComplete,
    Error,
    Unknown
}
