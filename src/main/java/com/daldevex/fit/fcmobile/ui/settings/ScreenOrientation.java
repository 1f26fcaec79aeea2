package com.daldevex.fit.fcmobile.ui.settings;

public enum ScreenOrientation {
    /**
     * Screen is portrait (le: vertical) and is top down
     */
    Portrait(0),
    /**
     * Screen is landscape (le: horizontal) and is left side down
     */
    Landscape(1),
    /**
     * Screen is portrait (le: vertical) and bottom up
     */
    ReversePortrait(2),
    /**
     * Screen is landscape (le: horizontal) and right side down
     */
    ReverseLandscape(3),
    /**
     * Screen orientation will be automatically set based on screen position.
     */
    Auto(4);

    private int _value;

    private ScreenOrientation(int val) {
        this._value = val;
    }

    /**
     * Returns display text. "Reverse Portrait" and "Reverse Landscape" contain spaces, so valueOf
     * cannot parse them back.
     */
    @Override
    public String toString() {
        String s;

        switch(_value) {
            case 0:
                s = "Portrait";
                break;
            case 1:
                s = "Landscape";
                break;
            case 2:
                s = "Reverse Portrait";
                break;
            case 3:
                s = "Reverse Landscape";
                break;
            // Any value other than 0 to 3 reads as "Auto".
            default:
                s = "Auto";
                break;
        }

        return s;
    }

    /**
     * Returns the fixed code 0 to 4 given to the constant, not its ordinal.
     */
    public int getValue() {
        return _value;
    }
}
