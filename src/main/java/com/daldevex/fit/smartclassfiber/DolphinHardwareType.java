package com.daldevex.fit.smartclassfiber;

/**
 * Microscope families a DolphinDeviceHost can drive, decided from the model the device reports.
 * Hosts left Unknown are dropped by the host discovery.
 */
public enum DolphinHardwareType
{
    /// <summary>
    /// Model not recognised
    /// </summary>
    Unknown,
    /// <summary>
    /// OLP-87P (model "delphin")
    /// </summary>
    Boto,
    /// <summary>
    /// P5000i, model "Bufeo"
    /// </summary>
    Bufeo,
    /// <summary>
    /// P5000i, model "P5000i"
    /// </summary>
    Dolphin,
    /// <summary>
    /// FiberChek
    /// </summary>
    FiberChek,
};
