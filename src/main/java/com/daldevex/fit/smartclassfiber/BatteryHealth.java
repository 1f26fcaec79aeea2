package com.daldevex.fit.smartclassfiber;

/**
 * Battery health reported by BATTERY HEALTH. The device text comes with "/" and "_" removed
 * ("N/A" gives NA, "NO_BATTERY_DETECTED" gives NoBatteryDetected).
 */
public enum BatteryHealth
{
    NA,

    Good,

    UnspecificFailure,

    NoBatteryDetected;

    public static BatteryHealth fromString(String text) {
        // Matches the constant name ignoring case; unknown text gives null.
        for (BatteryHealth value : values()) {
            if (value.name().equalsIgnoreCase(text))
                return value;
        }
        return null;
    }
}
