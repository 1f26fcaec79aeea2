package com.daldevex.fit.googleanalytics;

/**
 * CrumbDevice sends the ordinal, so new members must be appended, never reordered.
 */
public enum ControlMethod 
{
	Manual,				// The user specified the state of the lights AND captured the image using the device hardware
	Auto,				// The device analyzed the image and specified the state of the lights AND captured the image
	AutoIfPass,			// The device captured the image using one of the auto pass image profiles
	Import,				// The device was imported
	State,				// The device was changed using app behavior with the state engine
	Automation,			// The app was being automated by an app developer
	
}
