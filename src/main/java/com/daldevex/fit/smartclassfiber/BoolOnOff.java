package com.daldevex.fit.smartclassfiber;

/**
 * The ON/OFF words of the SmartFiber protocol; toString gives the word sent.
 */
public enum BoolOnOff
{
    ON,

    OFF;

    public static BoolOnOff fromString(String text) {
        // Case-insensitive; unknown text gives null.
        if (text.equalsIgnoreCase("ON"))
            return ON;
        else if (text.equalsIgnoreCase("OFF"))
            return OFF;
        return null;
    }
}
