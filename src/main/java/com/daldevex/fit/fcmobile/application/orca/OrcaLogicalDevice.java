package com.daldevex.fit.fcmobile.application.orca;

/**
 * Selects which part of an Orca is addressed; NONE means not set.
 */
public enum OrcaLogicalDevice
{
    /// <summary>
    /// An invalid, unknown or not set device
    /// </summary>
    NONE,

    /// <summary>
    /// The OPM portion of the Orca device
    /// </summary>
    OPM,

    /// <summary>
    /// The PCM portion of the Orca device
    /// </summary>
    PCM;
}
