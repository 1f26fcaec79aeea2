/*
 * OPM types with lookups from a numeric code or a name.
 */
package com.daldevex.fit.smartclassfiber;

public enum OPMType
{
	NONE,
	STD,
	HIGHPOWER;

	/**
	 * Unmatched numbers fall back to NONE, so 7 yields NONE, while fromString returns null for
	 * unmatched text.
	 */
	public static OPMType fromInteger( int x )
	{
		OPMType result = NONE;
		switch( x )
		{
		case 0:
			result = NONE;
			break;
		case 1:
			result = STD;
			break;
		case 2:
			result = HIGHPOWER;
			break;
		}
		return result;
	}
	
	/**
	 * Case-insensitive match on the constant names; a null str throws NullPointerException.
	 */
	public static OPMType fromString(String str)
    {
    	OPMType result = null;
    	if(str.equalsIgnoreCase("NONE"))
    	{
    		result = NONE;
    	}
    	else if(str.equalsIgnoreCase("STD"))
    	{
    		result = STD;
    	}
    	else if(str.equalsIgnoreCase("HIGHPOWER"))
    	{
    		result = HIGHPOWER;
    	}
    	
    	return result;
    }
}
