/*
 * Adds the measuring device's identity to a breadcrumb: its short name cut to 32 characters, its
 * firmware, its label and how it was controlled. A missing label or model is replaced with a
 * placeholder and reported to the Reporter as an UnknownDeviceException instead of being thrown. A
 * null device adds no device keys and marks the crumb invalid.
 */
package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.devices.UnknownDeviceException;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.IDevice;

import java.util.Locale;

abstract class CrumbDevice extends CrumbBase  
{
	/**
	 * Hides CrumbBase.Model. That field is the phone and is stored under dmod, while this one is
	 * the device and is stored under mod.
	 */
	public String Model;
	public Version Firmware;
	public String Label;
	public ControlMethod DeviceControlMethod;
	
	protected CrumbDevice(CrumbType type, IDevice device, ControlMethod deviceControlMethod)
	{
		super(type);
		
		if (device != null)
		{
			String model = device.getShortName();
			if (model != null)
			{
				// Example: a 40-character name keeps its first 32 characters, and shorter names
				// stay whole.
				Model = model.substring(0, Math.min(model.length(), 32));
			}
			
			Firmware = device.getFirmwareVersion();
			
			String label = device.getLabel();
			if (label != null)
			{
				Label = label;
			}
			
			if (label == null && model == null)
			{
				String deviceName = device.getName();
				String errorMessage = String.format(Locale.US, "IDevice %s has unknown Label and Model: %s", deviceName, device.getDisplayName());
				Exception ex = new UnknownDeviceException(errorMessage);
				Reporter.getReporter().recordException(ex, false);
				Label = "Null_Label";
				Model = "Null_Model";
			}
			else if (label == null)
			{
				String errorMessage = String.format(Locale.US, "IDevice %s has unknown Label: %s", model, device.getDisplayName());
				Exception ex = new UnknownDeviceException(errorMessage);
				Reporter.getReporter().recordException(ex, false);
				Label = "Null_Label";
			}
			else if (model == null)
			{
				String errorMessage = String.format(Locale.US, "IDevice %s has unknown Model: %s", label, device.getDisplayName());
				Exception ex = new UnknownDeviceException(errorMessage);
				Reporter.getReporter().recordException(ex, false);
				Model = "Null_Model";
			}
			
			DeviceControlMethod = deviceControlMethod;
			
			_dictionary.put("mod", Model);
			_dictionary.put("fw", Firmware.toString());
			_dictionary.put("lbl", Label);
			// The ordinal is what gets recorded, so reordering ControlMethod changes the meaning
			// of stored values; today Manual is 0 and Import is 3.
			_dictionary.put("con", String.valueOf(DeviceControlMethod.ordinal()));
		}
		else
		{
			IsValid = false;
		}
	}
}
