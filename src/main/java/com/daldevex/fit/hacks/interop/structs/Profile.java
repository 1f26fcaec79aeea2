package com.daldevex.fit.hacks.interop.structs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Named analysis profile passed between processes as a Parcelable, shaped like Calibration. It
 * is Parcelable only: being Serializable too would make the putExtra overloads ambiguous.
 */
public class Profile implements Parcelable {

    /**
     * Returned when a proper profile is not available.
     */
    public static final Profile NULL = new Profile("");

    public final String Name;

    public Profile(String name) {
        Name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(Name);
    }

    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in.readString());
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
