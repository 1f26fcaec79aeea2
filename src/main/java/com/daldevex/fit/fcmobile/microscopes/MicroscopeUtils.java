package com.daldevex.fit.fcmobile.microscopes;

public final class MicroscopeUtils
{
    /**
     * Must match the number of MicroscopeType constants.
     */
    public final int NumMicTypes = 6; 
    // <summary>
    // Convert from the enum to the FC2 short name
    // </summary>
    public static String GetFC2ShortName(MicroscopeType scopeType)
    { 
        // Uses the enum's own name, not the static MicroscopeType.toString helper; both give the
        // same text.
        return scopeType.toString();
    } 

    public static boolean IsFVFamily(MicroscopeType scopeType)
    { 
        // True for every type except FBP and FBPi.
        return (scopeType == MicroscopeType.FV || scopeType == MicroscopeType.FV400XL || scopeType == MicroscopeType.FV200X ||
                scopeType == MicroscopeType.FV80X);
    } 

    // <summary>
    // Convert from the FC2 short name into the internal enum; unknown names map to FV
    // </summary>
    public static MicroscopeType GetEnumFromFC2ShortName(String shortName)
    {
        // Matching ignores case, and a null name throws NullPointerException. Every name produced
        // by GetFC2ShortName maps back to its own type.
        return (shortName.equalsIgnoreCase("FV")) ? MicroscopeType.FV :
               (shortName.equalsIgnoreCase("FBP")) ? MicroscopeType.FBP :
               (shortName.equalsIgnoreCase("FV400XL")) ? MicroscopeType.FV400XL :
               (shortName.equalsIgnoreCase("FV200X")) ? MicroscopeType.FV200X :
               (shortName.equalsIgnoreCase("FV80X")) ? MicroscopeType.FV80X :
               (shortName.equalsIgnoreCase("FBPi")) ? MicroscopeType.FBPi :
               MicroscopeType.FV;
    } 
}
