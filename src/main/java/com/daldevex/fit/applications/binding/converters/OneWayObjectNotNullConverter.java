/*
 * One-way converter that yields true for any non-null value and false for null; ConvertBack
 * returns null.
 */
package com.daldevex.fit.applications.binding.converters;

import com.daldevex.fit.applications.binding.IConverter;

public class OneWayObjectNotNullConverter implements IConverter
{
	@Override
	public Object Convert(Object value)
	{
		return (value != null) ? Boolean.valueOf(true) : Boolean.valueOf(false);
	}

	@Override
	public Object ConvertBack(Object value)
	{
		return null;
	}
}
