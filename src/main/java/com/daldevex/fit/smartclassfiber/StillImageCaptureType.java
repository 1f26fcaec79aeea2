/*
 * Names three still image capture kinds and maps an integer code or a name onto them.
 */
package com.daldevex.fit.smartclassfiber;

public enum StillImageCaptureType
{

	LOW, HIGH, BOTH;
	public static StillImageCaptureType fromInteger(int x)
	{
		StillImageCaptureType result;
		// Codes 0, 1 and 2 follow declaration order, so ordinal() gives the code back; any other
		// value yields null.
		switch(x) {
		case 0:
			result = LOW;
			break;
		case 1:
			result = HIGH;
			break;
		case 2:
			result = BOTH;
			break;
		default:
			result = null;
		}
		return result;
	}
	
	public static StillImageCaptureType fromString(String kind)
	{
	    // Matching ignores case, so "high" gives HIGH; an unknown name gives null, and a null
	    // argument throws NullPointerException.
	    return kind.equalsIgnoreCase("LOW") ? LOW :
            kind.equalsIgnoreCase("HIGH") ? HIGH :
                kind.equalsIgnoreCase("BOTH") ? BOTH: 
                    null;
	}

}
