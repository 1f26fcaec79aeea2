/*
 * Converts USB speeds from integer codes 0 to 2 and from case-insensitive short names.
 */
package com.daldevex.fit.smartclassfiber;

//
//    USB Speeds
public enum UsbSpeed {
    FullSpeed,
        HighSpeed,
        Unknown;

    public static UsbSpeed fromInteger(int x) {
        switch (x) {
            case 0:
                return FullSpeed;
            case 1:
                return HighSpeed;
            case 2:
                return Unknown;
        }
        return null;
    }

    public static UsbSpeed fromString(String s) {
        // Accepts the abbreviations FS and HS rather than the constant names, so
        // fromString("FullSpeed") returns null, as does any unknown string.
        if (s.equalsIgnoreCase("FS")) {
            return FullSpeed;
        } else if (s.equalsIgnoreCase("HS")) {
            return HighSpeed;
        } else if (s.equalsIgnoreCase("UNKNOWN")) {
            return Unknown;
        }
        return null;
    }
}
