/*
 * Yields true only when the first of exactly two values is Boolean true and the second is not;
 * Boolean.TRUE.equals lets nulls and non-Booleans count as not true.
 */
package com.daldevex.fit.applications.binding.converters;

import android.util.Log;

import com.daldevex.fit.applications.binding.IMultiConverter;

public class TrueFalseToTrueConverter implements IMultiConverter
{
	public TrueFalseToTrueConverter()
	{
	}
	
	@Override
	public Object Convert(Object[] values)
	{
		// Any other count logs a warning and gives false.
		if (values.length != 2)
		{
			Log.w("TrueFalseToTrueConverter", "Wrong number of arguments! Expected 2, received " + values.length);
			return false;
		}
		
		if (Boolean.TRUE.equals(values[0]) && !Boolean.TRUE.equals(values[1]))
			return true;

		return false;
	}

}
