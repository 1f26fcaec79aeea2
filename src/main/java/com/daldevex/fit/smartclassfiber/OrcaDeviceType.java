package com.daldevex.fit.smartclassfiber;

/**
 * Types of devices supported in Orca.
 */
public enum OrcaDeviceType
{
    /// <summary>
    /// Represents an unknown device type
    /// </summary>
    Unknown,
    /// <summary>
    /// HD4i
    /// </summary>
    HD4i,
    /// <summary>
    /// HD4iP
    /// </summary>
    HD4iP,
    /// <summary>
    /// OLP-82
    /// </summary>
    OLP_82,
    /// <summary>
    /// OLP-82P
    /// </summary>
    OLP_82P,
   
};
