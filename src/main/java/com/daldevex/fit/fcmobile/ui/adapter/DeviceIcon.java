/*
 * Maps device objects to drawable resource ids for their menu icons. resolve checks the object's
 * interface in turn (power meter, microscope, Orca device) and falls back to the generic USB icon.
 * Power meters are narrowed further by fromType using their DeviceType.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDevice;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.usbpowermeter.DeviceType;

public enum DeviceIcon
{
	Generic(R.drawable.menu_usb),
	PowerMeter(R.drawable.menu_opm),
	P5000i(R.drawable.menu_microscope),
	OrcaPCM(R.drawable.menu_pcm);

	private int _resId;

	private DeviceIcon(int resId)
	{
		_resId = resId;
	}
	
	protected int toValue() {return _resId;}
	
	public static int resolve(Object object)
	{
		// Order matters: an object that implements several of these interfaces gets the icon of
		// the first check it passes.
		if (object instanceof IOPMDevice)
		{
			return fromType(((IOPMDevice)object).getDeviceType());
		}		
		
		if (object instanceof IMicroscope)
		{
			return P5000i.toValue();
		}
		
		if (object instanceof IOrcaDevice)
		{
			return OrcaPCM.toValue();
		}
		
		return Generic.toValue();
	}
	
	/**
	 * Example: MP_60 returns the power meter icon; any DeviceType not listed falls to the generic
	 * icon.
	 */
	public static int fromType(DeviceType type)
	{
		switch(type)
		{
			case MP_80:
			case MP_60:
			case PowerChek:
			case VP_60:
			case VP_80:
				return PowerMeter.toValue();					
				
			default:
				return Generic.toValue();
		}
			
	}
}
