/*
 * Two live-video parameter sets, with lookups from a numeric code or a name.
 */
package com.daldevex.fit.smartclassfiber;

public enum LiveVideoParameters
{
    STD,
    
    LARGE;
    
    /**
     * Maps 0 to STD and 1 to LARGE; any other value, for example 2, returns null.
     */
    public static LiveVideoParameters fromInteger(int x) 
    {
    	LiveVideoParameters result = null;
        switch(x) 
        {
        case 0:
        	result = STD;
        	break;
        case 1:
        	result = LARGE;
        	break;
       }
        
       return result;
    }
    
    /**
     * Matching ignores case, so "large" gives LARGE; unknown text gives null, and a null str
     * throws NullPointerException.
     */
    public static LiveVideoParameters fromString(String str)
    {
    	LiveVideoParameters result = null;
    	if(str.equalsIgnoreCase("STD"))
    	{
    		result = STD;
    	}
    	else if(str.equalsIgnoreCase("LARGE"))
    	{
    		result = LARGE;
    	}
    	
    	return result;
    }
    
};
