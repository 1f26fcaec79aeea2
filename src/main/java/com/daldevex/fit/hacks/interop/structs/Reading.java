package com.daldevex.fit.hacks.interop.structs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable power-meter sample passed by Parcel. Units is derived from the flags rather than
 * stored or written.
 */
public class Reading implements Parcelable {

    /**
     * The reading in dBm.
     */
    public final double Reading;
    /**
     * The physical modulation frequency in Hz.
     */
    public final int Frequency;
    /**
     * The physical wavelength in nm.
     */
    public final int Wavelength;
    /**
     * The power reference level in dBm.
     */
    public final double Reference;
    /**
     * A value indicating whether the device is currently operating in Auto Mode.
     */
    public final boolean IsAutoMode;
    /**
     * A value indicating whether the device is currently operating in dB Mode.
     */
    public final boolean IsReferenced;
    /**
     * A value indicating whether the reading value is milliwatts.
     */
    public final boolean IsWattsMode;
    /**
     * A value indicating the type of reading value.
     */
    public final ReadingValueType Type;
    /**
     * The power units.
     */
    public final PowerUnits Units;

    /**
     * Creates a new reading.
     * @param reading The absolute power reading in dBm.
     * @param frequency The modulation frequency in Hz.
     * @param wavelength The wavelength in nm.
     * @param reference The absolute power reference in dBm.
     * @param isAutoMode A value indicating whether the device is currently operating in Auto Mode.
     * @param isReferenced A value indicating whether the device is currently operating in dB Mode.
     * @param isWattsMode A value indicating whether the reading value is milliwatts.
     * @param type Whether the reading is valid.
     */
    public Reading(double reading, int frequency, int wavelength, double reference, boolean isAutoMode, boolean isReferenced, boolean isWattsMode, ReadingValueType type) {
        this.Reading = reading;
        this.Frequency = frequency;
        this.Wavelength = wavelength;
        this.Reference = reference;
        this.IsAutoMode = isAutoMode;
        this.IsReferenced = isReferenced;
        this.IsWattsMode = isWattsMode;
        this.Type = type;
        // Watts mode wins over referenced: when both flags are true the result is mW.
        this.Units = this.IsWattsMode ? PowerUnits.mW : this.IsReferenced ? PowerUnits.dB : PowerUnits.dBm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor. Booleans are written as 1 or 0, Type is written
        // last as a Serializable, and Units is recomputed on read.
        out.writeDouble(Reading);
        out.writeInt(Frequency);
        out.writeInt(Wavelength);
        out.writeDouble(Reference);
        out.writeInt(IsAutoMode == true ? 1 : 0);
        out.writeInt(IsReferenced == true ? 1 : 0);
        out.writeInt(IsWattsMode == true ? 1 : 0);
        out.writeSerializable(Type);
    }

    @Override
    public int hashCode() {
        int result = 31;
        result += Frequency;
        // 1231 and 1237 are the hash values Boolean uses for true and false.
        result = 31 * result + (IsAutoMode ? 1231 : 1237);
        result = 31 * result + (IsReferenced ? 1231 : 1237);
        result = 31 * result + (IsWattsMode ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(Reading);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(Reference);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + ((Type == null) ? 0 : Type.hashCode());
        result = 31 * result + ((Units == null) ? 0 : Units.hashCode());
        result = 31 * result + Wavelength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) // compare object pointers first
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Reading other = (Reading) obj;
        if (this.Frequency != other.Frequency)
            return false;
        if (this.IsAutoMode != other.IsAutoMode)
            return false;
        if (this.IsReferenced != other.IsReferenced)
            return false;
        if (this.IsWattsMode != other.IsWattsMode)
            return false;
        // Comparing bit patterns makes NaN equal NaN and separates 0.0 from -0.0, matching how
        // hashCode treats the doubles.
        if (Double.doubleToLongBits(this.Reading) != Double.doubleToLongBits(other.Reading))
            return false;
        if (Double.doubleToLongBits(this.Reference) != Double.doubleToLongBits(other.Reference))
            return false;
        if (this.Type != other.Type)
            return false;
        if (this.Units != other.Units)
            return false;
        if (this.Wavelength != other.Wavelength)
            return false;
        return true;
    }

    public static final Parcelable.Creator<Reading> CREATOR = new Parcelable.Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };

    private Reading(Parcel in) {
        Reading = in.readDouble();
        Frequency = in.readInt();
        Wavelength = in.readInt();
        Reference = in.readDouble();

        int i = in.readInt();
        // Any stored value other than 1 reads as false.
        IsAutoMode =  i == 1 ? true : false;

        i = in.readInt();
        IsReferenced = i == 1 ? true : false;

        i = in.readInt();
        IsWattsMode = i == 1 ? true : false;

        // Same rule as the public constructor; this must come after both flags have been read.
        this.Units = this.IsWattsMode ? PowerUnits.mW : this.IsReferenced ? PowerUnits.dB : PowerUnits.dBm;

        Type = (ReadingValueType) in.readSerializable();
    }

}
