/*
 * Microscope side of the interop API: it lists, reads and selects calibrations and profiles, and
 * reports whether inspection and capture are allowed. It also delivers a saved inspection file
 * through an IInterOpCallback. Getters fill a Ref out-parameter, and every method returns an
 * ErrorCode.
 */
package com.daldevex.fit.hacks.interop.interfaces;

import android.app.Activity;

import com.daldevex.fit.hacks.interop.Ref;
import com.daldevex.fit.hacks.interop.structs.Calibration;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;
import com.daldevex.fit.hacks.interop.structs.Profile;

import java.io.File;
import java.util.List;

public interface IInterOpMicroscope {
    // Calibration and profile

    ErrorCode getAvailableCalibrations(Ref<List<Calibration>> calibrationsRef);
    ErrorCode getCalibration(Ref<Calibration> calibrationRef);
    ErrorCode setCalibration(Calibration calibration);

    ErrorCode getAvailableProfiles(Ref<List<Profile>> profilesRef);
    ErrorCode getProfile(Ref<Profile> profileRef);
    ErrorCode setProfile(Profile profile);

    // Capture and inspect

    ErrorCode getIsInspectionAllowed(Ref<Boolean> isInspectionAllowedRef);
    ErrorCode getIsCaptureAllowed(Ref<Boolean> isCaptureAllowedRef);

    // Get a saved inspection from FCMobile; the resulting file is passed to the callback
    ErrorCode getSavedInspectionFromFCM(Activity parentActivity, IInterOpCallback<File> callback);
}
