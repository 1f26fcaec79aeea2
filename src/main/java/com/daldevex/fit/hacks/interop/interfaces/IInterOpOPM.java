package com.daldevex.fit.hacks.interop.interfaces;

import android.app.Activity;

import com.daldevex.fit.hacks.interop.Ref;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;
import com.daldevex.fit.hacks.interop.structs.PowerUnits;
import com.daldevex.fit.hacks.interop.structs.Reading;

import java.util.List;

/**
 * Optical power meter access. Getters fill their Ref argument, and every call reports status
 * through the returned ErrorCode.
 */
public interface IInterOpOPM {
    // High level values for a particular reading
    ErrorCode getReading(Ref<Reading> reading);
    ErrorCode getReadingFromFCM(Activity parentActivity, IInterOpCallback<Reading> callback);

    // Low level commands to tell FCMobile to do something
    ErrorCode setReference();
    ErrorCode setWavelength(int val);
    ErrorCode setUnits(PowerUnits units);
    ErrorCode setIsAutoWavelengthMode(boolean val);
    ErrorCode setReadingsAreFrozen(boolean val);
    ErrorCode clearStoredReadings();

    // Populate the wavelengths parameter with a list of the available wavelengths.
    ErrorCode getAvailableWavelengths(Ref<List<Integer>> wavelengths);
    ErrorCode getStoredReadings(Ref<List<Reading>> readingsRef);
}
