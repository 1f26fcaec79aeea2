/*
 * Lists the calibration modes a caller can choose, None among them.
 */
package com.daldevex.fit.fcmobile.microscopes;

public enum CalibrationMode 
{
    None,
    Lighting,
    Spatial,
    Calibration
}
