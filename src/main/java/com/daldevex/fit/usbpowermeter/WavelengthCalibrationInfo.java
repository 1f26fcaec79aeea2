/*
 * Holds one wavelength calibration result: the wavelength and value given to the constructor, plus
 * raw HID response bytes and an error text, both null until their setters are called.
 */
package com.daldevex.fit.usbpowermeter;

public class WavelengthCalibrationInfo
{
	public void setWavelength(int value)
	{
		_wavelength = value;
	}

	public int getWavelength()
	{
		return _wavelength;
	}

	public void setValue(double value)
	{
		_value = value;
	}

	public double getValue()
	{
		return _value;
	}

	public void setHIDResponse(byte[] value)
	{
		_hidResponse = value;
	}

	public byte[] getHIDResponse()
	{
		return _hidResponse;
	}

	private String	_error;	

	public void Error(String value)
	{
		_error = value;
	}
	
	public String error()
	{
		return _error;
	}

	private int		_wavelength;
	private double	_value;
	private byte[]	_hidResponse;

	public WavelengthCalibrationInfo(int wavelength, double value)
	{
		_wavelength = wavelength;
		_value = value;
	}
}
