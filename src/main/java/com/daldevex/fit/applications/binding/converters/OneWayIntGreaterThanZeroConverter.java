/*
 * One-way converter that yields true for a positive Integer; zero and negatives give false, a null
 * value fails on unboxing, and ConvertBack returns null.
 */
package com.daldevex.fit.applications.binding.converters;

import com.daldevex.fit.applications.binding.IConverter;

public class OneWayIntGreaterThanZeroConverter implements IConverter
{
	@Override
	public Object Convert(Object value)
	{
		return ((Integer)value > 0) ? Boolean.valueOf(true) : Boolean.valueOf(false);
	}

	@Override
	public Object ConvertBack(Object value)
	{
		return null;
	}
}
