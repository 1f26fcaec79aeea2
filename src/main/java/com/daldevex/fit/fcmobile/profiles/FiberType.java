/*
 * Enumerates the supported fiber types, each carrying a user-facing name, and parses a type from
 * loosely formatted text.
 */
package com.daldevex.fit.fcmobile.profiles;

/**
 * Various supported fiber types
 */
public enum FiberType {
    Simplex("Simplex"),
    Ribbon("Ribbon"),
    Jewel("Jewel"),
    BallLens("Ball Lens"),
    Custom("Custom"),
    E2000("E2000"),
    FlatLens("Flat Lens"),
    SFP("SFP");

    /**
     * Display text, which may contain spaces, e.g. "Ball Lens", unlike the constant name.
     */
    private String _displayName;

    private FiberType(String displayName)
    {
        _displayName = displayName;
    }

    /**
     * User-friendly name for the fiber type
     */
    public String getDisplayName()
    {
        return _displayName;
    }

    /**
     * Constructs a fiber type enumeration from a string
     * @param fiberType String name of the fiber type
     * @return FiberType
     */
    public static FiberType getFiberType(String fiberType) {
        if (fiberType != null) {
            // Case and spaces are dropped before matching, so "ball lens", "Ball Lens" and
            // "BALLLENS" all reach the BALLLENS branch and return BallLens.
            fiberType = fiberType.toUpperCase().replace(" ", "");

            if ("SIMPLEX".equals(fiberType)) {
                return FiberType.Simplex;
            } else if ("RIBBON".equals(fiberType)) {
                return FiberType.Ribbon;
            } else if ("JEWEL".equals(fiberType)) {
                return FiberType.Jewel;
            } else if ("BALLLENS".equals(fiberType)) {
                return FiberType.BallLens;
            } else if ("CUSTOM".equals(fiberType)) {
                return FiberType.Custom;
            } else if ("E2000".equals(fiberType)) {
                return FiberType.E2000;
            } else if ("FLATLENS".equals(fiberType)) {
                return FiberType.FlatLens;
            } else if ("SFP".equals(fiberType)) {
                return FiberType.SFP;
            }
        }
        // Null and unrecognized text both fall back to Simplex rather than failing, so a caller
        // cannot tell a bad name from a real Simplex.
        return FiberType.Simplex;
    }
}
