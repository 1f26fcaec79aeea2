/*
 * Lists the supported microscope models and converts them to and from integer codes and short name
 * strings. fromInteger and toString each cover all six constants; fromInteger returns null and
 * toString returns an empty string for anything else. MicroscopeUtils adds conversions from short
 * names to these constants.
 */
package com.daldevex.fit.fcmobile.microscopes;

import java.io.Serializable;

public enum MicroscopeType implements Serializable {

    /* NOTE: When adding items to this list, be sure to also update fromInteger(), toString()
        and MicroscopeUtils.GetEnumFromFC2ShortName()
       --------- */

    FBP,
    FBPi,
    FV,
    FV400XL,
    FV200X,
    FV80X;

    /**
     * Codes follow declaration order, 0 for FBP through 5 for FV80X, so they match ordinal() only
     * while the order stays unchanged.
     */
    public static MicroscopeType fromInteger (int x) {

        switch(x) {

            case 0:
                return FBP;
            case 1:
                return FBPi;
            case 2:
                return FV;
            case 3:
                return FV400XL;
            case 4:
                return FV200X;
            case 5:
                return FV80X;
        }
        // Any code outside 0 to 5 yields null, which callers must handle.
        return null;
    }

    public static String toString(MicroscopeType type){
        // Each returned string equals the constant's name; a null type throws NullPointerException
        // from the switch.
        switch(type)
        {
            case FV:
                return "FV";
            case FBP:
                return "FBP";
            case FBPi:
                return "FBPi";
            case FV400XL:
                return "FV400XL";
            case FV200X:
                return "FV200X";
            case FV80X:
                return "FV80X";
        }
        return "";
    }


}
