/*
 * Names the auto-off delay choices and maps each one to an integer code from 0 to 4 and a text
 * label such as "5MIN"; any unknown code or label falls back to Never.
 */
package com.daldevex.fit.smartclassfiber;

import java.util.Locale;

public enum AutoOffTime
{
	Never(0),
	OneMin(1),
	FiveMin(2),
	TenMin(3),
	ThirtyMin(4);

	private int value;

	private AutoOffTime(int value)
	{
		this.value = value;
	}


    public int toInteger()
	{
		return value;
	}

	
	public static AutoOffTime fromInteger(int val)
	{
		switch (val)
		{
			case 0: return Never;
			case 1: return OneMin;
			case 2: return FiveMin;
			case 3: return TenMin;
			case 4: return ThirtyMin;

		default:
			return Never;
		}
	}

	public String toString() 
	{
		switch (value)
		{
			case 0: return "NEVER";
			case 1: return "1MIN";
			case 2: return "5MIN";
			case 3: return "10MIN";
			case 4: return "30MIN";
		default:
			return "NEVER";
		}
	}

	public static AutoOffTime fromString(String mintueString)
	{
		// Upper-cases in the US locale before matching, so "5min" gives FiveMin; a null argument
		// throws.
		switch (mintueString.toUpperCase(Locale.US))
		{
			case "NEVER": return Never;
			case "1MIN": return OneMin;
			case "5MIN": return FiveMin;
			case "10MIN": return TenMin;
			case "30MIN": return ThirtyMin;
		default:
			return Never;
		}
	}
}
