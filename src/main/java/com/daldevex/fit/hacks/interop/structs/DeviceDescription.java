/*
 * Immutable, parcelable record of a device's name, model, serial number, type and token, with
 * string constants offered for the type. The public constructor runs each argument through
 * _validate and throws on the first null or empty one. The NULL sentinel and parcel-restored
 * copies bypass that check. Equality compares all five fields and the hash folds in the same five,
 * while toString shows only the name. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.daldevex.fit.hacks.interop.structs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class DeviceDescription implements Parcelable {

    /**
     * Returned when a proper device description is not available.
     */
    public static final DeviceDescription NULL = new DeviceDescription();

    /**
     * The unknown device type.
     */
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * The unsupported device type.
     */
    public static final String UNSUPPORTED = "UNSUPPORTED";
    /**
     * The optical power meter device type.
     */
    public static final String OPM = "OPM";
    /**
     * The microscope device type.
     */
    public static final String MICROSCOPE = "MICROSCOPE";

    /**
     * The friendly name for the device.
     */
    public final String Name;
    /**
     * The model of the device.
     */
    public final String Model;
    /**
     * The serial number of the device.
     */
    public final String SerialNumber;
    /**
     * The type of device.
     */
    public final String DeviceType;
    /**
     * The token that identifies the device.
     */
    public final String Token;

    /**
     * Only this constructor and the Parcel one can produce empty fields; it backs NULL.
     */
    private DeviceDescription() {
        Name = "";
        Model = "";
        SerialNumber = "";
        DeviceType = "";
        Token = "";
    }

    public DeviceDescription(String name, String model, String serialNumber, String deviceType, String token) {
        // Checks finish before any field is set, and the first bad argument in this order names
        // the error: a null model and a null token report only "model".
        _validate(name, "name");
        _validate(model, "model");
        _validate(serialNumber, "serial number");
        _validate(deviceType, "device type");
        _validate(token, "token");

        this.Name = name;
        this.Model = model;
        this.SerialNumber = serialNumber;
        this.DeviceType = deviceType;
        this.Token = token;
    }

    @Override
    public int hashCode() {
        // Starts at 31 and folds in each field with a factor of 31. It uses the same fields as
        // equals, so equal descriptions hash alike.
        int result = 31;
        result += ((DeviceType == null) ? 0 : DeviceType.hashCode());
        result = 31 * result + ((Model == null) ? 0 : Model.hashCode());
        result = 31 * result + ((Name == null) ? 0 : Name.hashCode());
        result = 31 * result + ((SerialNumber == null) ? 0 : SerialNumber.hashCode());
        result = 31 * result + ((Token == null) ? 0 : Token.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Shows only the name, so devices sharing a name print the same and NULL prints an empty
        // string.
        return this.Name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) // compare object pointers first
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceDescription other = (DeviceDescription) obj;
        // Each field gets a null-safe comparison, because fields restored from a Parcel can be
        // null.
        if (this.DeviceType == null) {
            if (other.DeviceType != null)
                return false;
        } else {
            if (!this.DeviceType.equals(other.DeviceType))
                return false;
        }
        if (this.Model == null) {
            if (other.Model != null)
                return false;
        } else {
            if (!this.Model.equals(other.Model))
                return false;
        }
        if (this.Name == null) {
            if (other.Name != null)
                return false;
        } else {
            if (!this.Name.equals(other.Name))
                return false;
        }
        if (this.SerialNumber == null) {
            if (other.SerialNumber != null)
                return false;
        } else {
            if (!this.SerialNumber.equals(other.SerialNumber))
                return false;
        }
        if (this.Token == null) {
            if (other.Token != null)
                return false;
        } else {
            if (!this.Token.equals(other.Token))
                return false;
        }
        return true;
    }

    private void _validate(String value, String name) {
        // Whitespace-only values pass. Locale.US keeps the message format independent of the
        // device locale.
        if (value == null || value != null && "".equals(value)) {
            throw new RuntimeException(String.format(Locale.US, "A device description cannot have a null or empty %s.", name));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order Name, Model, SerialNumber, DeviceType, Token must match the reads in the
        // Parcel constructor.
        out.writeString(Name);
        out.writeString(Model);
        out.writeString(SerialNumber);
        out.writeString(DeviceType);
        out.writeString(Token);
    }

    public static final Parcelable.Creator<DeviceDescription> CREATOR = new Parcelable.Creator<DeviceDescription>() {
        @Override
        public DeviceDescription createFromParcel(Parcel in) {
            return new DeviceDescription(in);
        }

        @Override
        public DeviceDescription[] newArray(int size) {
            return new DeviceDescription[size];
        }
    };

    /**
     * Bypasses _validate, so a parcelled NULL round-trips with its empty fields intact.
     */
    private DeviceDescription(Parcel in) {
        this.Name = in.readString();
        this.Model = in.readString();
        this.SerialNumber = in.readString();
        this.DeviceType = in.readString();
        this.Token = in.readString();
    }

}
