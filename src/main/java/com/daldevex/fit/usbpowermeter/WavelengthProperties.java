/*
 * Groups a wavelength with its limit and reference. Both are boxed Double, so either can be null
 * where no value is set, and every field can be replaced after construction.
 */
package com.daldevex.fit.usbpowermeter;

public class WavelengthProperties
{
	public WavelengthProperties(int wavelength, Double limit, Double reference)
	{
		_wavelength = wavelength;
		_limit = limit;
		_reference = reference;
	}

	private int _wavelength;
	private Double _limit;
	private Double _reference;

	public void setWavelength(int value)
	{
		_wavelength = value;
	}

	public int getWavelength()
	{
		return _wavelength;
	}

	public void setLimit(Double value)
	{
		_limit = value;
	}

	public Double getLimit()
	{
		return _limit;
	}

	public void setReference(Double value)
	{
		_reference = value;
	}

	public Double getReference()
	{
		return _reference;
	}

}
