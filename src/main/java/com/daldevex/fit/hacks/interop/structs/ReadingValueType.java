/*
 * Classifies the state of a power reading. toString maps each state to the text shown on screen.
 */
package com.daldevex.fit.hacks.interop.structs;

public enum ReadingValueType {

    /**
     * Unknown reading.
     */
    Unknown,
    /**
     * Valid reading.
     */
    Valid,
    /**
     * High reading.
     */
    High,
    /**
     * Low reading.
     */
    Low,
    /**
     * Invalid reading.
     */
    Invalid;

    @Override
    public String toString() {
        switch (this) {
            case Valid:
                return "Valid";
            case High:
                return "High";
            case Low:
                return "Low";
            case Invalid:
                // Invalid displays as dashes, not its name.
                return "----";
            default:
                // Reached only by Unknown.
                return "Unknown";
        }
    }

}
