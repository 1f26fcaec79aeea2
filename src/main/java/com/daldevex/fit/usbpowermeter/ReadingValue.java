/*
 * Holds one power-meter reading with its mode flags, wavelength, frequency and auxiliary property
 * bag, and classifies readings as Valid, High, Low or Invalid. The copy constructor takes each
 * field from another IReadingValues but replaces the reading and the ref and watts modes, and
 * copies the aux bag into a new PropertyBag. The static DetermineReadingType is the classifier
 * used by ReadingValuesProperty's snapshot class; the private instance overload applies the same
 * limits without the PowerChek wavelength check.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.PropertyBag;

public class ReadingValue implements IReadingValues {

	public ReadingValue()
	{
		_reading = 0;
		_isRefMode = false;
		_isWattsMode = false;
		_wavelength = 0;
		_isAutoWavelength = false;
		_isThresholdExceeded = false;
		_resistorValue = 0;
		_temperature = 0;
		_frequency = 0;
		// A default-constructed reading reports Invalid, which ReadingValueType prints as "----".
		_type = ReadingValueType.Invalid;
		_auxInfo = null;
	}
	public ReadingValue(IReadingValues source, double newValue, boolean isRefMode, boolean isWattsMode)
	{
		this._frequency = source.getFrequency();
		this._isAutoWavelength = source.getIsAutoWavelength();
		this._isRefMode = isRefMode;
		this._isWattsMode = isWattsMode;
		this._isThresholdExceeded = source.getIsThresholdExceeded();
		this._reading = newValue;
		this._resistorValue = source.getResistorValue();
		this._temperature = source.getTemperatureValue();
		this._wavelength = source.getWavelength();
		// The type is copied from the source rather than recomputed, even though the reading value
		// was replaced.
		this._type = source.getReadingType();
		PropertyBag auxInfo = new PropertyBag();
		auxInfo.CopyFrom(source.getAuxInfo());
		_auxInfo = auxInfo;
	}

	public double getReading(){return _reading;}
	double _reading;
	
	public boolean getIsRefMode(){return _isRefMode;}
	boolean _isRefMode;
	
	public boolean getIsWattsMode(){return _isWattsMode;}
	boolean _isWattsMode;
	
	public int getWavelength(){return _wavelength;}
	int _wavelength;
	
	public boolean getIsAutoWavelength(){return _isAutoWavelength;}
	boolean _isAutoWavelength;
	
	public boolean getIsThresholdExceeded(){return _isThresholdExceeded;}
	boolean _isThresholdExceeded;
	
	public double getResistorValue(){return _resistorValue;}
	double _resistorValue;
	
	public double getTemperatureValue(){return _temperature;}
	double _temperature;

	public int getFrequency(){return _frequency;}
	int _frequency;
	
	public ReadingValueType getReadingType(){return _type;}
	ReadingValueType _type;
	
	/**
	 * Creates an empty bag on first access when none was set, so this never returns null.
	 */
	public IPropertyBag getAuxInfo(){
		if (_auxInfo == null)
		{
			_auxInfo = new PropertyBag();
		}
		return _auxInfo;
	}
	IPropertyBag _auxInfo;
	
	private void DetermineReadingType(DeviceType deviceType)
	{
		_type = ReadingValueType.Valid;
		if (_isAutoWavelength && _frequency == 0)
			_type = ReadingValueType.Invalid;
		else if (deviceType == DeviceType.MP_60 || deviceType == DeviceType.MP_80)
		{
			// High or Low determination on the dBm value
			if (IsHighPowerDevice(deviceType)) // For HP devices
			{
				if (_reading >= 23)
					_type = ReadingValueType.High;
				else if ((_wavelength <= 1100 && _reading < -40) || (_wavelength > 1100 && _reading < -45))
					_type = ReadingValueType.Low;
			}
			else // For Non-HP devices
			{
				if (_reading >= 10)
					_type = ReadingValueType.High;
				else if ((_wavelength <= 1100 && _reading < -55) || (_wavelength > 1100 && _reading < -60))
					_type = ReadingValueType.Low;
			}
		}
		else // For all other devices, fixed +/-99 limits
		{
			if (_reading >= 99)
				_type = ReadingValueType.High;
			else if (_reading <= -99)
				_type = ReadingValueType.Low;
		}
	}
	public static ReadingValueType DetermineReadingType(IReadingValues value, DeviceType deviceType) {
	
		ReadingValueType ReadingType;
		boolean isAutoWavelength = value.getIsAutoWavelength();
		int frequency = value.getFrequency();
		double reading = value.getReading();
		int wavelength = value.getWavelength();
	
		ReadingType = ReadingValueType.Valid;
		// Invalid when auto-wavelength is on and either no frequency is detected or a PowerChek
		// reports wavelength -1. This check comes first, so such readings are never High or Low.
		if (isAutoWavelength && (frequency == 0 || (deviceType == DeviceType.PowerChek && wavelength == -1)))
			ReadingType = ReadingValueType.Invalid;
		else if (deviceType == DeviceType.MP_60 || deviceType == DeviceType.MP_80)
		{
			// High or Low determination on the dBm value
			if (IsHighPowerDevice(deviceType)) // For HP devices
			{
				// Of the two types reaching here, only MP_80 is high-power, so it uses the 23 and
				// -40/-45 limits, while MP_60 takes the non-HP branch.
				if (reading >= 23)
					ReadingType = ReadingValueType.High;
				else if ((wavelength <= 1100 && reading < -40) || (wavelength > 1100 && reading < -45))
					ReadingType = ReadingValueType.Low;
			}
			else // For Non-HP devices
			{
				// Example for MP_60: at wavelength 1310, a reading of -58 is not below -60, so it
				// stays Valid; at 850 the same reading is below -55, so it becomes Low.
				if (reading >= 10)
					ReadingType = ReadingValueType.High;
				else if ((wavelength <= 1100 && reading < -55) || (wavelength > 1100 && reading < -60))
					ReadingType = ReadingValueType.Low;
			}
		}
		else // For all other devices, fixed +/-99 limits
		{
			// Other device types use fixed inclusive limits: 99 gives High, -99 gives Low, and
			// -98.9 stays Valid.
			if (reading >= 99)
				ReadingType = ReadingValueType.High;
			else if (reading <= -99)
				ReadingType = ReadingValueType.Low;
		}
		return ReadingType;
	}

	/**
	 * Of these types, only MP_80 affects the classifier, because the classifier consults this
	 * method only for MP_60 and MP_80.
	 */
	private static boolean IsHighPowerDevice(DeviceType deviceType) {
		switch (deviceType) {
			case BaracudaHP:
			case HP3_80:
			case MP_80:
			case RemoraHP:
			case VP_80:
				return true;
			default:
				return false;
		}
	}
}
