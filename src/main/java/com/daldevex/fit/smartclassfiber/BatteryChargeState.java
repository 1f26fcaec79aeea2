package com.daldevex.fit.smartclassfiber;

/**
 * Charge state reported by BATTERY CHARGESTATE. The device text comes with "/" removed, so "N/A"
 * gives NA.
 */
public enum BatteryChargeState
{
    NA,

    Charging,

    Discharging,

    Complete;

    public static BatteryChargeState fromString(String text) {
        // Matches the constant name ignoring case; unknown text gives null.
        for (BatteryChargeState value : values()) {
            if (value.name().equalsIgnoreCase(text))
                return value;
        }
        return null;
    }
}
