/*
 * Binding converter between MagnificationType and Boolean. High maps to true, and anything else,
 * including null or a value of another type, maps to false. Converting back turns true into High
 * and false into Low.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;

public class MagnificationToBooleanConverter implements IConverter
{
	@Override
	public Object Convert(Object o)
	{
		if(o instanceof MagnificationType)
		{
			if((MagnificationType)o == MagnificationType.High)			
				return true;
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public Object ConvertBack(Object o)
	{
		if((Boolean)o)
			return MagnificationType.High;
		else
			return MagnificationType.Low;
	}

}
