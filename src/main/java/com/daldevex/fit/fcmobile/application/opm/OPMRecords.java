package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;
import com.daldevex.fit.usbpowermeter.OPMRecord;

import java.util.Calendar;
import java.util.Locale;

/**
 * Converts live readings to OPMRecords for storage. 
 */
public class OPMRecords
{
    /**
     * Converts live readings to OPMRecords for storage. 
     * @param newReading The reading to be converted.
     * @param deviceValues The device the reading was taken from.
     * @return A stored reading. 
     */
    public static OPMRecord ToStoredOPMRecord(IReadingValues newReading, IOPMDevice deviceValues)
    {
        // A reading that is already an OPMRecord is returned unchanged, so it keeps its own
        // timestamp, units and device fields.
        OPMRecord record = Utils.as(newReading, OPMRecord.class);

        if (record != null)
        {
            return record;
        }
        else
        {
            // The timestamp is taken when the record is built, not when the device produced the
            // reading.
            Calendar timeStamp = Calendar.getInstance();
            double readingValue = newReading.getReading();
            // Units come only from ref mode: "dB" in ref mode, otherwise "dBm".
            String units = newReading.getIsRefMode() ? "dB" : "dBm";
            // NaN stands for "not reported" and stays in place when there is no aux info or it
            // lacks the property.
            double referenceValue = Double.NaN;
            double lowLimitValue = Double.NaN;

            if (newReading.getAuxInfo() != null)
            {
                if (newReading.getAuxInfo().HasProperty("Reference"))
                {
                    referenceValue = newReading.getAuxInfo().GetDouble("Reference");
                }

                if (newReading.getAuxInfo().HasProperty("LowLimit"))
                {
                    lowLimitValue = newReading.getAuxInfo().GetDouble("LowLimit");
                }
            }

            int wavelength = newReading.getWavelength();
            int frequency = newReading.getFrequency();
            // Underscores in the device type name become hyphens, so a type named A_B is stored as
            // "A-B".
            String modelNumber = deviceValues.getDeviceType().toString().replace("_", "-");
            
            // The serial number is padded or truncated to 8 bytes and read as a 64-bit value.
            byte bytes[] = new byte[8];
            System.arraycopy(deviceValues.getSerialNumber(), 0, bytes, 0, Math.min(bytes.length, deviceValues.getSerialNumber().length));
            long longValue = OPMMessageUtils.ReadInt64(bytes, 0);
            
            // Prints 0x and then 16 upper-case hex digits, so 255 becomes "0x00000000000000FF".
            // Locale.US keeps the text the same whatever the default locale is.
            String serialNumber = String.format(Locale.US, "0x%016X", longValue);
            boolean isAuto = newReading.getIsAutoWavelength();
            return new OPMRecord(timeStamp, readingValue, units, referenceValue, lowLimitValue, wavelength, frequency, isAuto, modelNumber, serialNumber, newReading.getReadingType());
        }
    }
}
