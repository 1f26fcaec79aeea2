/*
 * Two-way converter that negates a Boolean in both directions; null is treated as false, so it
 * maps to true either way.
 */
package com.daldevex.fit.applications.binding.converters;

import com.daldevex.fit.applications.binding.IConverter;

public class InverseBooleanConverter implements IConverter
{
	@Override
	public Object Convert(Object value)
	{
		if (value == null)
			return true;
		
		return !(Boolean)value;
	}

	@Override
	public Object ConvertBack(Object value)
	{
		if (value == null)
			return true;
		
		return !(Boolean)value;
	}
}
