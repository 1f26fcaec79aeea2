/*
 * Overlay display modes, with lookups from a numeric code or from text.
 */
package com.daldevex.fit.smartclassfiber;

public enum OverlayMode 
{
	None,
	Rings,
	RingsAndTable;
	
	/**
	 * Codes 0, 1 and 2 map in declaration order; any other code returns null.
	 */
	public static OverlayMode fromInteger( int x )
	{
		OverlayMode result = null;
		switch(x) 
		{
		case 0:
			result = None;
	        break;
		case 1:
			result = Rings;
	        break;
		case 2:
			result = RingsAndTable;
	        break;
		}
		
		return result;
	}
	
	/**
	 * RingsAndTable is matched by the text "RINGS+TABLE", ignoring case; unmatched text returns
	 * null.
	 */
	public static OverlayMode fromString(String str)
    {
    	OverlayMode result = null;
    	if(str.equalsIgnoreCase("NONE"))
    	{
    		result = None;
    	}
    	else if(str.equalsIgnoreCase("RINGS"))
    	{
    		result = Rings;
    	}
    	else if(str.equalsIgnoreCase("RINGS+TABLE"))
    	{
    		result = RingsAndTable;
    	}
    	
    	return result;
    }
}
