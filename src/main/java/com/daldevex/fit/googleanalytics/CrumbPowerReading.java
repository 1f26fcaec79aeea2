package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.opm.FormattedReadingValue;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IReadingsLogger;
import com.daldevex.fit.usbpowermeter.ReadingValueType;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Special breadcrumb for power meter readings that includes all details
 */
public class CrumbPowerReading extends CrumbDevice {
    public IOPMDevice OPM;
    public FormattedReadingValue Reading;
    public int NumberOfBits;
    public int Bitfield;

    /**
     * Creates a new power meter breadcrumb
     * @param opm The power meter being used for the device info
     * @param logger Used to record if readings were logged automatically or manually
     */
    public CrumbPowerReading(IOPMDevice opm, IReadingsLogger logger) {
        // logger is used before the OPM null check, so it must be non-null even when opm is null.
        super(CrumbType.PowerReading, opm, getOPMControlMethod(logger));
        OPM = opm;

        if (OPM != null) {
            Reading = opm.getCurrentFormattedReading();

            boolean overThreshold;
            // The comparison is strict: a reading equal to the threshold is not over it.
            if (OPM.getCurrentReadingValues().getReading() > OPM.getThreshold())
                overThreshold = true;
            else
                overThreshold = false;

            boolean[] bits = new boolean[5];
            bits[0] = OPM.getIsAutoWavelengthMode();
            bits[1] = overThreshold;
            // This slot keeps its position so the later bits keep their places in the obit value.
            bits[2] = false; // always false
            bits[3] = Reading.getPasses();
            bits[4] = OPM.getAreReadingsFrozen();

            NumberOfBits = bits.length;
            Bitfield = convertBooleanArrayToInt(bits);

            // dictionary
            DecimalFormat _df = new DecimalFormat("#.##");
            // "NA" is sent whenever the reading type is not Valid.
            String value = "NA";
            if (OPM.getCurrentReadingValues().getReadingType() == ReadingValueType.Valid)
                value = Reading.getReading();

            String refVal = Reading.getReference();
            // Strips the 6-character prefix and 4-character suffix, e.g. "REF = -3.20 dBm" (15
            // chars) gives substring(6, 11) = "-3.20". Strings of 10 characters or fewer are kept
            // whole.
            int refValPrefix = 6;   // remove 'REF = '
            int refValPostfix = 4;  // and remove ' dBm' postfix
            if (Utils.IsNullOrEmpty(refVal))
                refVal = "NA";
            else if (refValPrefix < refVal.length() - refValPostfix)
                refVal = refVal.substring(refValPrefix, refVal.length() - refValPostfix);

            String units = Reading.getUnits();
            String wavelength = Reading.getWavelength();
            String freq = Reading.getFrequency();
            if (Utils.IsNullOrEmpty(freq)) {
            }
            // Formatted with "#.##", e.g. -25.456 gives "-25.46".
            String threshold = _df.format(OPM.getThreshold());
            String lim = "NA";    // no limit is available

            _dictionary.put("obit", String.valueOf(Bitfield));
            // Four comma-separated fields in the fixed order value, reference, units, wavelength.
            _dictionary.put("read", String.format(Locale.US, "%s,%s,%s,%s", value, refVal, units, wavelength));
            _dictionary.put("thrd", threshold);
            _dictionary.put("lim", lim);
        }
        else {
            IsValid = false;
        }
    }

    /**
     * Determines if this OPM reading was logged automatically or manually
     */
    private static ControlMethod getOPMControlMethod(IReadingsLogger logger) {
        if (logger.getIsAutoLoggingEnabled())
            return ControlMethod.Auto;
        else
            return ControlMethod.Manual;
    }
}
