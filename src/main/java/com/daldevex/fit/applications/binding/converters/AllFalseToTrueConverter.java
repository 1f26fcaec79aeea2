/*
 * Multi-value converter that returns true unless some value is true; nulls count as false, and an
 * empty array gives true.
 */
package com.daldevex.fit.applications.binding.converters;

import com.daldevex.fit.applications.binding.IMultiConverter;

public class AllFalseToTrueConverter implements IMultiConverter
{
	@Override
	public Object Convert(Object[] values)
	{
		for(Object value : values)
		{
			//if true, return false
			if (value != null && (Boolean)value)
				return false;
		}
		
		return true;
	}
}
