/*
 * One-way converter from a Boolean to one of two colors that are parsed once in the constructor; a
 * null value picks the false color, and ConvertBack returns null.
 */
package com.daldevex.fit.applications.binding.converters;

import android.graphics.Color;

import com.daldevex.fit.applications.binding.IConverter;

public class OneWayBooleanToColorConverter implements IConverter
{
	private int _trueColor;
	private int _falseColor;

	/**
	 * Color.parseColor throws IllegalArgumentException on a color string it cannot parse, so bad
	 * input fails here at construction rather than during conversion.
	 */
	public OneWayBooleanToColorConverter(String hexColorWhenTrue, String hexColorWhenFalse)
	{
		_trueColor = Color.parseColor(hexColorWhenTrue);
		_falseColor = Color.parseColor(hexColorWhenFalse);
	}
	
	@Override
	public Object Convert(Object value)
	{
		return (value != null && (Boolean)value) ? _trueColor : _falseColor;
	}

	@Override
	public Object ConvertBack(Object value)
	{
		return null;
	}

} // end public class OneWayBooleanToColorConverter implements IConverter
