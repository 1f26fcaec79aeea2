package com.daldevex.fit.fcmobile.application;

/// <summary>
/// Resolution options for a name conflict.
/// </summary>
public enum NameConflictResolution
{
    /// <summary>
    /// Replace the conflicting name.
    /// </summary>
    Replace,
    /// <summary>
    /// Skip the conflicting name.
    /// </summary>
    Skip,
    /// <summary>
    /// Rename the conflicting name.
    /// </summary>
    Rename,
    /// <summary>
    /// Cancel all operations.
    /// </summary>
    CancelAll
}
