/*
 * Callbacks that receive the new Profile or Calibration when either one changes.
 */
package com.daldevex.fit.hacks.interop.interfaces;

import com.daldevex.fit.hacks.interop.structs.Calibration;
import com.daldevex.fit.hacks.interop.structs.Profile;

public interface IMicroscopeEvents {
    void onProfileChanged(Profile newProfile);
    void onCalibrationChanged(Calibration newCalibration);
}
