/*
 * Immutable, parcelable value naming a calibration, compared and hashed by its name alone. The
 * public constructor rejects null or empty names, while the private constructors let the NULL
 * sentinel and parcelled copies through without that check.
 */
package com.daldevex.fit.hacks.interop.structs;

import android.os.Parcel;
import android.os.Parcelable;

public class Calibration implements Parcelable {

    /**
     * Returned when a proper calibration is not available.
     */
    public static final Calibration NULL = new Calibration();

    public final String Name;

    /**
     * Backs only the NULL sentinel; an empty name would fail the public constructor's check.
     */
    private Calibration() {
        Name = "";
    }

    public Calibration(String name) {
        // Only null and "" are rejected, so a whitespace-only name such as " " is accepted.
        if (name == null || name != null && "".equals(name)) {
            throw new RuntimeException("A calibration cannot have a null or empty name.");
        }
        Name = name;
    }

    @Override
    public String toString() {
        return this.Name;
    }

    @Override
    public int hashCode() {
        int result = 31;
        // Adds the name's hash to 31, so equal names give equal hashes, as equals requires.
        result += (((Name == null) ? 0 : Name.hashCode()));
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
        Calibration other = (Calibration) obj;
        if (this.Name == null) {
            if (other.Name != null)
                return false;
        } else {
            if (!this.Name.equals(other.Name))
                return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The single string written here is read back by the Parcel constructor below.
        out.writeString(Name);
    }

    public static final Parcelable.Creator<Calibration> CREATOR = new Parcelable.Creator<Calibration>() {
        @Override
        public Calibration createFromParcel(Parcel in) {
            return new Calibration(in);
        }

        @Override
        public Calibration[] newArray(int size) {
            return new Calibration[size];
        }
    };

    /**
     * Skips validation, so a parcelled NULL comes back with its empty name and still equals NULL.
     */
    private Calibration(Parcel in) {
        this.Name = in.readString();
    }

}
