package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.util.Locale;

/// <summary>
/// Represents version information for the application.
/// </summary>
public class VersionInfo
{
    /// <summary>
    /// Revision number used with version.
    /// </summary>
    private final static int RevisionNumber = 1383;

	/// <summary>
    /// BuiltFromRepository flag.
    /// </summary>
    private final static boolean BuiltFromRepository = true;

    /// <summary>
    /// BuildDate used with version.
    /// </summary>
    private final static String BuildDate = "2018/07/16 11:59:59";
    
    /// <summary>
    /// Version string.
    /// </summary>
    public final static String Version = String.format(Locale.US, "%s%d.%s%s", "", RevisionNumber, (BuildDate.split(" ")[0]).replace('/', '.'), FCMobileApp.DEVELOPER_BUILD ? " DEBUG_BUILD" : "");

}
