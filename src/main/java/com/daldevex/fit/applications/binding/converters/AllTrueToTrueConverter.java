/*
 * Returns true only when every value is a true Boolean; any null gives false, and an empty array
 * gives true.
 */
package com.daldevex.fit.applications.binding.converters;

import com.daldevex.fit.applications.binding.IMultiConverter;

public class AllTrueToTrueConverter implements IMultiConverter
{
	@Override
	public Object Convert(Object[] values)
	{
		for(Object value : values)
		{
			//if null or false, return false
			if (value == null || !(Boolean)value)
				return false;
		}
		
		return true;
	}
}
