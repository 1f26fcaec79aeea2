package com.daldevex.fit.fcmobile.profiles;

/**
 * Type of unit used when specifying numbers
 */
public enum UnitType {
    /**
     * A number of a unit of measure.
     */
    Absolute,
    /**
     * A percentage number.
     */
    Percentage

}
