package com.daldevex.fit.smartclassfiber;

/**
 * What the microscope's capture button does. The name is sent on the wire
 * (CAPTUREBUTTONMODE NOOP), so the constants are upper case.
 */
public enum CaptureButtonMode
{
    CAPTURE,

    NOOP;

    public static CaptureButtonMode fromString(String text) {
        // Case-insensitive; unknown text gives null.
        if (text.equalsIgnoreCase("CAPTURE"))
            return CAPTURE;
        else if (text.equalsIgnoreCase("NOOP"))
            return NOOP;
        return null;
    }
}
