/*
 * Converts zoom levels from 0 or 1 and from case-insensitive LOW or HIGH; any other input returns
 * null, and a null string throws NullPointerException.
 */
package com.daldevex.fit.smartclassfiber;

/**
 * <summary>
 * Low or High zoom levels
 * </summary>
 */
public enum ZoomLevel {
    Low,
        High;

    public static ZoomLevel fromInteger(int x) {
        switch (x) {
            case 0:
                return Low;
            case 1:
                return High;
        }
        return null;
    }

    public static ZoomLevel fromString(String s) {
        if (s.equalsIgnoreCase("LOW")) {
            return Low;
        } else if (s.equalsIgnoreCase("HIGH")) {
            return High;
        }
        return null;
    }
}
