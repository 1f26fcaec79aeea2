/*
 * Converts USB port application states from integer codes 0 to 2 and from case-insensitive names.
 */
package com.daldevex.fit.smartclassfiber;

//
//    USB Port Application States

/// <summary>
/// Media application states
/// </summary>
public enum USBAppState {
    OPM,
        PCM,
        NONE;

    public static USBAppState fromInteger(int x) {
        switch (x) {
            case 0:
                return OPM;
            case 1:
                return PCM;
            case 2:
                return NONE;
        }
        // Unknown integers yield NONE, whereas an unknown string yields null and a null string
        // throws NullPointerException.
        return NONE;
    }

    public static USBAppState fromString(String s) {
        if (s.equalsIgnoreCase("OPM")) {
            return OPM;
        } else if (s.equalsIgnoreCase("PCM")) {
            return PCM;
        } else if (s.equalsIgnoreCase("NONE")) {
            return NONE;
        }
        return null;
    }
}
