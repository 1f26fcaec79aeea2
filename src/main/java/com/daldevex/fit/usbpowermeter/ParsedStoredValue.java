/*
 * Decodes a stored-value message into wavelength, frequency, reference mode and reading, each
 * taken from a fixed byte offset.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.dotnet.PropertyBag;

import java.util.Locale;

public class ParsedStoredValue extends ReadingValue
{
	//--------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------

	public ParsedStoredValue(DeviceMessage message)
	{
		byte[] data = message.getData();

	    // Wavelength is big-endian across bytes 1 and 2.
	    _wavelength = OPMMessageUtils.ReadInt16(data, 1);
		_frequency = OPMMessageUtils.ToInt32 ( data[3] )*10;
		_isRefMode = data[4] == 1;

		// convert to string and parse
		byte SignBit = data[5];

		// Byte 5 is the sign, byte 6 the integer part and byte 7 the hundredths: 1, 2 and 50 give
		// -2.5.
		String sReading = String.format(Locale.US,"%s%02d.%02d",
	        SignBit == 0 ? "" : "-",
		    OPMMessageUtils.ConvertToUnsigned(data[6]),
	        OPMMessageUtils.ConvertToUnsigned(data[7]));
	    _reading = Double.parseDouble(sReading);

		_auxInfo = new PropertyBag();
	}
}
