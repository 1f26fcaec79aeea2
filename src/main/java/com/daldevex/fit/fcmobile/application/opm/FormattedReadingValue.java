/*
 * Turns one power meter reading into display strings for the reading, units, wavelength, frequency
 * and reference, plus a pass flag. Each constructor computes these strings once, and the getters
 * only return them. The unit-aware constructors call getFormattedPowerReading, which converts dBm
 * to milliwatts and rescales the value when needed. The three-argument constructor chains to the
 * two-argument one and then adds the reference text.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.ReadingValue;
import com.daldevex.fit.usbpowermeter.ReadingValueType;

import java.util.Locale;

public class FormattedReadingValue 
{
	private String _frequency;
	private String _wavelength;
	private String _units;
	private String _reading;
	private boolean _passes;
	private PowerUnits _actualUnits;
	private boolean _isAutoDetected;
	private String _ref;
	private IReadingValues _source;

	/**
	 * Builds plain text without unit conversion. The frequency is always shown in hertz, so 2000
	 * gives "2000 Hz". The reference text is left null and the auto-detected flag false.
	 */
	public FormattedReadingValue(IReadingValues readingValues)
	{
		this._source = readingValues;

		if (readingValues.getReadingType() == ReadingValueType.Valid)
		{
			_reading = String.valueOf(readingValues.getReading());
		}
		else
		{
			_reading = RStringResolver.getLocalized(readingValues.getReadingType().toString());
		}

		_units = readingValues.getIsRefMode() ? "dB" : "dBm";
		_wavelength = String.valueOf(readingValues.getWavelength());
		_frequency = String.format(Locale.US, "%d Hz", readingValues.getFrequency());

		// The pass flag stays false unless the reading's extra info has a "_passes" entry.
		if ((readingValues.getAuxInfo() != null) && readingValues.getAuxInfo().HasProperty("_passes"))
		{
			_passes = readingValues.getAuxInfo().GetBoolean("_passes");
		}
	}

	public IReadingValues getSource()
	{
		return _source;
	}

	/**
	 * Creates an empty placeholder whose text fields are all "". The reference text stays null.
	 */
	public FormattedReadingValue()
	{
		_source = new ReadingValue();
		_frequency = "";
		_wavelength = "";
		_units = "";
		_reading = "";
	}
	
	public String getFormattedPowerReading(double power, PowerUnits units, Ref<String> unitOut)
	{
		return getFormattedPowerReading(Locale.US, power, units, unitOut);
	}

	public String getFormattedPowerReading(Locale loc, double power, PowerUnits units, Ref<String> unitOut)
	{
		String formatted;
		// The unit text defaults to the enum name and is changed only by the milliwatt branches
		// below.
		unitOut.item = units.toString();

		if(_source.getReadingType() == ReadingValueType.Valid)
		{
			double value = ConvertRawPowerReading(power, units);
			
			String format;

			if (units == PowerUnits.mW)
			{
				format = "%.3f";

				// Small milliwatt values move down one prefix at a time and stop at pW. For
				// example, -20 dBm gives 0.01 mW, which becomes 10 µW and prints as "10.00".
				if (value < 1)
				{
					value *= 1000;
					unitOut.item = "\u00B5W";

					if (value < 1)
					{
						value *= 1000;
						unitOut.item = "nW";

						if (value < 1)
						{
							value *= 1000;
							unitOut.item = "pW";
						}
					}
				}

				// Fewer decimals are shown as the value grows: below 10 uses three, from 10 uses
				// two, from 100 uses one and from 1000 uses none. For example, 123.456 prints as
				// "123.5".
				if (value >= 10)
				{
					format = "%.2f";

					if (value >= 100)
					{
						format = "%.1f";

						if (value >= 1000)
						{
							format = "%.0f";
						}
					}
				}
			}
			else
			{
				// Any other unit is printed as is with two decimals, so -20.1234 gives "-20.12".
				// Negative dBm values are always below 100, so they keep two decimals.
				format = "%.2f";

				if (value >= 100)
				{
					format = "%.1f";

					if (value >= 1000)
					{
						format = "%.0f";
					}
				}
			}

			formatted = String.format(loc, format, value);
		}
		else
		{
            // For a reading that is not valid, the text is the reading type's name. In milliwatts,
            // a High reading is labeled "mW" and any other type "pW".
            if (units == PowerUnits.mW)
            {
                switch (_source.getReadingType())
                {
                    case High:
                        unitOut.item = "mW";
                        break;

                    default:                      
                        unitOut.item = "pW"; 
                        break;
                }
            }
            formatted = _source.getReadingType().toString();
		}
		
		return formatted;
	}
	
	public FormattedReadingValue(IReadingValues readingValues, PowerUnits units)
	{
		this._source = readingValues;
		this._actualUnits = units;

		Ref<String> unitOut = new Ref<String>();
		_reading = getFormattedPowerReading(Locale.US, readingValues.getReading(), units, unitOut);
		_units = unitOut.item;
		
		// A frequency of 0 gives "" and 270 gives "270 Hz". 1000 and 2000 give "1 kHz" and "2
		// kHz". Any other value leaves the frequency text null.
		switch (readingValues.getFrequency())
		{
			case 0:
				_frequency = "";
				break;
			case 270:
				_frequency = String.format(Locale.US, "%d Hz", readingValues.getFrequency());
				break;
			case 1000:
			case 2000:
				_frequency = String.format(Locale.US, "%d kHz", readingValues.getFrequency() / 1000);
				break;
		}

		// In auto-wavelength mode, "Auto" replaces the frequency text chosen above.
		if (readingValues.getIsAutoWavelength())
		{
			_frequency = "Auto";
		}

		if (readingValues.getReadingType() == ReadingValueType.Invalid)
		{
			_wavelength = "----";
		}
		else
		{
			_wavelength = String.valueOf(readingValues.getWavelength());
		}

		// True only when the reading is not Invalid and auto-wavelength is on.
		_isAutoDetected = (readingValues.getReadingType() != ReadingValueType.Invalid) && readingValues.getIsAutoWavelength();
		_ref = "";
		if ((readingValues.getAuxInfo() != null) && readingValues.getAuxInfo().HasProperty("_passes"))
		{
			_passes = readingValues.getAuxInfo().GetBoolean("_passes");
		}
	}

	public FormattedReadingValue(IReadingValues readingValues, PowerUnits units, double defaultDbmReference) 
	{
		this(readingValues, units);

		if (readingValues.getIsRefMode())
		{
			IPropertyBag b = readingValues.getAuxInfo();

			// The reference comes from the reading's "Reference" entry and falls back to the
			// caller's default. For example, -3.456 becomes "[REF]\n -3.46 dBm".
			double reference = (b != null && b.HasProperty("Reference"))
				? b.GetDouble("Reference")
				: defaultDbmReference;

			_ref = String.format(Locale.US, "[REF]\n %.2f dBm", reference);
		}
	}

	public String getReading()
	{
		return _reading;
	}

	public String getWavelength()
	{
		return _wavelength;
	}

	public String getReference()
	{
		return _ref;
	}

	public String getUnits()
	{
		return _units;
	}

	public String getFrequency()
	{
		return _frequency;
	}

	public boolean getIsAutoDetected()
	{
		return _isAutoDetected;
	}

	public boolean getPasses()
	{
		return _passes;
	}

	/**
	 * Applies mW = 10^(dBm/10), so 0 dBm gives 1 mW and -30 dBm gives 0.001 mW. Any other unit is
	 * returned unchanged.
	 */
	private static double ConvertRawPowerReading(double value, PowerUnits units)
	{
		switch (units)
		{
			case mW:
				// raw/logger dBm reading to mW
				value = Math.pow(10, (value / 10.0));
				break;

			default:
				break;
		}

		return value;
	}
}
