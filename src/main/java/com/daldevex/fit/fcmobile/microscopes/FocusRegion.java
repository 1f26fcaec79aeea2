/*
 * Lists focus regions, each with a fixed integer from 0 to 4 that getRegionValue returns within
 * this package only.
 */
package com.daldevex.fit.fcmobile.microscopes;

public enum FocusRegion
{
    RED(0),
    YELLOW(1),
    GREEN(2),
    NONE(3),
    NULL(4);

    private final int _region;

    FocusRegion(int value)
    {
        _region = value;
    }

    int getRegionValue()
    {
        return _region;
    }
}
