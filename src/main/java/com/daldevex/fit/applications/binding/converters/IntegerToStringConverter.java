/*
 * Two-way converter between Integer and its decimal text; ConvertBack parses with Integer.valueOf,
 * so non-numeric text throws NumberFormatException.
 */
package com.daldevex.fit.applications.binding.converters;

import com.daldevex.fit.applications.binding.IConverter;

public class IntegerToStringConverter implements IConverter
{
	@Override
	public Object Convert(Object value)
	{
		return String.valueOf((Integer)value);
	}

	@Override
	public Object ConvertBack(Object value)
	{
		return Integer.valueOf((String)value);
	}
}
