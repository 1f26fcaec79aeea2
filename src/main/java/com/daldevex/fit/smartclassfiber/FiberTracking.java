/*
 * Three-state tracking mode with conversions from an integer code or from text.
 */
package com.daldevex.fit.smartclassfiber;

public enum FiberTracking
{
    LIVE, 

    CAPTURE,

    OFF;
	
	/**
	 * Codes 0, 1 and 2 map to LIVE, CAPTURE and OFF in declaration order; any other value also
	 * yields OFF.
	 */
	public static FiberTracking fromInteger(int x) {
	    switch(x) {
	    case 0:
	      return LIVE;
	    case 1:
	      return CAPTURE;
	    case 2:
	      return OFF;
	    }
	    return OFF;
	  }
	
	/**
	 * Matches the constant names ignoring case, so "capture" gives CAPTURE; unmatched text returns
	 * null.
	 */
	public static FiberTracking fromString(String text) {
        if (text.equalsIgnoreCase("LIVE"))
            return LIVE;
        else if (text.equalsIgnoreCase("CAPTURE"))
            return CAPTURE;
        else if (text.equalsIgnoreCase("OFF"))
            return OFF;
        return null;
    }
}
