/*
 * Takes a snapshot of another IReadingValues: the constructor reads each value from the source
 * once into private fields, and every getter returns its field with no further work. The reading
 * type is the one value not copied; it is computed from the copied values and the given device
 * type.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.PropertyBag;

// Copies the values of another IReadingValues and determines the reading type for the given device type
public class ReadingsWrapper implements IReadingValues
{
	public ReadingsWrapper(IReadingValues source, DeviceType deviceType)
	{
		_frequency = source.getFrequency();
		_isAutoWavelength = source.getIsAutoWavelength();
		_isRefMode = source.getIsRefMode();
		_isWattsMode = source.getIsWattsMode();
		_isThresholdExceeded = source.getIsThresholdExceeded();
		_reading = source.getReading();
		_resistorValue = source.getResistorValue();
		_temperature = source.getTemperatureValue();
		_wavelength = source.getWavelength();
		// The aux info goes into a new bag owned by this wrapper, filled by CopyFrom from the
		// source's bag, rather than holding the source's bag reference.
		_auxInfo = new PropertyBag();
		_auxInfo.CopyFrom(source.getAuxInfo());
		// Must stay last: DetermineReadingType is handed this object, so every field it may read
		// has to be set before the call.
		_readingType = ReadingValue.DetermineReadingType(this, deviceType);
	}

	private double _reading;
	private boolean _isRefMode;
	private boolean _isWattsMode;
	private int _wavelength;
	private boolean _isAutoWavelength;
	private int _frequency;
	private boolean _isThresholdExceeded;
	private double _resistorValue;
	private double _temperature;
	private PropertyBag _auxInfo;
	private ReadingValueType _readingType;

	public double getReading()
	{
		return _reading;
	}

	public boolean getIsRefMode()
	{
		return _isRefMode;
	}

	public boolean getIsWattsMode()
	{
		return _isWattsMode;
	}

	public int getWavelength()
	{
		return _wavelength;
	}

	public boolean getIsAutoWavelength()
	{
		return _isAutoWavelength;
	}

	public int getFrequency()
	{
		return _frequency;
	}

	public ReadingValueType getReadingType()
	{
		return _readingType;
	}

	public boolean getIsThresholdExceeded()
	{
		return _isThresholdExceeded;
	}

	public double getResistorValue()
	{
		return _resistorValue;
	}

	public double getTemperatureValue()
	{
		return _temperature;
	}

	public PropertyBag getAuxInfo()
	{
		return _auxInfo;
	}
}
