/*
 * Decodes a live reading message into the ReadingValue fields, taking each quantity from a fixed
 * byte offset of the message data.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.dotnet.PropertyBag;

import java.util.Locale;

public class ParsedReadingValue extends ReadingValue
{
	public ParsedReadingValue(DeviceMessage msg)
	{
		byte[] data = msg.getData();
		boolean _isPositive = data[1] == 0;
		// Bytes 4, 5 and 6 become two digits each, so 3, 12 and 34 give 3.1234, negated when byte
		// 1 is not 0.
		String sReading = String.format(Locale.US, "%s%02d.%02d%02d",
	                _isPositive ? "" : "-",
	                OPMMessageUtils.ConvertToUnsigned(data[4]),
	                OPMMessageUtils.ConvertToUnsigned(data[5]),
	                OPMMessageUtils.ConvertToUnsigned(data[6]));

	          _reading = Double.parseDouble(sReading);
		String sTemp = String.format(Locale.US, "%d.%d",OPMMessageUtils.ConvertToUnsigned(data[2]), OPMMessageUtils.ConvertToUnsigned(data[3]));
	           _temperature = Double.parseDouble(sTemp);
		// Byte 7 counts in tens, so 27 gives 270.
		_frequency = OPMMessageUtils.ToInt32(data[7]) * 10;
		_resistorValue = data[9];
		// Big-endian bytes 10 and 11: 0x05 and 0x1E give 1310.
		_wavelength = (int)OPMMessageUtils.ReadInt16(data, 10);
		_isThresholdExceeded = data[12] == 1;
		_isAutoWavelength = data[13] == 1;
		_isRefMode = data[14] == 1;

		_type = ReadingValueType.Unknown;
		_auxInfo = new PropertyBag();
	}
}
