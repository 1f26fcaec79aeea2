/*
 * Binding converter that passes a boxed Boolean through, treating null as false; converting back
 * always yields false.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import com.daldevex.fit.applications.binding.IConverter;

public class AutoCenterConverter implements IConverter {

	@Override
	public Object Convert(Object o) {
		if(o == null)
		{
			return false;
		}
		else if((Boolean)o)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public Object ConvertBack(Object o) {
		return false;
	}
}
