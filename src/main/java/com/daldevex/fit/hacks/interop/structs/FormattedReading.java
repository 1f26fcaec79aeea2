package com.daldevex.fit.hacks.interop.structs;

import com.daldevex.fit.hacks.interop.Ref;

import java.util.Locale;

/**
 * Display strings derived once from a Reading. equals and hashCode compare only the formatted
 * Reading text, so different sources with the same text are equal.
 */
public class FormattedReading {

    public final Reading Source;
    public final boolean IsAutoMode;
    public final boolean IsReferenced;
    public final String Reading;
    public final String Units;
    public final String Frequency;
    public final String Wavelength;
    public final String Reference;

    /**
     * Creates a new formatted reading.
     * @param reading The source reading.
     */
    public FormattedReading(Reading reading) {
        this.Source = reading;
        // An Invalid reading never reports auto mode, yet Frequency below still shows "Auto"
        // because it reads the source flag directly.
        this.IsAutoMode = this.Source.Type != ReadingValueType.Invalid && this.Source.IsAutoMode;
        this.IsReferenced = this.Source.IsReferenced;

        // Format the power reading.
        Ref<String> units = new Ref<String>();
        // getFormattedPowerReading reads this.Source, so Source must be assigned before this call.
        this.Reading = getFormattedPowerReading(this.Source.Reading, this.Source.Units, units);
        this.Units = units.item;

        // Format the frequency display string.
        if (this.Source.IsAutoMode) {
            this.Frequency = "Auto";
        } else {
            // Only 270, 1000 and 2000 Hz have labels: 270 gives "270 Hz", 2000 gives "2 kHz"; any
            // other value gives an empty string.
            switch (this.Source.Frequency) {
                case 270:
                    this.Frequency = String.format(Locale.US,"%d Hz", this.Source.Frequency);
                    break;
                case 1000:
                case 2000:
                    this.Frequency = String.format(Locale.US,"%d kHz", this.Source.Frequency / 1000);
                    break;
                default:
                    this.Frequency = "";
                    break;
            }
        }

        // Format the wavelength display string.
        if (this.Source.Type == ReadingValueType.Invalid) {
            this.Wavelength = "----";
        } else {
            this.Wavelength = String.valueOf(this.Source.Wavelength);
        }

        // Format the reference display string.
        if (this.IsReferenced) {
            // A reference of -3.456 gives "[REF]\n -3.46 dBm"; the line break is part of the text.
            this.Reference = String.format(Locale.US,"[REF]\n %.2f dBm", this.Source.Reference);
        } else {
            this.Reference = "";
        }
    }

    /**
     * Gets the formatted power reading string.
     * @param reading The reading.
     * @param units The current units.
     * @param descriptiveUnits The units that will be shown on the screen.
     * @return The formatted reading.
     */
    public String getFormattedPowerReading(double reading, PowerUnits units, Ref<String> descriptiveUnits) {
        descriptiveUnits.item = units.toString();

        if (this.Source.Type == ReadingValueType.Valid) {
            // Convert the unit if needed.
            double power = ConvertRawPowerReading(reading, units);
            String format;

            // Apply the proper formatting to the power based on the selected units and the value of the power.
            if (units == PowerUnits.mW) {
                format = "%.3f";

                // Scale the power if it is less than one.
                if (power < 1) {
                    power *= 1000;
                    descriptiveUnits.item = "\u00b5W";

                    // Scale the power if it is still less than one.
                    if (power < 1) {
                        power *= 1000;
                        descriptiveUnits.item = "nW";

                        // Scale the power if it is still less than one.
                        if (power < 1) {
                            power *= 1000;
                            descriptiveUnits.item = "pW";
                        }
                    }
                }

                // Fewer decimals as the value grows: 12.345 gives "12.35", 123.45 gives "123.5",
                // 1234.5 gives "1234" or "1235" depending on rounding.
                if (power >= 10) {
                    format = "%.2f";
                    if (power >= 100) {
                        format = "%.1f";
                        if (power >= 1000) {
                            format = "%.0f";
                        }
                    }
                }
            } else {
                format = "%.2f";
                if (power >= 100) {
                    format = "%.1f";
                    if (power >= 1000) {
                        format = "%.0f";
                    }
                }
            }

            // Uses the default locale, unlike the Locale.US formats elsewhere, so the decimal
            // separator follows the device settings.
            return String.format(format, power);
        }

        if (units == PowerUnits.mW) {
            switch (this.Source.Type) {
                case High:
                    descriptiveUnits.item = "mW";
                    break;
                default:
                    descriptiveUnits.item = "pW";
                    break;
            }
        }

        return this.Source.Type.toString();
    }

    @Override
    public int hashCode() {
        return ((Reading == null) ? 0 : Reading.hashCode()) + 31;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) // compare object pointers first
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FormattedReading other = (FormattedReading) obj;
        if (this.Reading == null) {
            if (other.Reading != null)
                return false;
        } else {
            if (!this.Reading.equals(other.Reading))
                return false;
        }
        return true;
    }


    /**
     * Converts the power reading into watts if needed.
     * @param reading The power reading.
     * @param units The units.
     * @return The proper value of the power in the specified units.
     */
    private static double ConvertRawPowerReading(double reading, PowerUnits units) {
        // Only mW is converted; dBm and dB values pass through unchanged.
        switch (units) {
            case mW:
                return Math.pow(10, reading / 10);
        }

        return reading;
    }
}
